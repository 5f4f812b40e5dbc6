package it.miverix.titaniumrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Applies each checked selection option, then shows how many items are selected.
 */
final class SelectionConfirmListener implements DialogInterface.OnClickListener {
	private final int count;
	private final ArrayList options;
	
	private MainActivity activity;
	
	SelectionConfirmListener(final MainActivity activity, final int count, final ArrayList options) {
		this.activity = activity;
		this.count = count;
		this.options = options;
	}
		
	public final void onClick(final DialogInterface dialog, final int pos) {
		final ListView lv = ((AlertDialog) dialog).getListView();
		
		// List row i must match options.get(i), so both come from the same ordered list.
		for (int i = 0; i < this.count; i++) {
			if (lv.isItemChecked(i)) {
				final SelectionOption option = (SelectionOption) this.options.get(i);
				MainActivity.applySelection(activity, option);
			}
		}
		
		final Resources resources = activity.getResources();
		// Counted after the options are applied, so the toast shows the new total.
		final int sels = activity.listAdapter.getItems(true).size();
		final String message = resources.getQuantityString(R.plurals.i_items_selected, sels, sels);
		
		final Toast toast = Toast.makeText(activity.getBaseContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

}
