/*
 * Tests drive each RecoveryService operation (restoring the apk, the data or both, deleting a
 * backup, uninstalling) through MainActivity and the Fixture helpers, mostly with Fixture.run on
 * the start intent the row menu or batch dialog builds. They then check the status texts and
 * broadcasts the service sent, the files and permissions left on disk, the store's
 * market_assets.db and the notification. setUp prepares storage and /data/data before each test,
 * and tearDown deletes every package folder a test may create, so no test sees another's files.
 */
package it.miverix.titaniumrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J5 to J9 and J13: operations run by RecoveryService through the root shell. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryServiceTest {
	/**
	 * The store app's data folder; "/data/data/" is 11 characters, so STORE.substring(11) is the
	 * bare package name "com.android.vending".
	 */
	private static final String STORE = "/data/data/com.android.vending";
	/**
	 * Every package folder the tests may create, the store's included, so tearDown can remove them
	 * all.
	 */
	private static final String[] PACKAGES = {"com.app", "com.data", "com.evil", STORE.substring(11)};

	@Before
	public void setUp() throws Exception {
		Fixture.storage();
		// mkdirs does nothing when the folder already exists, so repeated setUp calls are
		// harmless.
		new File("/data/data").mkdirs();
	}

	@After
	public void tearDown() {
		// Deleting the store folder too drops its database and any changed permissions before the
		// next test.
		for (String pkg : PACKAGES) {
			Fixture.delete(new File("/data/data/" + pkg));
		}
	}

	/**
	 * Returns the first two columns of each row of sql, joined by a space, from a connection
	 * opened and closed on each call; sql must select at least two columns, and flag 0 opens the
	 * file read-write.
	 */
	private static String[] rows(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(STORE + "/databases/market_assets.db", null, 0);
		Cursor cursor = db.rawQuery(sql, null);
		String[] rows = new String[cursor.getCount()];
		// The cursor starts before the first row, so moveToNext reads each row once, and i stays
		// below the getCount size of the array.
		for (int i = 0; cursor.moveToNext(); i++) {
			rows[i] = cursor.getString(0) + " " + cursor.getString(1);
		}
		cursor.close();
		db.close();
		return rows;
	}

	/**
	 * Counts only broadcasts whose action ends exactly in ".result"; an action ending in
	 * "result_last" is not counted.
	 */
	private static int results() {
		int results = 0;
		for (Intent intent : Fixture.broadcasts()) {
			results += intent.getAction().endsWith(".result") ? 1 : 0;
		}
		return results;
	}

	@Test
	public void restoreApk() throws Exception {
		// an apk whose md5 starts with 0
		byte[] apk = null;
		// Tries "apk 0", "apk 1" and so on until the unsigned MD5 has at most 124 of its 128 bits
		// in use, that is its top four bits are zero, so its hex form starts with 0; the null
		// check makes the first pass run.
		for (int i = 0; apk == null || new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)).bitLength() > 124; i++) {
			apk = ("apk " + i).getBytes();
		}
		String md5 = Fixture.apk("com.app", ".gz", apk);
		// Backup version 2 against installed version 1, with store fields whose ID and ACCOUNT the
		// restore writes into the store database.
		Fixture.properties("com.app", "20120101-000000", "App", 2, "app_apk_md5=" + md5, "market=1", "market.ID=42", "market.ACCOUNT=me");
		Fixture.install("com.app", 1);
		new File(STORE + "/databases").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(STORE + "/databases/market_assets.db", null);
		db.execSQL("CREATE TABLE assets (PACKAGE TEXT, ACCOUNT TEXT, AUTO_UPDATE TEXT)");
		db.execSQL("CREATE TABLE asset_versions (PACKAGE TEXT, ID TEXT)");
		// A package that only shares the com.app prefix and an unrelated one check that only the
		// exact com.app row is updated.
		db.execSQL("INSERT INTO assets VALUES ('com.app', 'old', 'old'), ('com.app.pro', 'y', 'y'), ('com.other', 'x', 'x')");
		db.execSQL("INSERT INTO asset_versions VALUES ('com.app', '1')");
		db.close();
		MainActivity activity = Fixture.start();
		Fixture.item(activity, "com.app").setSelected(true);
		Intent start = Fixture.chooseOnRow(activity, "com.app", "Restore apk");
		// Restore apk is operation code 2 in the start intent.
		assertEquals(2, start.getIntExtra("it.miverix.titaniumrestore.operation", 0));
		// Version 2 matches the backup's version, which the row's same-version check reads after
		// the run.
		Fixture.install("com.app", 2);
		Fixture.run(activity, start);
		assertTrue(Fixture.statusTexts().contains("Apk of App restored"));
		// Only com.app's account changes from "old" to "me"; the other two rows keep their values.
		assertEquals(List.of("com.app me", "com.app.pro y", "com.other x"), List.of(rows("SELECT PACKAGE, ACCOUNT FROM assets ORDER BY PACKAGE")));
		assertEquals(List.of("com.app 42"), List.of(rows("SELECT PACKAGE, ID FROM asset_versions")));
		BackupFile row = Fixture.item(activity, "com.app");
		assertFalse(row.isSelected());
		assertTrue(row.isSameVersionInstalled());
		assertTrue(activity.progressDialog.isShowing());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Operation completed", shadowOf(notifications).getNotification(2).tickerText.toString());
	}

	@Test
	public void wrongMd5FailsTheItem() throws Exception {
		String md5 = "00000000000000000000000000000000";
		// The content "other" does not hash to the md5 in the name and properties, so the checksum
		// test fails and the item reports an error.
		Fixture.write(new File(Fixture.folder, "com.app-" + md5 + ".apk"), "other".getBytes());
		Fixture.properties("com.app", "20120101-000000", "App", 2, "app_apk_md5=" + md5);
		Fixture.install("com.app", 1);
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.app", "Restore apk"));
		assertTrue(Fixture.statusTexts().contains("Error restoring apk of App"));
		assertTrue(Fixture.errorShown());
	}

	@Test
	public void restoreDataKeepsInsideThePackageFolder() throws Exception {
		Fixture.properties("com.data", "20120101-000000", "Data", 1);
		// Entries: a folder, a file whose name has a space, one aimed at com.evil by absolute path
		// and one reaching it through "..".
		Fixture.tar(new File(Fixture.folder, "com.data-20120101-000000.tar.bz2"), "/data/data/com.data/sub/", "",
				"/data/data/com.data/sub/my file", "data", "/data/data/com.evil/f", "evil", "/data/data/com.data/../com.evil/g", "evil");
		// The empty folder makes list() return an array, so the last check can count that nothing
		// was written into it.
		new File("/data/data/com.evil").mkdir();
		int uid = Fixture.install("com.data", 1).applicationInfo.uid;
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.data", "Restore data"));
		assertTrue(Fixture.statusTexts().contains("Data of Data restored"));
		Path file = new File("/data/data/com.data/sub/my file").toPath();
		assertEquals("data", new String(Files.readAllBytes(file)));
		// The restored file gets mode rw-r----- and the uid the installed package was given.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		assertEquals(uid, Files.getAttribute(file, "unix:uid"));
		assertEquals(0, new File("/data/data/com.evil").list().length);
	}

	@Test
	public void restoreDataWithoutArchiveFails() throws Exception {
		Fixture.properties("com.data", "20120101-000000", "Data", 1);
		Fixture.install("com.data", 1);
		MainActivity activity = Fixture.start();
		Fixture.item(activity, "com.data").setSelected(true);
		// The batch button, then the operation picker and the confirmation, stand in for the row
		// menu.
		activity.findViewById(R.id.btnBatches).performClick();
		Fixture.pick("Restore data");
		Fixture.run(activity, Fixture.confirm(activity));
		assertTrue(Fixture.statusTexts().contains("Error restoring data of Data"));
	}

	@Test
	public void restoreDataFailuresAreReported() throws Exception {
		// an lzop archive, which this device can't unpack, and an archive broken after its first entry
		Fixture.properties("com.data", "20120101-000000", "Data", 1);
		Fixture.tar(new File(Fixture.folder, "com.data-20120101-000000.tar.lzop"), "/data/data/com.data/f", "data");
		Fixture.properties("com.app", "20120101-000000", "App", 1);
		File broken = new File(Fixture.folder, "com.app-20120101-000000.tar");
		// Two entries make a second tar header to damage.
		Fixture.tar(broken, "/data/data/com.app/f", "data", "/data/data/com.app/g", "data");
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(broken, "rw")) {
			// the second header's size field
			file.seek(1024 + 124);
			// Eleven 'x' characters are not octal digits, so the second entry's size can't be
			// read.
			file.write("xxxxxxxxxxx".getBytes());
		}
		Fixture.install("com.data", 1);
		Fixture.install("com.app", 1);
		MainActivity activity = Fixture.start();
		// Both items fail for different reasons, and each must report its own error.
		Fixture.run(activity, Fixture.batchOnAll(activity, "Restore data"));
		assertTrue(Fixture.statusTexts().containsAll(List.of("Error restoring data of Data", "Error restoring data of App")));
		assertTrue(Fixture.errorShown());
	}

	@Test
	public void failingItemIsReported() throws Exception {
		// a backup without app_apk_location fails in the install
		String md5 = Fixture.apk("com.app", "", "apk".getBytes());
		// The properties carry only the label and md5, with no apk location or version.
		Fixture.write(new File(Fixture.folder, "com.app-20120101-000000.properties"), ("app_gui_label=App\napp_apk_md5=" + md5).getBytes());
		Fixture.install("com.app", 1);
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.app", "Restore apk"));
		assertTrue(Fixture.statusTexts().contains("Error on App"));
		assertTrue(Fixture.errorShown());
	}

	@Test
	public void storeFolderIsClosedAgainWithoutItsDatabase() throws Exception {
		String md5 = Fixture.apk("com.app", "", "apk".getBytes());
		Fixture.properties("com.app", "20120101-000000", "App", 1, "app_apk_md5=" + md5, "market=1", "market.ID=42");
		Fixture.install("com.app", 1);
		Path store = new File(STORE).toPath();
		Files.createDirectories(store);
		// The store folder exists without a databases folder; the check below expects its mode
		// back at rwxr-x--x after the restore.
		Files.setPosixFilePermissions(store, PosixFilePermissions.fromString("rwxr-x--x"));
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.app", "Restore apk"));
		assertTrue(Fixture.statusTexts().contains("Apk of App restored"));
		assertEquals("rwxr-x--x", PosixFilePermissions.toString(Files.getPosixFilePermissions(store)));
	}

	@Test
	public void restoreApkAndDataFromPlainFiles() throws Exception {
		// An empty suffix makes uncompressed backup files.
		Fixture.backup("com.app", "20120101-000000", "App", 2, "");
		Fixture.install("com.app", 1);
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.app", "Restore apk and data"));
		assertTrue(Fixture.statusTexts().containsAll(List.of("Apk of App restored", "Data of App restored")));
		assertEquals("data", new String(Files.readAllBytes(new File("/data/data/com.app/f").toPath())));
		// the backup keeps its files
		BackupFile row = Fixture.item(activity, "com.app");
		// A restore leaves the backup's apk and archive in the folder.
		assertTrue(row.hasApk() && row.hasArchive());
	}

	@Test
	public void deleteBackup() throws Exception {
		Fixture.backup("com.app", "20120101-000000", "App", 1, ".gz");
		Fixture.backup("com.keep", "20120101-000000", "Keep", 1, ".gz");
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.chooseOnRow(activity, "com.app", "Delete backup"));
		File[] left = Fixture.folder.listFiles();
		// Each ".gz" backup here is three files, so only com.keep's three remain.
		assertEquals(3, left.length);
		for (File file : left) {
			assertTrue(file.getName().startsWith("com.keep-"));
		}
		assertEquals(1, activity.listAdapter.getCount());
		assertEquals("Keep", ((BackupFile) activity.listAdapter.getItem(0)).getLabel());
	}

	@Test
	public void uninstallFromTheBatchDialog() throws Exception {
		Fixture.properties("com.app", "20120101-000000", "App", 1);
		// app_is_system=1 marks Sys as a system app, which is reported as unable to be
		// uninstalled.
		Fixture.properties("com.sys", "20120101-000000", "Sys", 1, "app_is_system=1");
		Fixture.install("com.app", 1);
		Fixture.install("com.sys", 1);
		MainActivity activity = Fixture.start();
		Fixture.run(activity, Fixture.batchOnAll(activity, "Uninstall"));
		assertTrue(Fixture.statusTexts().containsAll(List.of("Uninstalling App", "Unable to uninstall Sys")));
	}

	@Test
	public void statusStopAndBusyService() throws Exception {
		// Twenty items keep the run going long enough for the stop to arrive part way through.
		for (int i = 0; i < 20; i++) {
			Fixture.backup("com.app" + i, "20120101-000000", "App" + i, 1, ".gz");
		}
		MainActivity activity = Fixture.start();
		// Starting the activity first asks the service for its status.
		assertEquals("it.miverix.titaniumrestore.action.status", shadowOf(activity).getNextStartedService().getAction());
		Intent start = Fixture.batchOnAll(activity, "Restore apk");
		// The service is built directly, so the test feeds it start intents itself.
		RecoveryService service = Robolectric.buildService(RecoveryService.class).create().get();
		service.onStartCommand(start, 0, 1);
		// a second start while one runs is refused
		service.onStartCommand(start, 0, 2);
		// Waits for the first item result so the stop lands mid-run; this loops until a result is
		// broadcast.
		while (results() == 0) {
			Thread.sleep(1);
		}
		service.onStartCommand(new Intent("it.miverix.titaniumrestore.action.stop"), 0, 3);
		// Joining the worker thread ensures all of its broadcasts were sent before they are
		// checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Thread recovery")) {
				thread.join();
			}
		}
		// Runs the main looper's pending work so the activity handles the broadcasts.
		ShadowLooper.idleMainLooper();
		assertTrue(Fixture.errorShown());
		// stopped before the end, with no final result
		assertTrue(results() < 20);
		for (Intent intent : Fixture.broadcasts()) {
			// No last-result broadcast may arrive without its error flag set.
			assertFalse(intent.getAction().endsWith("result_last") && !intent.getBooleanExtra("error", false));
		}
		List<String> texts = Fixture.statusTexts();
		assertTrue(texts.contains("Cancelling operation"));
		// the status is sent again on request
		service.onStartCommand(new Intent("it.miverix.titaniumrestore.action.status"), 0, 4);
		List<String> again = Fixture.statusTexts();
		assertEquals(texts.size() + 1, again.size());
		assertEquals(texts.get(texts.size() - 1), again.get(texts.size()));
		ShadowLooper.idleMainLooper();
		assertTrue(activity.progressDialog.isShowing());
		// a new start after the cancel runs its own item alone
		int before = results();
		// Reuses the start intent with its array cut down to the first item.
		service.onStartCommand(start.putExtra("it.miverix.titaniumrestore.array", new String[] {start.getStringArrayExtra("it.miverix.titaniumrestore.array")[0]}), 0, 5);
		// Waits until the newest broadcast is the run's last result.
		Fixture.waitFor(() -> {
			List<Intent> sent = Fixture.broadcasts();
			return sent.get(sent.size() - 1).getAction().endsWith("result_last");
		});
		assertEquals(before + 1, results());
	}
}
