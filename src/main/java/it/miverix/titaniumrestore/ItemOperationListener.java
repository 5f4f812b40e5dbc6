/*
 * Runs the operation chosen in a per-backup dialog on that one backup, passing along the context
 * given at construction.
 */
package it.miverix.titaniumrestore;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

final class ItemOperationListener implements android.content.DialogInterface.OnClickListener {
	private final BackupFile backup;

	private final Context context;
	private final ArrayAdapter adapter;
	private MainActivity activity;
	
	ItemOperationListener(final MainActivity activity, 
						 final ArrayAdapter adapter, 
						 final Context context,
						 final BackupFile backup) {
		this.activity = activity;
		this.adapter = adapter;
		this.context = context;
		this.backup = backup;
	}
	
	public final void onClick(final DialogInterface dialog, final int pos) {
		// Esegui l'operazione
		OperationItem operationItem = (OperationItem) this.adapter.getItem(pos);
		MainActivity.executeItemOperation(this.activity, context, operationItem.getOperation(), this.backup);
	}

}
