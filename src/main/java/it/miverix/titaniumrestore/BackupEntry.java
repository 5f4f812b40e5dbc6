/*
 * Holds a backup's path and type, and builds the matching BackupFile only when it is first asked
 * for, using the service's base context.
 */
package it.miverix.titaniumrestore;

import java.io.File;

final class BackupEntry {
	BackupFile backup;
	
	private int type;
	private String path;
	private RecoveryService service;
	
	public BackupEntry(final RecoveryService service, final String path, final int type) {
		this.service = service;
		this.path = path;
		this.type = type;
		this.backup = null;
	}
	
	public final int getType() {
		return this.type;
	}
	
	public final BackupFile getBackup() {
		// Built once and then reused, so later calls return the same instance.
		if (this.backup == null) {
			final File file = new File(this.path);
			this.backup = new BackupFile(file, this.service.getBaseContext());
		}
		return this.backup;
	}
	
	/**
	 * Every call throws, so entries cannot be compared with equals.
	 */
	public final boolean equals(Object obj) {
		throw new UnsupportedOperationException();
	}
	
}
