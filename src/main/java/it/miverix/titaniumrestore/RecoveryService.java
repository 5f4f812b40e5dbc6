/*
 * Restores app backups in a background service: onStart queues one BackupEntry per path from the
 * start intent and launches a single worker thread that runs run(). For each entry, run() checks
 * flag bits of the entry's type and, in order, uninstalls the package, installs its APK through
 * installApk, restores its data through restoreData, and deletes the backup files. Both installers
 * first turn the backup into a plain file according to a compression code, then check or unpack
 * it, and remove any temporary copy afterwards. Progress and status go to an ongoing notification
 * and to broadcasts limited to this package, and cached copies let a status request republish
 * them. The cancelled flag, set from onStart, is polled between tasks.
 */
package it.miverix.titaniumrestore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import it.miverix.timing.Stopwatch;
import it.miverix.worker.MarketDatabaseCleaner;
import it.miverix.worker.ParallelRunner;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class RecoveryService extends Service implements Runnable {
	/**
	 * Computed once at class load from external storage; gunzipArchive, unpackArchive and
	 * unpackLzop write their unpacked copies based on this path.
	 */
	private static String temp_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.titaniumrestore_temp";
	/**
	 * Filled by onStart only while no worker is running and then read by the worker thread, so it
	 * is not changed during a run.
	 */
	private ArrayList pendingTasks = new ArrayList();
	/**
	 * Non-null while a run is in progress; run() sets it back to null on each of its exits, which
	 * lets the next start action be accepted.
	 */
	private Thread workerThread = null;
	/**
	 * Volatile because it is written by onStart and read by the worker between tasks; a task
	 * already begun runs to its end.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Created at the start of run() and handed to every command call during that run.
	 */
	private com.stericson.RootTools.h shell = null;
	private final boolean enabled = false;

	/**
	 * Built by run(); until then the update methods skip the notification and only broadcast.
	 */
	private Notification progressNotification = null;
	private NotificationManager notificationManager = null;
	private ArrayList restoredPackages = null;
	/**
	 * This field, progressValue, progressMax and progressVisible cache the last published state so
	 * the status action can send it again.
	 */
	private String statusText = "";
	private int progressValue = 0;
	private int progressMax = 100;
	private boolean progressVisible = false;

	/**
	 * Turns the backup at apkPath into an installable file, checks it against apkMD5 and installs
	 * it; returns the uid of packageName after success, or -1 if unpacking, the checksum, the
	 * command or the uid lookup fails.
	 */
	private int installApk(String apkPath, String apkMD5, String packageName, int compression, String applicationLocation, boolean replaceOld, boolean forwardLock) {
		File archive = null;
		int ret = -1;
		// The compression decides how the archive is unpacked
		switch (compression) {
			case 0:
				return ret;
			case 1:
				archive = gunzipArchive(apkPath);
				break;
			case 2:
				archive = unpackArchive(apkPath);
				break;
			case 3:
				archive = unpackLzop(shell, apkPath);
				break;
			case 4:
				archive = new File(apkPath);
				break;
			default:
				break;
		}
		if (archive == null)
			return ret;

		String archivePath = archive.getAbsolutePath();
		// A mismatch and a digest that could not be computed both stop here, before any install is
		// attempted.
		if (!verifyMd5(archive, apkMD5)) {
			if (compression != 4)
				archive.delete();
			return ret;
		}
		String cmd = "pm install";
		if (replaceOld)
			cmd += " -r";
		if (forwardLock)
			cmd += " -l";
		if (applicationLocation.equalsIgnoreCase("internal"))
			cmd += " -f";
		else
			cmd += " -s";
		// Example: replaceOld true, forwardLock false, location "internal" and path /t/x give pm
		// install -r -f '/t/x' 2>&1; any other location, compared ignoring case, gets -s.
		cmd += " " + quote(archivePath);
		// Error text is merged into standard output so the check below sees the whole reply.
		cmd += " 2>&1";
		try {
			List<String> cmdOut = com.stericson.RootTools.k.a(shell, cmd);
			String output = "";
			for (String line : cmdOut) {
				output += "\n" + line;
			}

			// Success is judged only by the end of the joined output, each line having been added
			// after a newline.
			if (output.endsWith("Success")) {
				ret = getPackageUid(packageName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only an unpacked copy is removed: a plain backup file stays
			if (compression != 4)
				archive.delete();
		}

		return ret;
	}

	/**
	 * Unpacks a file with the external unlzop binary and returns the output file, or null when the
	 * binary is missing, the temp directory cannot be made or anything in the try block throws.
	 */
	private static File unpackLzop(com.stericson.RootTools.h shell, String file) {
		File archive = null;
		String outputFilePath;

		if (!(new File("/system/xbin/unlzop")).exists()) return null;

		// Ensure our temp directory exists
		archive = new File(temp_dir);
		if (!archive.exists()) {
			archive.mkdir();
		}
		// Check if it was correctly created, else return
		if (archive.exists()) {
			try {
				// Takes the three characters that end five before the end of the name; for
				// "x.tar.lzop" that is "tar", and a name shorter than eight characters throws and
				// yields null.
				String fileExt = file.substring(file.length()-8, file.length()-5);
				// The name comes from the input path's hash, so the same input path always maps to
				// the same output path.
				outputFilePath = temp_dir+file.hashCode()+"."+fileExt;

				// Both paths are quoted so spaces and single quotes in them stay inside one
				// argument.
				com.stericson.RootTools.k.a(shell, "/system/xbin/unlzop" + " -c " + quote(file) + " > " + quote(outputFilePath));
				return new File(outputFilePath);
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Stores the counts and shows them as a determinate bar; the notification is refreshed only
	 * once run() has built it, while the broadcast is sent every time.
	 */
	private void updateProgress(int progress, int max) {
		progressValue = progress;
		progressMax = max;
		if (progressNotification != null) {
			progressNotification.contentView.setProgressBar(R.id.progress, max, progress, false);
			notificationManager.notify(1, progressNotification);
		}
		Intent broadcast = new Intent("it.miverix.titaniumrestore.progress");
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("value", progress);
		broadcast.putExtra("max", max);
		sendBroadcast(broadcast);
	}

	/**
	 * Same pattern as updateProgress but for the text; this broadcast carries only the text extra.
	 */
	private void updateStatusText(String text) {
		statusText = text;
		if (progressNotification != null) {
			progressNotification.contentView.setTextViewText(R.id.text, text);
			notificationManager.notify(1, progressNotification);
		}
		Intent broadcast = new Intent("it.miverix.titaniumrestore.progress");
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("text", text);
		sendBroadcast(broadcast);
	}

	/**
	 * Sets text, bar and visibility at once; onDestroy calls it with null text, 0 of 0 and visible
	 * false.
	 */
	private void publishStatus(String text, int progress, int max, boolean visible) {
		statusText = text;
		progressValue = progress;
		progressMax = max;
		progressVisible = visible;
		if (progressNotification != null) {
			progressNotification.contentView.setTextViewText(R.id.text, text);
			progressNotification.contentView.setProgressBar(R.id.progress, max, progress, false);
			notificationManager.notify(1, progressNotification);
		}
		Intent broadcast = new Intent("it.miverix.titaniumrestore.progress");
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("text", text);
		broadcast.putExtra("value", progress);
		broadcast.putExtra("max", max);
		broadcast.putExtra("visible", visible);
		sendBroadcast(broadcast);
	}

	/** Quotes text as one argument of a root shell command. */
	private static String quote(String text) {
		// Wraps the text in single quotes and turns each inner quote into '\'' (close, escaped
		// quote, reopen); for it's the result is 'it'\''s'.
		return "'" + text.replace("'", "'\\''") + "'";
	}

	/**
	 * Sets owner and group both to uid with busybox chown, recursively when asked; failures are
	 * only printed, so callers cannot tell whether it worked.
	 */
	private void changeOwner(String path, int uid, boolean recursive) {
		String chownCmd = "busybox chown " + (recursive ? "-R " : "") + uid + ":" + uid + " ";
		try {
			com.stericson.RootTools.k.a(shell, chownCmd + quote(path));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (com.stericson.RootTools.l e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null mode falls back to 755 for directories and 660 for files; errors are printed and
	 * ignored.
	 */
	private void changeMode(String path, String mode, boolean isDir) {
		if (mode == null) {
			mode = isDir ? "755" : "660";
		}

		try {
			com.stericson.RootTools.k.a(shell, "busybox chmod " + mode + " " + quote(path));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (com.stericson.RootTools.l e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the tar stream's current entry to the path named in it and applies the entry's
	 * permission bits; returns false for directory entries and when the file cannot be opened or
	 * written.
	 */
	private boolean extractEntry(TarArchiveInputStream tarstream, TarArchiveEntry entry, int ownUid) {
		int count;
		byte data[] = new byte[8192];
		boolean ok = false;
		if (!entry.isDirectory()) {
			// only the permission bits of the entry's mode
			String filemode = Integer.toOctalString(entry.getMode() & 07777);
			String filename = entry.getName();

			File entryFile = new File(filename);

			// An existing file is given to our uid before it is overwritten
			if (entryFile.exists())
				changeOwner(filename, ownUid, false);

			try (FileOutputStream fos = new FileOutputStream(entryFile)) {
				// The tar stream stops returning bytes at the end of the current entry, so this
				// loop copies only this entry.
				while ((count = tarstream.read(data)) > 0) {
					fos.write(data, 0, count);
				}
				fos.close();

				// The mode is set after the data is written and the stream closed.
				changeMode(filename, filemode, false);
				ok = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	/**
	 * Writes the backup's market extras into the database opened by MarketDatabaseCleaner; returns
	 * the outcome of the asset_versions insert, and false when the backup is not a market one, has
	 * no extras or no ID, or the database does not open.
	 */
	private boolean saveAssetRecord(BackupFile file) {
		boolean res = false;
		if (file.isMarket()) {
			HashMap params = file.getMarketExtras();
			if (params != null && params.containsKey("ID")) {
				if (!params.containsKey("PACKAGE"))
					params.put("PACKAGE", file.getPackageName());

				MarketDatabaseCleaner db = new MarketDatabaseCleaner();
				if (db.open(shell)) {
					try {
						// Old rows for the package are removed first so neither table keeps an
						// earlier record for it next to the new one.
						db.deleteRows("asset_versions", "PACKAGE = ?", new String[] { file.getPackageName() });
						db.deleteRows("assets", "PACKAGE = ?", new String[] { file.getPackageName() });

						ContentValues cValues = new ContentValues();
						cValues.put("PACKAGE", file.getPackageName());
						// Keys listed in SETTING_KEYS go to the assets row and are taken out of
						// params, so the loop below puts only the rest into asset_versions.
						for (String name : MarketDatabaseCleaner.SETTING_KEYS) {
							if (params.containsKey(name)) {
								cValues.put(name, (String) params.get(name));
								params.remove(name);
							}
						}
						db.insertRow("assets", cValues);
						cValues.clear();

						for (String sName : (Set<String>) params.keySet()) {
							cValues.put(sName, (String) params.get(sName));
						}
						res = db.insertRow("asset_versions", cValues);
						cValues.clear();
					} finally {
						// The database is closed even if a delete or insert throws; the exception
						// then reaches run(), which counts it as a failed run.
						db.close();
					}
					com.stericson.RootTools.k.a("com.android.vending");
				}
			}
		}

		return res;
	}

	/**
	 * Reads the whole file through a DigestInputStream and compares its MD5 in hex with fileMD5,
	 * ignoring case; returns false when the file cannot be read, MD5 is unavailable, or fileMD5 is
	 * null.
	 */
	private static boolean verifyMd5(File file, String fileMD5) {
		String backupMD5 = null;

		MessageDigest md = null;
		FileInputStream is = null;
		DigestInputStream dis = null;
		try {
			md = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			dis = new DigestInputStream(is, md);

			byte[] buffer = new byte[8192];
			// The loop body is empty because the digest stream updates md on every read.
			while (dis.read(buffer, 0, buffer.length) != -1) {
			}
			byte[] digest = md.digest();
			BigInteger bi = new BigInteger(1, digest);
			// The %032x format pads with leading zeros, so a digest whose first byte is 0 still
			// gives 32 hex digits.
			backupMD5 = String.format("%032x", bi);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (backupMD5 != null) {
			if (backupMD5.equalsIgnoreCase(fileMD5)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Extracts the data archive of packageName into its directory under /data/data and returns
	 * whether the last handled entry succeeded; the caller passes the package's uid, and a
	 * negative uid fails at once.
	 */
	private boolean restoreData(String filePath, String packageName, int compression, int uid) {
		TarArchiveInputStream tarstream = null;
		File archive = null;
		FileInputStream fis = null;
		String packageDir = "/data/data/" + packageName;
		boolean ok = false;

		if (uid < 0) {
			return false;
		}

		com.stericson.RootTools.k.a(packageName);

		File packageDataDir = new File(packageDir);
		// mkdir simply returns false when the directory already exists; the exists check below is
		// what decides.
		packageDataDir.mkdir();

		if (!packageDataDir.exists()) {
			return false;
		}

		// Same compression codes as installApk; code 4 reads the backup file itself.
		switch (compression) {
			case 0:
				return false;
			case 1:
				archive = gunzipArchive(filePath);
				break;
			case 2:
				archive = unpackArchive(filePath);
				break;
			case 3:
				archive = unpackLzop(shell, filePath);
				break;
			case 4:
				archive = new File(filePath);
				break;
			default:
				break;
		}
		if (archive == null) {
			return false;
		}

		try {
			// Directories made and files overwritten here are first given to this app's own uid,
			// and only a successful restore hands the whole tree to the package uid in the finally
			// block.
			int ownUid = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.uid;
			fis = new FileInputStream(archive);
			tarstream = new TarArchiveInputStream(fis);
			TarArchiveEntry entry;
			while ((entry = tarstream.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					String fixedname = entry.getName();

					// Only directory names lose a leading "./" here; file names are checked as
					// they stand.
					if (fixedname.substring(0, 2).equalsIgnoreCase("./")) {
						entry.setName(fixedname.substring(2, fixedname.length()));
					}
					String completeName = entry.getName();
					File dir = new File(completeName);

					// Entries whose canonical path falls outside the package directory are skipped
					// and do not change ok.
					if (!isInsideDirectory(packageDataDir, dir)) {
						continue;
					}

					boolean exists = dir.exists();
					if (!exists) {
						exists = dir.mkdir();
					}

					// A directory that cannot be created ends the loop with a failed result.
					if (!exists) {
						ok = false;
						break;
					}

					changeMode(completeName, null, true);
					changeOwner(completeName, ownUid, false);
					// ok reflects the latest handled entry, so an archive with no entry inside the
					// package directory returns false.
					ok = true;
				} else {
					if (!isInsideDirectory(packageDataDir, new File(entry.getName()))) {
						continue;
					}
					if (!extractEntry(tarstream, entry, ownUid)) {
						ok = false;
						break;
					}
					ok = true;
				}
			}
		} catch (FileNotFoundException e) {
			// the result reached so far is returned
		} catch (IOException e) {
			// a read error partway fails the whole restore
			ok = false;
		} catch (PackageManager.NameNotFoundException e) {
			// the result reached so far is returned
		} finally {
			// Only an unpacked copy is removed: a plain backup file stays
			if (compression != 4) {
				archive.delete();
			}

			// Fix Data Directories Owner after restore data
			if (ok) {
				// The recursive chown to the package uid runs only after success, once the
				// temporary copy is deleted.
				changeOwner(packageDir, uid, true);
			}

			try {
				if (fis != null) {
					fis.close();
				}

				if (tarstream != null) {
					tarstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ok;
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; with base /data/data/a, the
	 * target /data/data/ab/x is outside because the prefix must end in a separator, while
	 * /data/data/a itself counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Sends pm uninstall for the package; the reply is scanned for "Success" but nothing is
	 * returned, and errors are only printed.
	 */
	private void uninstallPackage(String packageName) {
		String cmd = "pm uninstall " + quote(packageName) + " 2>&1";
		try {
			List<String> cmdOut = com.stericson.RootTools.k.a(shell, cmd);
			String output = "";
			for (String line : cmdOut) {
				output += "\n" + line;
			}

			if (output.contains("Success")) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the package manager does not know the package, which run() uses as the sign
	 * of no usable uid.
	 */
	private int getPackageUid(String packageName) {
		int uid = -1;
		try {
			uid = getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
		} catch (PackageManager.NameNotFoundException nnfException) {
		}
		return uid;
	}

	/**
	 * Decompresses a bzip2 file into a new temp file and returns it, or null when the temp
	 * directory still does not exist after mkdir; the true flag makes concatenated bzip2 streams
	 * read as one.
	 */
	private static File unpackArchive(String path) {
		FileInputStream is = null;
		FileOutputStream os = null;
		BZip2CompressorInputStream archive = null;
		File dstFile = null;

		try {
			is = new FileInputStream(path);
			archive = new BZip2CompressorInputStream(is, true);

			File dstDir = new File(temp_dir);
			if (!dstDir.exists()) {
				dstDir.mkdir();
			}
			if (dstDir.exists()) {
				// createTempFile supplies a unique name; the file is deleted and the output stream
				// creates it again.
				dstFile = File.createTempFile("TitaniumRestore", null, dstDir);
				if (dstFile.exists()) {
					dstFile.delete();
				}
				os = new FileOutputStream(dstFile);
			} else {
				return null;
			}

			int count;
			byte data[] = new byte[8192];
			while ((count = archive.read(data)) > 0) {
				os.write(data, 0, count);
			}
			// Streams are closed and nulled on the normal path so the finally block does not close
			// them twice; on an error it closes whatever is still open.
			os.close();
			os = null;
			archive.close();
			archive = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (archive != null) {
					archive.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dstFile;
	}

	/**
	 * Same steps as unpackArchive, but reading gzip input through GZIPInputStream.
	 */
	private static File gunzipArchive(String path) {
		FileInputStream is = null;
		FileOutputStream os = null;
		GZIPInputStream archive = null;
		File dstFile = null;

		try {
			is = new FileInputStream(path);
			archive = new GZIPInputStream(is);

			File dstDir = new File(temp_dir);
			if (!dstDir.exists()) {
				dstDir.mkdir();
			}
			if (dstDir.exists()) {
				dstFile = File.createTempFile("TitaniumRestore", null, dstDir);
				if (dstFile.exists()) {
					dstFile.delete();
				}
				os = new FileOutputStream(dstFile);
			} else {
				return null;
			}

			int count;
			byte data[] = new byte[8192];
			while ((count = archive.read(data)) > 0) {
				os.write(data, 0, count);
			}
			os.close();
			os = null;
			archive.close();
			archive = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (archive != null) {
					archive.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dstFile;
	}

	/**
	 * Binding is not supported; clients drive the service only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Publishes an empty, hidden status so listeners can clear their display, then removes the
	 * progress notification with id 1; the completion notification with id 2 stays.
	 */
	@Override
	public void onDestroy() {
		publishStatus(null, 0, 0, false);
		super.onDestroy();
		notificationManager.cancel(1);
	}

	/**
	 * Handles three actions: start queues the paths with the operation flags and launches the
	 * worker, status republishes the cached state, and stop requests cancellation or stops the
	 * idle service.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("it.miverix.titaniumrestore.action.start")) {
				if (workerThread == null) {
					cancelled = false;
					pendingTasks.clear();
					int flag = intent.getIntExtra("it.miverix.titaniumrestore.operation", 0);
					String paths[] = intent.getStringArrayExtra("it.miverix.titaniumrestore.array");
					// Each path becomes a BackupEntry with the same operation flags as all the
					// others.
					for (String path : paths) {
						pendingTasks.add(new BackupEntry(this, path, flag));
					}
					workerThread = new Thread(this);
					workerThread.setName("Thread recovery");
					workerThread.start();
				} else {
					// A start while a run is active is refused with a result_last broadcast whose
					// error is true; the queue is left unchanged.
					Intent broadcast = new Intent("it.miverix.titaniumrestore.result_last");
					broadcast.setPackage(getPackageName());
					broadcast.putExtra("error", true);
					sendBroadcast(broadcast);
				}
			} else if (action.equals("it.miverix.titaniumrestore.action.status")) {
				publishStatus(statusText, progressValue, progressMax, progressVisible);
			} else if (action.equals("it.miverix.titaniumrestore.action.stop")) {
				if (workerThread != null) {
					publishStatus("Cancelling operation", 0, 0, true);
					// Cancellation takes effect only between tasks; the worker then stops the
					// service itself.
					cancelled = true;
				} else {
					stopSelf();
				}
			}
		}
	}

	/**
	 * Builds the ongoing progress notification, creates the shell, then handles each queued entry
	 * in order and reports per-entry and final results.
	 */
	@Override
	public void run() {
		progressNotification = new Notification(R.drawable.icona, getString(R.string.operation_in_progress), System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
		progressNotification.defaults = Notification.DEFAULT_LIGHTS;
		progressNotification.contentIntent = contentIntent;
		// Ongoing and no-clear keep the progress notification up until onDestroy cancels id 1.
		progressNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		RemoteViews rviews = new RemoteViews(getPackageName(), R.layout.remote_progress_layout);
		rviews.setTextViewText(R.id.title, progressNotification.tickerText);
		rviews.setProgressBar(R.id.progress, 100, 0, true);
		progressNotification.contentView = rviews;
		notificationManager.notify(1, progressNotification);
		publishStatus("Starting operation", 0, 100, true);

		try {
			shell = new com.stericson.RootTools.h();
		} catch (IOException e) {
			e.printStackTrace();
			// If the shell cannot be created the run ends with no result broadcast.
			workerThread = null;
			stopSelf();
			return;
		}

		restoredPackages = new ArrayList();
		boolean hasError = false;

		for (int i = 0, len = pendingTasks.size(); i < len; i++) {
			// The bar is set to the task index before and after each task, so with three tasks it
			// shows 0, 1 and 2 of 3.
			updateProgress(i, len);
			// Cancelled: the thread ends without a final result
			if (cancelled) {
				break;
			}

			BackupEntry taskEntry = (BackupEntry)pendingTasks.get(i);
			boolean taskError = false;

			try {
				Stopwatch operationTimer = new Stopwatch();
				BackupFile recoveryData = taskEntry.getBackup();
				operationTimer.lap();

				int uid = -1;
				String recoveryLabel = recoveryData.getLabel();
				String apkFile = recoveryData.getApkPath();
				String apkMD5 = recoveryData.getApkMd5();
				String dataFile = recoveryData.getArchivePath();
				String applicationFile = recoveryData.getFile().getAbsolutePath();
				String applicationLocation = recoveryData.getLocation();
				String packageName = recoveryData.getPackageName();
				boolean forwardLock = recoveryData.isForwardLocked();

				String tasks[];

				operationTimer.lap();

				// Flag 8 uninstalls first, so a later install in the same task starts from a
				// removed package; system apps are only reported.
				if (OperationItem.hasFlag(taskEntry.getType(), 8)) {
					operationTimer.lap();

					if (recoveryData.isSystem()) {
						updateStatusText(getString(R.string.progress_restore_unable_to_uninstall_s, recoveryLabel));
					} else if (recoveryData.isInstalled()) {
						updateStatusText(getString(R.string.progress_uninstall, recoveryLabel));
						uninstallPackage(packageName);
					} else {
						updateStatusText(getString(R.string.progress_restore_s_is_already_uninstalled, recoveryLabel));
					}

					operationTimer.lap();
				}

				// Flag 2 installs the APK, replacing it when the backup says the package is
				// installed; a failed install sets taskError, which also skips the data step.
				if (OperationItem.hasFlag(taskEntry.getType(), 2)) {
					if (recoveryData.isSystem()) {
						updateStatusText(getString(R.string.progress_restore_unable_to_install_system_app_s, recoveryLabel));
					} else {
						updateStatusText(getString(R.string.progress_restore_apk, recoveryLabel));

						uid = installApk(apkFile, apkMD5, packageName, recoveryData.getApkCompression(), applicationLocation, recoveryData.isInstalled(), forwardLock);
						if (uid == -1) {
							updateStatusText(getString(R.string.progress_restore_apk_error, recoveryLabel));
							taskError = true;
						} else {
							if (saveAssetRecord(recoveryData)) {
								updateStatusText(getString(R.string.progress_restore_apk_ok, recoveryLabel));
							} else {
								updateStatusText(getString(R.string.progress_restore_apk_ok, recoveryLabel));
							}
						}
					}
				}

				if (!taskError && OperationItem.hasFlag(taskEntry.getType(), 4)) {
					updateStatusText(getString(R.string.progress_restore_data, recoveryLabel));
					// When no install happened in this task, the uid of the already installed
					// package is looked up; -1 fails the data step.
					if (uid == -1) {
						uid = getPackageUid(packageName);
					}

					if (uid != -1 && restoreData(dataFile, packageName, recoveryData.getArchiveCompression(), uid)) {
						updateStatusText(getString(R.string.progress_restore_data_ok, recoveryLabel));
					} else {
						updateStatusText(getString(R.string.progress_restore_data_error, recoveryLabel));
						taskError = true;
					}
				}

				// Flag 0x10 deletes the APK, data archive and backup file through ParallelRunner
				// with FileDeleter, whether or not the earlier steps failed.
				if (OperationItem.hasFlag(taskEntry.getType(), 0x10)) {
					operationTimer.lap();
					updateStatusText(getString(R.string.progress_deletebackup, recoveryLabel));
					
					tasks = new String[3];
					tasks[0] = apkFile;
					tasks[1] = dataFile;
					tasks[2] = applicationFile;
					
					new ParallelRunner(3).execute(tasks, new FileDeleter(RecoveryService.this), null, 0);
					operationTimer.lap();
				}

				operationTimer.lap();
				operationTimer.printLaps();
				
				// Only packages whose steps all succeeded are listed for the final broadcast.
				if (!taskError) {
					restoredPackages.add(packageName);
				}
				
				Intent result = new Intent("it.miverix.titaniumrestore.result");
				result.setPackage(getPackageName());
				result.putExtra("packagename", packageName);
				result.putExtra("error", taskError);
				sendBroadcast(result);
				
				hasError |= taskError;
			} catch (Exception e) {
				// An exception from any step marks the run failed but sends no per-package result
				// broadcast.
				hasError = true;
				updateStatusText(getString(R.string.progress_generic_error, taskEntry.backup != null ? taskEntry.backup.getLabel() : ""));
				e.printStackTrace();
			}

			if (cancelled) {
				break;
			}
			updateProgress(i, len);
		}

		// completed or cancelled: the shell is closed
		try {
			com.stericson.RootTools.k.a(shell, "exit");

			shell.a().waitFor();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (com.stericson.RootTools.l ex) {
			ex.printStackTrace();
		}

		try {
			shell.d();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// A cancelled run ends here with no result_last broadcast and no completion notification.
		if (cancelled) {
			workerThread = null;
			stopSelf();
			return;
		}
		
		Intent broadcast = new Intent("it.miverix.titaniumrestore.result_last");
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("error", hasError);
		// The package list is sent only when it has at most 30 names; with 31 the broadcast
		// carries just the error flag.
		if (restoredPackages.size() > 30) {
			restoredPackages = null;
		} else {
			broadcast.putExtra("packages", restoredPackages);
			restoredPackages = null;
		}
		sendBroadcast(broadcast);
		
		Notification notification = new Notification(R.drawable.icona, getString(R.string.operation_completed), System.currentTimeMillis());
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.operation_completed),
			hasError ? getString(R.string.error_occurred) : getString(R.string.click_to_open_titanium_restore), contentIntent);
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The completion notification uses id 2, so it stays after onDestroy cancels id 1, and
		// auto-cancel removes it on tap.
		notificationManager.notify(2, notification);
		workerThread = null;
		stopSelf();
	}
}
