/*
 * Checks how a backup is read from its properties file under Robolectric. It covers which lines
 * count, how the label, the system and market flags and the date come out, when a backup is
 * invalid, and how the data archive and apk are matched by file name and suffix. Each test starts
 * from the fresh, mounted storage folder that the fixture builds.
 */
package it.miverix.titaniumrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a backup's loading rests on: properties parsing and the archive and apk lookup by suffix. */
@RunWith(RobolectricTestRunner.class)
public class BackupFileTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Fixture.storage();
	}

	@Test
	public void parsesPropertiesAndMarketExtras() throws Exception {
		// The commented-out app_is_system line does not count and the line without '=' does not
		// stop parsing. The label keeps everything after the first '=', and each market.* line
		// becomes an extra keyed by the text after the dot.
		File file = Fixture.properties("com.p", "20120131-235959", "A=B", 1,
				"# app_is_system=0", "app_is_system=1", "no separator", "market=1", "market.ID=7", "market.ACCOUNT=me");
		BackupFile backup = new BackupFile(file, context);
		assertEquals("com.p", backup.getPackageName());
		assertEquals("A=B", backup.getLabel());
		assertTrue(backup.isSystem());
		assertTrue(backup.isMarket());
		assertEquals(Map.of("ID", "7", "ACCOUNT", "me"), backup.getMarketExtras());
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").parse("20120131-235959"), backup.getDate());
		assertTrue(backup.isValid());
	}

	@Test
	public void unreadableBackups() throws Exception {
		try {
			// Month 13 and a non-numeric time leave the stamp unparseable. The constructor reports
			// this by throwing, not by marking the backup invalid.
			new BackupFile(Fixture.properties("com.p", "20121301-xx", "P", 1), context);
			fail("a bad date is refused");
		} catch (IllegalArgumentException expected) {
		}
		// With no app_gui_label line the backup still loads, but it reports itself invalid.
		assertFalse(new BackupFile(Fixture.properties("com.p", "20120101-000000", null, 1), context).isValid());
		// This file was never written, so loading it raises no exception but the backup is
		// invalid.
		assertFalse(new BackupFile(new File(Fixture.folder, "com.gone-20120101-000000.properties"), context).isValid());
	}

	@Test
	public void findsArchiveAndApkBySuffix() throws Exception {
		File file = Fixture.properties("com.p", "20120101-000000", "P", 1, "app_apk_md5=abc");
		String base = Fixture.folder + "/com.p-20120101-000000.tar";
		// A plain .tar and a .tar.bz2 both exist, so the order of the lookup decides which one is
		// picked.
		Fixture.write(new File(base), new byte[1]);
		Fixture.write(new File(base + ".bz2"), new byte[1]);
		Fixture.write(new File(Fixture.folder, "com.p-abc.apk.gz"), new byte[1]);
		BackupFile backup = new BackupFile(file, context);
		// on disk the first suffix found wins: .gz, .bz2, .lzop, then none
		assertEquals(base + ".bz2", backup.getArchivePath());
		// The codes come from these assertions: bzip2 gives 2, the gzipped apk gives 1, and the
		// uncompressed tar after refresh gives 4.
		assertEquals(2, backup.getArchiveCompression());
		assertEquals(Fixture.folder + "/com.p-abc.apk.gz", backup.getApkPath());
		assertEquals(1, backup.getApkCompression());
		// from the map of known paths the last one wins
		HashMap known = new HashMap();
		known.put(base + ".bz2", null);
		known.put(base, null);
		// refresh takes its candidates from the map instead of the disk. The map holds no apk
		// path, so the apk path becomes null.
		backup.refresh(known);
		assertEquals(base, backup.getArchivePath());
		assertEquals(4, backup.getArchiveCompression());
		assertNull(backup.getApkPath());
		// without an md5 no apk is looked up
		assertFalse(new BackupFile(Fixture.properties("com.p", "20120101-000000", "P", 1), context).hasApk());
	}
}
