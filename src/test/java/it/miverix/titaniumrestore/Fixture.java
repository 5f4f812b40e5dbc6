package it.miverix.titaniumrestore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitLoaded(activity);
		return activity;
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
