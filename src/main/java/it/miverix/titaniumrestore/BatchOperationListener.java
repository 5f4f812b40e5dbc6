/*
 * Runs the operation picked in a dialog on the whole selected list, going through the activity's
 * prompting path instead of running it directly.
 */
package it.miverix.titaniumrestore;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

final class BatchOperationListener implements DialogInterface.OnClickListener {
	private final ArrayAdapter adapter;
	private final ArrayList selected;
	
	private MainActivity activity;
	
	BatchOperationListener(final MainActivity activity, final ArrayAdapter adapter, final ArrayList selected) {
		this.activity = activity;
		this.adapter = adapter;
		this.selected = selected;
	}
		
	public final void onClick(final DialogInterface dialog, final int pos) {
		// pos is used as an index into the adapter, so the dialog's rows must be in the adapter's
		// order.
		final OperationItem operationItem = (OperationItem) this.adapter.getItem(pos);
		final int operation = operationItem.getOperation();
		
		// Esegue l'operazione scelta 
		MainActivity.performOperationWithPrompt(this.activity, operation, this.selected);
	}

}
