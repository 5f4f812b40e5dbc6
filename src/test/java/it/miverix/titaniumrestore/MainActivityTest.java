/*
 * Checks the main screen under Robolectric. It covers the title and the prerequisite panel with
 * its root, storage, folder and backup-app results, and the backup list with its sorting, skipped
 * files and row marks. It also covers the backup folder taken from the backup app's preferences
 * and row icons loaded in the background from embedded data, the installed app or a default. Each
 * test builds its storage with the fixture and starts the activity through it, which waits until
 * loading and the checks are done.
 */
package it.miverix.titaniumrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1 main screen, J2 backup list, J3 row icons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		Fixture.storage();
	}

	/**
	 * Finds the TextView under panel. The prerequisite results sit inside the list view, so the
	 * callers pass the list.
	 */
	private static String text(View panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsTitleAndPrerequisites() throws Exception {
		Fixture.backup("com.alpha", "20120101-101010", "Alpha", 3, ".gz");
		MainActivity activity = Fixture.start();
		assertEquals("Titanium Restore 1.0", activity.getTitle().toString());
		// the list gets room below the ad views: the panel and the backup's row show
		assertTrue(activity.getListView().getHeight() > 0);
		// Two children are shown: the prerequisite panel above the single backup's row.
		assertEquals(2, activity.getListView().getChildCount());
		assertTrue(activity.findViewById(R.id.btnBatches).getHeight() > 0);
		// With the fixture's mounted storage and its backup folder in place, every check reads Yes
		// or Found.
		assertEquals("Yes", text(activity.getListView(), R.id.check_root_result));
		assertEquals("Yes", text(activity.getListView(), R.id.check_rootaccess_result));
		assertEquals("Yes", text(activity.getListView(), R.id.check_sd_result));
		assertEquals("Found", text(activity.getListView(), R.id.check_folder_result));
		// the backup app is missing: its "get" button and the warning show
		View get = activity.findViewById(R.id.check_tb_get);
		assertEquals(View.VISIBLE, get.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.check_tb_installed).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_text_warning).getVisibility());
		// The get button opens the backup app's store page with ACTION_VIEW.
		get.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.keramidas.TitaniumBackup", market.getDataString());
		// The folder search button does nothing but show a toast.
		activity.findViewById(R.id.check_folder_search).performClick();
		assertEquals("Not yet implemented", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noWarningWhenEveryPrerequisiteHolds() throws Exception {
		// The backup app is installed before start, so the installed mark replaces the get button.
		// With every other check passing, the warning hides.
		Fixture.install("com.keramidas.TitaniumBackup", 1);
		MainActivity activity = Fixture.start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tb_installed).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.check_tb_get).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.check_text_warning).getVisibility());
	}

	@Test
	public void unmountedStorageShowsTheFolderError() throws Exception {
		// Removed storage fails the storage check and the folder check names the reason, which
		// brings the warning back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = Fixture.start();
		assertEquals("No", text(activity.getListView(), R.id.check_sd_result));
		assertEquals("Storage not mounted", text(activity.getListView(), R.id.check_folder_result));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_text_warning).getVisibility());
	}

	@Test
	public void listsSortedBackupsAndSkipsBrokenOnes() throws Exception {
		// Zeta's installed version 5 matches its backup, Beta's backup is version 1 against
		// installed 2, and Alpha is not installed. Their files are uncompressed, bzip2 and gzip
		// respectively.
		Fixture.backup("com.alpha", "20120101-101010", "Alpha", 3, ".gz");
		Fixture.backup("com.zeta", "20120102-101010", "Zeta", 5, "");
		Fixture.backup("com.beta", "20120103-101010", "Beta", 1, ".bz2");
		Fixture.install("com.zeta", 5);
		Fixture.install("com.beta", 2);
		// Four files are skipped, giving the toast its count of three: this app's own package, a
		// name without a stamp, a date that does not parse and a backup without a label.
		Fixture.properties("it.miverix.titaniumrestore", "20120101-000000", "Self", 1);
		Fixture.properties("broken", "", "Broken", 1).renameTo(new File(Fixture.folder, "broken.properties"));
		Fixture.properties("com.date", "2012xx01-000000", "Bad date", 1);
		Fixture.properties("com.nolabel", "20120101-000000", null, 1);
		MainActivity activity = Fixture.start();
		assertEquals("3 apps loaded", ShadowToast.getTextOfLatestToast());
		// same version installed first, then another version installed, then not installed
		List<String> labels = new ArrayList<String>();
		for (Object item : activity.listAdapter.getItems(false)) {
			labels.add(((BackupFile) item).getLabel());
		}
		assertEquals(List.of("Zeta", "Beta", "Alpha"), labels);
		assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
		assertTrue(activity.findViewById(R.id.btnBatches).isEnabled());
		// Alpha sorts last, at position 2: it is not installed and its data mark is green.
		View row = activity.listAdapter.getView(2, null, null);
		assertEquals("Alpha", text(row, R.id.appName));
		assertEquals("uninst", text(row, R.id.appIsInstalled));
		assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.appHasData)).getCurrentTextColor());
		// Beta at position 1 is installed with another version than its backup, and the test pins
		// the text colour of its apk mark.
		row = activity.listAdapter.getView(1, null, null);
		assertEquals("inst", text(row, R.id.appIsInstalled));
		assertEquals(0xffffa500, ((TextView) row.findViewById(R.id.appHasApk)).getCurrentTextColor());
	}

	@Test
	public void backupFolderIsReadFromTheBackupAppsPreferences() throws Exception {
		// The custom folder lies outside the fixture's sdcard, so it can only be found through the
		// preferences file.
		File custom = new File("target/custom-backups").getAbsoluteFile();
		// The backup app's shared preferences XML names the folder in its backupLocation string.
		File prefs = new File("/data/data/com.keramidas.TitaniumBackup/shared_prefs/com.keramidas.TitaniumBackup_preferences.xml");
		try {
			custom.mkdirs();
			prefs.getParentFile().mkdirs();
			Files.write(prefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
					+ "    <string name=\"backupLocation\">" + custom + "</string>\n</map>\n").getBytes());
			// no default folder, so the folder found by an earlier start is not kept
			Fixture.delete(Fixture.folder);
			// Repointing the fixture makes the backup below land in the custom folder.
			Fixture.folder = custom;
			Fixture.backup("com.custom", "20120101-000000", "Custom", 1, "");
			MainActivity activity = Fixture.start();
			assertEquals(1, activity.listAdapter.getCount());
			assertEquals("Custom", ((BackupFile) activity.listAdapter.getItem(0)).getLabel());
		} finally {
			// Removing the preferences tree and the custom folder lets later tests fall back to
			// the default folder.
			Fixture.delete(new File("/data/data/com.keramidas.TitaniumBackup"));
			Fixture.delete(custom);
		}
	}

	/**
	 * An 8 by 8 bitmap of one colour, so any pixel shows which source an icon came from.
	 */
	private static Bitmap solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowIconsLoadInTheBackground() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PNG is Base64 encoded on one line, with each '=' escaped by a backslash before it
		// goes into the properties line.
		String icon = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP).replace("=", "\\=");
		Fixture.properties("com.embedded", "20120101-000000", "Embedded", 1, "app_gui_icon=" + icon);
		Fixture.properties("com.installed", "20120101-000000", "Installed", 1);
		Fixture.install("com.installed", 1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("com.installed", new BitmapDrawable(solid(Color.YELLOW)));
		// com.plain has neither an embedded icon nor an install, so it can only get the default.
		Fixture.properties("com.plain", "20120101-000000", "Plain", 1);
		// an installed app whose icon is no bitmap gets the default icon
		Fixture.properties("com.adaptive", "20120101-000000", "Adaptive", 1);
		Fixture.install("com.adaptive", 1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("com.adaptive", new android.graphics.drawable.ColorDrawable(Color.GREEN));
		MainActivity activity = Fixture.start();
		// Polls until the loader has filled in the icon of every row.
		Fixture.waitFor(() -> {
			for (Object item : activity.listAdapter.getItems(false)) {
				if (((BackupFile) item).getIcon() == null) {
					return false;
				}
			}
			return true;
		});
		// The embedded data supplies com.embedded's icon and the package manager's bitmap supplies
		// com.installed's.
		assertEquals(Color.BLUE, Fixture.item(activity, "com.embedded").getIcon().getPixel(0, 0));
		assertEquals(Color.YELLOW, Fixture.item(activity, "com.installed").getIcon().getPixel(0, 0));
		// the default icon is the red placeholder
		assertEquals(0xffc82828, Fixture.item(activity, "com.plain").getIcon().getPixel(18, 18));
		// A ColorDrawable icon gives com.adaptive the same placeholder as com.plain.
		assertEquals(0xffc82828, Fixture.item(activity, "com.adaptive").getIcon().getPixel(18, 18));
	}
}
