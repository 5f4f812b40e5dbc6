/*
 * Forwards any click on its view to the activity, which then opens the selection dialog.
 */
package it.miverix.titaniumrestore;

import android.view.View;

final class SelectionClickListener implements View.OnClickListener {
	private MainActivity activity;

	SelectionClickListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		// The clicked view is ignored.
		activity.showSelectionDialog();
	}
	
}
