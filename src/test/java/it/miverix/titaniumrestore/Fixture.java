package it.miverix.titaniumrestore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Builds a mounted external storage with a TitaniumBackup folder, backups in it and installed packages. */
final class Fixture {
	static File folder;

	/** A fresh, mounted external storage at a fixed path, holding an empty TitaniumBackup folder. */
	static File storage() throws IOException {
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		delete(sdcard);
		folder = new File(sdcard, "TitaniumBackup");
		assertTrue(folder.mkdirs());
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return folder;
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Writes <pkg>-<stamp>.properties with the label, version code and the given extra lines. */
	static File properties(String pkg, String stamp, String label, int versionCode, String... lines) throws IOException {
		StringBuilder text = new StringBuilder("#backup\napp_version_code=" + versionCode + "\napp_apk_location=internal\n");
		if (label != null) {
			text.append("app_gui_label=").append(label).append('\n');
		}
		for (String line : lines) {
			text.append(line).append('\n');
		}
		File file = new File(folder, pkg + "-" + stamp + ".properties");
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		return file;
	}

	/** Writes the apk <pkg>-<md5>.apk<suffix> and returns its md5. */
	static String apk(String pkg, String suffix, byte[] content) throws Exception {
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
		write(new File(folder, pkg + "-" + md5 + ".apk" + suffix), content);
		return md5;
	}

	/** A backup with a label, an apk and a data archive, both compressed with suffix. */
	static File backup(String pkg, String stamp, String label, int versionCode, String suffix) throws Exception {
		String md5 = apk(pkg, suffix, ("apk of " + pkg).getBytes());
		tar(new File(folder, pkg + "-" + stamp + ".tar" + suffix), "/data/data/" + pkg + "/f", "data");
		return properties(pkg, stamp, label, versionCode, "app_apk_md5=" + md5);
	}

	/** Writes a tar of one directory entry per path ending in "/" and one file entry per path and content pair. */
	static void tar(File file, String... pathsAndContents) throws IOException {
		OutputStream out = open(file);
		TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			byte[] data = pathsAndContents[i + 1].getBytes();
			TarArchiveEntry entry = new TarArchiveEntry(pathsAndContents[i], true);
			entry.setSize(data.length);
			entry.setMode(0640);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		tar.close();
	}

	static void write(File file, byte[] content) throws IOException {
		OutputStream out = open(file);
		out.write(content);
		out.close();
	}

	private static OutputStream open(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		if (file.getName().endsWith(".gz")) {
			return new GZIPOutputStream(out);
		}
		return file.getName().endsWith(".bz2") ? new BZip2CompressorOutputStream(out) : out;
	}

	/** Registers pkg in the package manager as an install would. */
	static PackageInfo install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = "v" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	/** Starts MainActivity as the launcher does and waits until its list is loaded and the checks are done. */
	static ActivityController<MainActivity> controller;

	static MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitLoaded(activity);
		return activity;
	}

	/** Taps the row of pkg, picks the operation named label in its dialog and answers yes; returns the service start. */
	static Intent chooseOnRow(MainActivity activity, String pkg, String label) {
		tap(activity, pkg);
		pick(label);
		return confirm(activity);
	}

	/** Selects every row, picks the operation named label in the Batches dialog and answers yes; returns the service start. */
	static Intent batchOnAll(MainActivity activity, String label) {
		for (Object item : activity.listAdapter.getItems(false)) {
			((BackupFile) item).setSelected(true);
		}
		activity.findViewById(R.id.btnBatches).performClick();
		pick(label);
		return confirm(activity);
	}

	/** Taps the row of pkg; returns the dialog it opens. */
	static AlertDialog tap(MainActivity activity, String pkg) {
		int position = activity.listAdapter.getPosition(item(activity, pkg));
		shadowOf(activity.getListView()).performItemClick(position + activity.getListView().getHeaderViewsCount());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the item named label in the latest dialog's list. */
	static void pick(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().equals(label)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(label + " is not offered");
	}

	/** Answers yes to the latest dialog; returns the last service start. */
	static Intent confirm(MainActivity activity) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<Intent> started = shadowOf(activity).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	/** Runs RecoveryService on a start as the system would, and waits for its end and the list's reload. */
	static void run(MainActivity activity, Intent start) {
		RecoveryService service = Robolectric.buildService(RecoveryService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		waitLoaded(activity);
	}

	/** MainActivity's error dialog was shown. */
	static boolean errorShown() {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)
					&& "An error occurred while performing the selected operation.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	/** The broadcasts sent so far, also while the service's thread sends more. */
	static List<Intent> broadcasts() {
		return new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
	}

	/** The texts of the status broadcasts sent so far. */
	static List<String> statusTexts() {
		List<String> texts = new ArrayList<String>();
		for (Intent intent : broadcasts()) {
			if (intent.hasExtra("text")) {
				texts.add(intent.getStringExtra("text"));
			}
		}
		return texts;
	}

	static BackupFile item(MainActivity activity, String pkg) {
		return MainActivity.findItemByPackage(activity, pkg);
	}

	static void waitLoaded(MainActivity activity) {
		waitFor(() -> activity.loadTask == null
				&& activity.findViewById(R.id.check_progress).getVisibility() != android.view.View.VISIBLE);
	}

	/** Runs the main looper until condition holds, for 20 seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
