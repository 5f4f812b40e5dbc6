/*
 * Maps one File to a BackupFile for a parallel run. A backup already held in backupsByPath is
 * reused and refreshed from the shared cache; any other file gets a new BackupFile built with that
 * cache.
 */
package it.miverix.titaniumrestore;

import android.content.Context;

import it.miverix.worker.Mapper;

import java.io.File;
import java.util.HashMap;

final class BackupLoader implements Mapper {
	private final HashMap backupsByPath;
	private final HashMap cache;
	private final Context context;
	private MainActivity activity;
	
	BackupLoader(final MainActivity activity, 
			     final HashMap backupsByPath, 
			     final HashMap cache,
			     final Context context) {
		this.activity = activity;
		this.backupsByPath = backupsByPath;
		this.cache = cache;
		this.context = context;
	}
	
	@Override
	public final Object apply(final Object input) {
		final File file = (File) input;
		BackupFile backup;					
		
		if (this.backupsByPath != null) {
			// The key is file.getPath(), so it matches only if the map was filled with the same
			// path strings.
			backup = (BackupFile) this.backupsByPath.get(file.getPath());
			
			// Verifica se e' presente il backup
			if (backup != null) {
				// Recupera le proprieta' in base alla cache
				backup.refresh(this.cache);
				// The existing instance is returned, so callers holding it see the refreshed
				// values.
				return backup;
			}
		}
		
		backup = new BackupFile(file, this.context, 5, this.cache);
		return backup;
	}

}
