/*
 * Copies a row checkbox's state into its BackupFile, one listener per item, so the selection is
 * kept in the items and not in the views.
 */
package it.miverix.titaniumrestore;

import android.widget.CompoundButton;

final class CheckListener implements CompoundButton.OnCheckedChangeListener {
	private final BackupFile item;

	private BackupListAdapter adapter;
	
	CheckListener(final BackupListAdapter adapter, final BackupFile item) {
		this.adapter = adapter;
		this.item = item;
	}
	
	public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		this.item.setSelected(isChecked);
	}	
}
