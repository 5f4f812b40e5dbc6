package it.miverix.worker;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.stericson.RootTools.h;
import com.stericson.RootTools.k;
import com.stericson.RootTools.l;

import java.io.File;
import java.io.IOException;

/*
 * Istruzioni: aprire database
 * Eliminare in asset le righe non volute
 * poi chiudi
 * */

public final class MarketDatabaseCleaner {
	
	/**
	 * Set by open and used by insertRow, deleteRows and close. close needs a successful open
	 * first, or this is null.
	 */
	private SQLiteDatabase database;
	private h shell;
	private boolean ownShell;
	
	private String assetsDbPath;
	private String dbDirPath;
	private String appDataPath;
	
	public static final String[] SETTING_KEYS = new String[] { "AUTO_UPDATE",
			"ACCOUNT", };

	public MarketDatabaseCleaner() {
		this.database = null;
		this.shell = null;
		this.assetsDbPath = "/data/data/com.android.vending/databases/market_assets.db";
		this.dbDirPath = "/data/data/com.android.vending/databases";
		this.appDataPath = "/data/data/com.android.vending";
	}
		
	private void applyPermissions(final int stage) {
		// Stage 0 sets the database file, its directory and the data directory to 777 so this
		// process can open them. Stage 1 sets them to 660, 771 and 751. Any other stage does
		// nothing.
		switch (stage) {
		case 0:
			// Stage #0 - Pre-operazioni
			// Dai permessi 777 in lettura/scrittura agli oggetti
			chmodPath(assetsDbPath, "777");
			chmodPath(dbDirPath, "777");
			chmodPath(appDataPath, "777");
			break;
		case 1:
			// Stage #1 - Post-operazioni
			// Riporta i permessi ai valori originali
			chmodPath(assetsDbPath, "660");
			chmodPath(dbDirPath, "771");
			chmodPath(appDataPath, "751");
			break;
		default:
			break;
		}
	}
	
	private void chmodPath(final String file, String chmod) {
		try {
			if (chmod == null)
				chmod = "660";
			
			final String command = "busybox chmod " + chmod + " " + file;
			k.a(shell, command);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (l ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reuses root when given, else creates a new h, which close closes. Permissions are widened
	 * before the file check, and a false return resets them.
	 */
	public final boolean open(final h root) {
		ownShell = root == null;
		if (root != null) {
			shell = root;
		} else {
			try {
				shell = new h();
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		
		// Fornisci permessi con stage = 0 (richiede RootTools)
		applyPermissions(0);
				
		// Verifica se il file esiste
		File file = new File(assetsDbPath);
		
		if (file.exists()) {
			try {
				// Apri il database
				database = SQLiteDatabase.openDatabase(assetsDbPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				applyPermissions(1);
				return false;
			}
			
			return database.isOpen();
		} else {
			applyPermissions(1);
			return false;
		}
	}
	
	public final boolean close() {
		// Closes the database before permissions are narrowed again, while this process still has
		// access.
		database.close();
		
		// Resetta i permessi sul database mediante shell
		applyPermissions(1);
		if (ownShell) {
			try {
				shell.d();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return !database.isOpen();
	}
	
	public final boolean insertRow(final String table, final ContentValues values) {
		if (database == null || !database.isOpen())
			return false;
		 
		// insert returns -1 on failure.
		long result = database.insert(table, null, values);
		
		if (result != -1)
			return true;
		else
			return false;
	}
	
	public final boolean deleteRows(final String table, final String whereClause, final String[] whereArgs) {
		if (database == null || !database.isOpen())
			return false;
		
		// A null whereClause deletes every row. False only means no row matched.
		int result = database.delete(table, whereClause, whereArgs);
		
		if (result != 0)
			return true;
		else
			return false;
	}

}
