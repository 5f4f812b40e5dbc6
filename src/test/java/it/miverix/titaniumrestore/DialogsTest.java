/*
 * Drives MainActivity's dialogs end to end under Robolectric. Tapping a row opens the item dialog,
 * whose entries depend on what the backup holds and whether the package is installed. The Batches
 * button runs an operation over the selection, with a duplicates prompt first when needed. The
 * selection dialog and applySelection change which rows are selected, and the options menu starts
 * store, info, refresh and launch actions. Rotation and low memory reshape the screen and drop
 * icons. Package state is faked through the shadow package manager, and dialogs are worked through
 * the fixture's tap, pick and confirm helpers.
 */
package it.miverix.titaniumrestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J4 item dialog, J10 batches, J11 selections, J12 options menu, J14 rotation and low memory. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * The shadow of the application's package manager, which lets tests add launchable activities
	 * and remove packages partway through a test.
	 */
	private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

	@Before
	public void setUp() throws Exception {
		// Each test gets an empty backup folder, so files written by earlier tests never show up
		// in the list.
		Fixture.storage();
	}

	/**
	 * Gives pkg an activity with a MAIN and LAUNCHER filter. Without this the Launch entries have
	 * no component to start; the tests below assert that this component is the one started.
	 */
	private void launcher(String pkg) throws Exception {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, filter);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the item dialog's entries in display order. The dialog is dismissed before
	 * returning, so each call tap-opens a dialog of its own.
	 */
	private static List<String> offered(MainActivity activity, String pkg) {
		AlertDialog dialog = Fixture.tap(activity, pkg);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			labels.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		dialog.dismiss();
		return labels;
	}

	/**
	 * Sorting the labels makes the assertions independent of the list's display order.
	 */
	private static List<String> selected(MainActivity activity) {
		List<String> labels = new ArrayList<String>();
		for (Object item : activity.listAdapter.getItems(true)) {
			labels.add(((BackupFile) item).getLabel());
		}
		labels.sort(null);
		return labels;
	}

	@Test
	public void itemDialogLaunchesAndUninstalls() throws Exception {
		// The backup is version 2 and version 1 is installed, so the header shows the latest
		// version as false and installed as true.
		File properties = Fixture.backup("com.app", "20120101-000000", "App", 2, ".gz");
		Fixture.install("com.app", 1);
		launcher("com.app");
		MainActivity activity = Fixture.start();
		View header = shadowOf(Fixture.tap(activity, "com.app")).getCustomTitleView();
		assertEquals("App", text(header, R.id.text1));
		assertEquals("Latest version: false", text(header, R.id.text2));
		assertEquals("Installed: true", text(header, R.id.text3));
		// The header's icon view must already hold a drawable when the dialog opens.
		assertNotNull(((ImageView) header.findViewById(R.id.appIcon)).getDrawable());
		Fixture.pick("Launch");
		assertEquals(new ComponentName("com.app", "com.app.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
		Fixture.tap(activity, "com.app");
		Fixture.pick("Uninstall");
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.app", uninstall.getDataString());
		packages.removePackage("com.app");
		// The package is removed before the result arrives, and the row then reports it as not
		// installed. The result drives the refresh of install state.
		shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertFalse(Fixture.item(activity, "com.app").isInstalled());
		// a row whose backup is gone is dropped on return
		properties.delete();
		shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertNull(Fixture.item(activity, "com.app"));
	}

	@Test
	public void operationsOfferedByItemState() throws Exception {
		// com.full has apk, data, an install and a launcher. com.sys is rewritten as a system app
		// that keeps its gzipped apk and data. com.apk has only an uncompressed apk and no
		// install, and com.data has only a data tar and is installed.
		Fixture.backup("com.full", "20120101-000000", "Full", 1, ".gz");
		Fixture.backup("com.sys", "20120101-000000", "Sys", 1, ".gz");
		Fixture.properties("com.sys", "20120101-000000", "Sys", 1, "app_is_system=1",
				"app_apk_md5=" + Fixture.apk("com.sys", ".gz", "apk of com.sys".getBytes()));
		Fixture.properties("com.apk", "20120101-000000", "Apk", 1, "app_apk_md5=" + Fixture.apk("com.apk", "", new byte[1]));
		Fixture.properties("com.data", "20120101-000000", "Data", 1);
		Fixture.tar(new File(Fixture.folder, "com.data-20120101-000000.tar"), "/data/data/com.data/f", "data");
		for (String pkg : new String[] {"com.full", "com.sys", "com.data"}) {
			Fixture.install(pkg, 1);
		}
		launcher("com.full");
		MainActivity activity = Fixture.start();
		// The full, installed, launchable backup gets all six entries; the three lists below show
		// which entries fall away in each case.
		assertEquals(List.of("Launch", "Restore apk", "Restore apk and data", "Restore data", "Delete backup", "Uninstall"),
				offered(activity, "com.full"));
		// com.sys has an apk, data and an install, yet as a system app it offers neither apk
		// restore, Launch nor Uninstall.
		assertEquals(List.of("Restore data", "Delete backup"), offered(activity, "com.sys"));
		assertEquals(List.of("Restore apk", "Delete backup"), offered(activity, "com.apk"));
		assertEquals(List.of("Restore data", "Delete backup", "Uninstall"), offered(activity, "com.data"));
	}

	@Test
	public void batchDropsOlderDuplicates() throws Exception {
		// Three backups of one package, written out of date order; only the one with the newest
		// stamp should reach the service.
		Fixture.backup("com.dup", "20120101-000000", "Dup", 1, ".gz");
		File newest = Fixture.backup("com.dup", "20120301-000000", "Dup", 1, ".gz");
		Fixture.backup("com.dup", "20120201-000000", "Dup", 1, ".gz");
		MainActivity activity = Fixture.start();
		activity.listAdapter.iterator().forEachRemaining(item -> ((BackupFile) item).setSelected(true));
		activity.findViewById(R.id.btnBatches).performClick();
		// The Batches dialog's custom title counts the selected rows.
		assertEquals("3 items selected", text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView(), R.id.text1));
		Fixture.pick("Restore apk");
		// Several backups of one package are selected, so picking an operation first brings up the
		// duplicates prompt.
		AlertDialog duplicates = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Duplicates found", shadowOf(duplicates).getTitle().toString());
		// The first yes answers the duplicates prompt and the second answers the prompt that
		// follows it. The last service start then carries the operation.
		Fixture.confirm(activity);
		Intent start = Fixture.confirm(activity);
		// The string-array extra lists the backup paths to process; after duplicates are dropped
		// it holds only the March backup's properties path.
		assertEquals("it.miverix.titaniumrestore.action.start", start.getAction());
		assertArrayEquals(new String[] {newest.getPath()}, start.getStringArrayExtra("it.miverix.titaniumrestore.array"));
		// the older ones are deselected
		assertEquals(List.of(newest), List.of(((BackupFile) activity.listAdapter.getItems(true).get(0)).getFile()));
		assertEquals(1, activity.listAdapter.getItems(true).size());
	}

	/** A same version installed, B another version installed, C a system app, D and E (two backups) not installed. */
	private MainActivity startWithMixedBackups() throws Exception {
		// Every backup is version 1, so com.a's installed version matches and com.b's installed
		// version 2 differs. com.d and both com.e backups have no install.
		Fixture.properties("com.a", "20120101-000000", "A", 1);
		Fixture.properties("com.b", "20120101-000000", "B", 1);
		Fixture.properties("com.c", "20120101-000000", "C", 1, "app_is_system=1");
		Fixture.properties("com.d", "20120101-000000", "D", 1);
		Fixture.properties("com.e", "20120101-000000", "E old", 1);
		Fixture.properties("com.e", "20120301-000000", "E new", 1);
		Fixture.install("com.a", 1);
		Fixture.install("com.b", 2);
		Fixture.install("com.c", 1);
		return Fixture.start();
	}

	@Test
	public void selectionDialogAppliesCheckedOptions() throws Exception {
		MainActivity activity = startWithMixedBackups();
		// The Selections button opens a multiple-choice dialog whose rows come in the order
		// asserted below.
		activity.findViewById(R.id.btnSelections).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> options = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			options.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		assertEquals(List.of("Select all", "Unselect all", "Select system app backups", "Select old backups",
				"Select old backups of the same app", "Select not installed", "Invert selection"), options);
		// Rows 2 and 3 are the system app and old backups options. The rules test shows these pick
		// C and B respectively, so confirming selects exactly those two.
		dialog.getListView().setItemChecked(2, true);
		dialog.getListView().setItemChecked(3, true);
		Fixture.confirm(activity);
		assertEquals(List.of("B", "C"), selected(activity));
		// The toast uses the plural resource with the count of 2.
		assertEquals("2 items selected", ShadowToast.getTextOfLatestToast());
		// a row's checkbox selects it
		int d = activity.listAdapter.getPosition(Fixture.item(activity, "com.d"));
		// getView with no convertView builds a fresh row bound to D, and clicking its checkbox
		// writes the selection back to the backup.
		activity.listAdapter.getView(d, null, null).findViewById(R.id.appCheck).performClick();
		assertTrue(Fixture.item(activity, "com.d").isSelected());
	}

	@Test
	public void selectionRules() throws Exception {
		MainActivity activity = startWithMixedBackups();
		// Codes 4 to 7 are tried one at a time. Their results match the dialog's system app, old
		// backups, old backups of the same app and not installed entries.
		int[] types = {4, 5, 6, 7};
		// E old is the older of com.e's two backups. D and both E backups have no installed
		// package.
		String[][] expected = {{"C"}, {"B"}, {"E old"}, {"D", "E new", "E old"}};
		for (int i = 0; i < types.length; i++) {
			// Clearing first keeps each check from seeing the previous option's selection.
			MainActivity.applySelection(activity, new SelectionOption(activity, SelectionOption.SELECT_NONE));
			MainActivity.applySelection(activity, new SelectionOption(activity, types[i]));
			assertEquals(List.of(expected[i]), selected(activity));
		}
		// the adding options keep what is selected; invert flips it
		MainActivity.applySelection(activity, new SelectionOption(activity, SelectionOption.SELECT_SYSTEM_APP_BACKUPS));
		// The loop leaves D, E new and E old selected. Adding C and then inverting leaves only A
		// and B out of the six rows.
		MainActivity.applySelection(activity, new SelectionOption(activity, SelectionOption.SELECT_INVERT));
		assertEquals(List.of("A", "B"), selected(activity));
		MainActivity.applySelection(activity, new SelectionOption(activity, SelectionOption.SELECT_ALL));
		// Select all reaches all six rows, both com.e backups included.
		assertEquals(6, selected(activity).size());
	}

	@Test
	public void optionsMenu() throws Exception {
		MainActivity activity = Fixture.start();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The backup app is not installed yet, so item 6 is absent from the menu.
		assertNull(menu.findItem(6));
		activity.onOptionsItemSelected(menu.findItem(10));
		assertEquals("market://details?id=it.miverix.titaniumrestore", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onOptionsItemSelected(menu.findItem(7));
		assertEquals("market://details?id=com.keramidas.TitaniumBackup", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onOptionsItemSelected(menu.findItem(8));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(info).getTitle().toString());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal runs through the main looper, so the test polls until the dialog is gone.
		Fixture.waitFor(() -> !info.isShowing());
		// refresh loads the list and runs the checks again
		Fixture.properties("com.new", "20120101-000000", "New", 1);
		// Installing the backup app with a bitmap icon and a launcher lets the refreshed checks
		// find it and lets item 6 start it.
		Fixture.install("com.keramidas.TitaniumBackup", 1);
		packages.setUnbadgedApplicationIcon("com.keramidas.TitaniumBackup",
				new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		launcher("com.keramidas.TitaniumBackup");
		activity.onOptionsItemSelected(menu.findItem(5));
		Fixture.waitLoaded(activity);
		// Only com.new is in the freshly built folder, so the reloaded list has one row.
		assertEquals(1, activity.listAdapter.getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tb_installed).getVisibility());
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The menu is rebuilt after the refresh: item 7 is gone and item 6 appears carrying the
		// backup app's icon.
		assertNull(menu.findItem(7));
		assertNotNull(menu.findItem(6).getIcon());
		activity.onOptionsItemSelected(menu.findItem(6));
		assertEquals("com.keramidas.TitaniumBackup", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void rotationAndLowMemory() throws Exception {
		Fixture.properties("com.a", "20120101-000000", "A", 1);
		MainActivity activity = Fixture.start();
		// Landscape hides the top ad view and the main text, and switching back to portrait shows
		// both again.
		RuntimeEnvironment.setQualifiers("+land");
		Fixture.controller.configurationChange();
		assertEquals(View.GONE, activity.findViewById(R.id.adViewTop).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.textMain).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		Fixture.controller.configurationChange();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewTop).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textMain).getVisibility());
		BackupFile item = Fixture.item(activity, "com.a");
		// Icons load on a background thread, so the test polls until the row's icon is set.
		Fixture.waitFor(() -> item.getIcon() != null);
		// onLowMemory drops the loaded icon. Asking for the row's view again makes the icon come
		// back.
		activity.onLowMemory();
		assertNull(item.getIcon());
		activity.listAdapter.getView(0, null, null);
		Fixture.waitFor(() -> item.getIcon() != null);
	}
}
