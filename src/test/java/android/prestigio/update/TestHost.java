package android.prestigio.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.MemoryUtils;
import android.prestigio.update.utils.NotificationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import ota.OtaServer;
import recovery.ShadowRecoverySystem;

/**
 * The host's part for the tests: a fresh process for each test, the device (its storage in
 * a temporary folder, a mounted SD card, the network) and the update server stand-in serving a
 * folder of its own.
 */
public class TestHost extends ExternalResource {

	public static final String MODEL = "PMP7280C3G";
	public static final String VERSION = "2.0.7";

	public File root;
	public File sdcard;
	public File extsd;
	public File offers;
	public OtaServer server;
	/** The package that the server offers */
	public byte[] pkg;

	@Override
	protected void before() throws Throwable {
		// A new process starts with the program's static caches empty
		setStatic(HttpConnectionUtils.class, "manager", null);
		setStatic(NotificationUtils.class, "mNotificationManager", null);
		setStatic(NotificationUtils.class, "mNotification", null);
		setStatic(MemoryUtils.class, "statFs", null);
		setStatic(SettingsActivity.class, "mHandler", null);
		setStatic(SettingsActivity.class, "isDownloadErrorOccured", false);
		ShadowRecoverySystem.reset();

		root = Files.createTempDirectory("ota-test").toFile().getCanonicalFile();
		sdcard = folder("sdcard");
		extsd = folder("extsd");
		offers = folder("server");
		ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 19, 1 << 19);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new OtaServer(offers, 0);
		ShadowSystemProperties.override("ro.prestigio.ota.host", "127.0.0.1:" + server.getPort());
		ShadowSystemProperties.override("ro.product.model", MODEL);
		ShadowSystemProperties.override("ro.product.version", "1.0.0");
	}

	@Override
	protected void after() {
		server.stop();
		delete(root);
	}

	/**
	 * The server offers VERSION for MODEL: a package holding an update.zip of the given size, a
	 * change log, and settings that keep the device's paths in this host's folders.
	 */
	public void offer(int size, String... settings) throws IOException {
		File dir = new File(offers, MODEL);
		dir.mkdirs();
		write(new File(dir, "version"), VERSION);
		write(new File(dir, "changelog.txt"), "Version " + VERSION + "\n- Faster start");
		StringBuilder lines = new StringBuilder("otaCfgImageFilePath=" + sdcard + "/\n"
				+ "otaCfgRebootFilePath=" + extsd + "/\n"
				+ "otaCfgRebootFileName=" + extsd + "/update.zip\n");
		for (String line : settings) {
			lines.append(line).append('\n');
		}
		write(new File(dir, "settings.properties"), lines.toString());
		pkg = packageZip(size);
		replacePackage(pkg);
	}

	public void replacePackage(byte[] bytes) throws IOException {
		Files.write(new File(offers, MODEL + "/firmware.zip").toPath(), bytes);
	}

	public static byte[] packageZip(int size) throws IOException {
		byte[] update = new byte[size];
		new Random(size).nextBytes(update);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("update.zip"));
			zip.write(update);
		}
		return bytes.toByteArray();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds. (Robolectric's clock stands still: count.) */
	public static void until(long millis, BooleanSupplier condition) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 20, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** The alert on top, when one shows and it is not a progress dialog. */
	public static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing()
				&& !(dialog instanceof android.app.ProgressDialog) ? (AlertDialog) dialog : null;
	}

	/** Presses "Check now" and waits for the alert with the result. */
	public static AlertDialog checkNow(SettingsActivity activity) throws InterruptedException {
		activity.findViewById(R.id.btn_check_now).performClick();
		until(10_000, () -> alert() != null);
		return alert();
	}

	/** Presses a dialog's button: its listener runs from the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android starts the services that the program asked for. */
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
					intent).create().startCommand(0, 1);
		}
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	public File folder(String name) {
		File folder = new File(root, name);
		folder.mkdirs();
		return folder;
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
