/*
 * Accepts directory entries by file name alone, keeping only names that end in ".properties".
 */
package it.miverix.titaniumrestore;

import java.io.File;
import java.io.FilenameFilter;

final class BackupFileFilter implements FilenameFilter {

	private MainActivity activity;

	BackupFileFilter(final MainActivity activity) {
		this.activity = activity;
	}

	public final boolean accept(final File dir, final String name) {
		return name.endsWith(".properties");
	}
	
}
