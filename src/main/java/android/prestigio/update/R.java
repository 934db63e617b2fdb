package android.prestigio.update;

public final class R {
    public static final class attr {

    }
    public static final class color {
        public static final int title_green=0x7f040000;
    }
    public static final class dimen {
    	public static final int title_size=0x7f050000;
    	public static final int bottom_bar_height=0x7f050001;
    	public static final int bottom_button_width=0x7f050002;
    	public static final int message_button_text_size=0x7f050003;    	
    	public static final int message_text_size=0x7f050004;
    	public static final int message_text_size_small=0x7f050005;
    	public static final int message_text_size_tiny=0x7f050006;
    	public static final int big_margin=0x7f050007;
    	public static final int medium_margin=0x7f050008;
    	public static final int small_margin=0x7f050009;
    }
    public static final class drawable {
        public static final int btn_strip_trans_middle_normal=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int ota_update=0x7f020002;
    }
    public static final class id {
        public static final int btn_control=0x7f060006;
        public static final int btn_check_now=0x7f060009;
        public static final int button_cancel=0x7f060003;
        public static final int button_ok=0x7f060004;
        public static final int progress_horizontal=0x7f060005;
        public static final int pb_download=0x7f060001;
        public static final int notify=0x7f060002;
        public static final int swh_auto_check=0x7f060008;
        public static final int txt_auto_check=0x7f060007;
        public static final int change_log=0x7f060011;
        public static final int message1=0x7f060012;
        public static final int message2=0x7f060013;
        public static final int message3=0x7f060014;
        public static final int reboot_note=0x7f060010;
        public static final int download_notification_icon = 0x7f06000a;
        public static final int download_notification_progress_bar = 0x7f06000d;
        public static final int download_notification_progress_text = 0x7f06000c;
        public static final int download_notification_title = 0x7f06000b;
        public static final int new_version=0x7f06000f;
        public static final int tvLastCheck=0x7f06000e;
        public static final int update_image=0x7f060000;
    }
    public static final class layout {
        public static final int download_notification = 0x7f030000;
        public static final int ota_displaydownload=0x7f030001;
        public static final int setting=0x7f030002;
        public static final int update_dialog_layout=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int auto_check=0x7f07000b;
        public static final int btnUpdate=0x7f07000e;
        public static final int btn_ctn_download=0x7f070014;
        public static final int btn_dlg_pause=0x7f070017;
        public static final int btn_dlg_retry=0x7f070018;
        public static final int btn_dlg_stop=0x7f070016;
        public static final int btn_download=0x7f070013;
        public static final int btn_install=0x7f070015;
        public static final int btn_reboot=0x7f07002b;
        public static final int check_now=0x7f07000a;
        public static final int dialog_btn_no=0x7f070005;
        public static final int dialog_btn_ok=0x7f070004;
        public static final int dlg_btn_cancel=0x7f070012;
        public static final int dlg_btn_settings=0x7f070011;
        public static final int download_process=0x7f07001c;
        public static final int last_check=0x7f07000c;
        public static final int never=0x7f07000d;
        public static final int new_version_found=0x7f070006;
        public static final int new_version_found_mobi=0x7f070008;
        public static final int new_version_install=0x7f070007;
        public static final int no_connect=0x7f07000f;
        public static final int no_connect_info=0x7f070010;
        public static final int no_free_space=0x7f07002c;
        public static final int no_new_version=0x7f070002;
        public static final int not_connected=0x7f070001;
        public static final int notification_download_title=0x7f070009;
        public static final int sd_card_msg=0x7f07002a;
        public static final int start_download=0x7f07001b;
        public static final int msg_new_version=0x7f070003;
        public static final int msg_server_error=0x7f070019;
        public static final int msg_server_timeout=0x7f07001a;
        public static final int msg_reboot = 0x7f07001e;
        public static final int msg_reboot_7280 = 0x7f07001d;
        public static final int msg_reboot_5197_old=0x7f07001f;
        public static final int msg_reboot_3170_old=0x7f070021;
        public static final int msg_reboot_5197 = 0x7f070022;
        public static final int msg_reboot_3170 = 0x7f070023;
        public static final int msg_reboot_7777 = 0x7f070024;
        public static final int msg_reboot_3770 = 0x7f070025;
        public static final int msg_reboot_5597 = 0x7f070027;
        public static final int msg_reboot_5880 = 0x7f070026;
        public static final int msg_reboot_7570 = 0x7f070028;
        public static final int msg_reboot_7170 = 0x7f070029;
        public static final int msg_reboot_3770_old=0x7f070020;

    }
    public static final class style {
    	public static final int NotificationTitle = 0x7f080000;
    	public static final int ProgressText = 0x7f080001;
    	public static final int Button = 0x7f080002;
    	public static final int PrestigioWizardTheme = 0x7f080003;
    	public static final int Title = 0x7f080004;
    	public static final int Message = 0x7f080005;
    	public static final int PrestigioWizardTheme_ScrollText = 0x7f080006;
    }
}
