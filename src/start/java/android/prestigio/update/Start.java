package android.prestigio.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.prestigio.update.activity.SettingsActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import ota.OtaServer;

/**
 * Starts the program in its host, Robolectric, as Android does: the update server stand-in
 * runs on this machine with stubs/sample, the system properties point the device at it, and
 * the launcher activity opens. What the screen shows is printed and drawn to target/start/.
 * -Dpress=btn_check_now,button1 presses those views in turn (ids of the screen, or of the
 * dialog on top of it) and shows what comes next. Not a test: run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static final String DEVICE = "/tmp/ota-device";

	private static int reboots = 0;

	@Test
	public void start() throws Exception {
		// The device's storage and the network it reaches
		for (String folder : new String[] {"sdcard", "extsd", "sdcard2"}) {
			new File(DEVICE, folder).mkdirs();
			ShadowStatFs.registerStats(new File(DEVICE, folder), 1 << 20, 1 << 19, 1 << 19);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OtaServer server = new OtaServer(new File("stubs/sample"), 0);
		ShadowSystemProperties.override("ro.prestigio.ota.host", "127.0.0.1:" + server.getPort());
		ShadowSystemProperties.override("ro.product.model", System.getProperty("model", "PMP7280C3G"));
		ShadowSystemProperties.override("ro.product.version", System.getProperty("version", "1.0.0"));

		Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View top = show(activity.getWindow().getDecorView(), "screen");
		int step = 0;
		for (String name : System.getProperty("press", "").split(",")) {
			if (name.isEmpty()) {
				continue;
			}
			View view = find(top, name);
			System.out.println("> press " + name);
			Dialog before = ShadowDialog.getLatestDialog();
			view.performClick();
			// until a new dialog settles, then a second more for the work it started
			for (int i = 0, quiet = 0; i < 200 && quiet < 20; i++, quiet += settled(before) ? 1 : 0) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
				activity = host(activity);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			top = show(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
					: activity.getWindow().getDecorView(), "step" + (++step));
		}
		server.stop();
	}

	/** The host's part: it starts the services and activities that the program asks for. */
	private static Activity host(Activity activity) throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("(service " + intent.getComponent().getShortClassName() + " starts)");
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
					intent).create().startCommand(0, 1);
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("(activity " + intent.getComponent().getShortClassName() + " starts)");
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		}
		List<String> reasons = shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
		for (; reboots < reasons.size(); reboots++) {
			System.out.println("(device reboots: " + reasons.get(reboots) + ")");
		}
		return activity;
	}

	/** A new dialog is up, and it is not the spinner of work still running. */
	private static boolean settled(Dialog before) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != before && dialog.isShowing()
				&& !(dialog instanceof ProgressDialog && ((ProgressDialog) dialog).isIndeterminate());
	}

	private static View find(View top, String name) {
		int id = top.getResources().getIdentifier(name, "id", "android.prestigio.update");
		View view = id == 0 ? null : top.findViewById(id);
		if (view == null) {
			view = top.findViewById(top.getResources().getIdentifier(name, "id", "android"));
		}
		return view;
	}

	private static View show(View view, String name) throws Exception {
		System.out.println("--- " + name);
		print(view);
		int width = view.getRootView().getWidth() > 0 ? view.getWidth() : 480;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/start", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: " + file + ")");
		return view;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString();
			if (view instanceof CompoundButton) {
				text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
			}
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(id + ": " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
