/*
 * Ignores every toggle; the checked state stays in the dialog's list view, where
 * SelectionConfirmListener reads it with isItemChecked.
 */
package it.miverix.titaniumrestore;

import android.content.DialogInterface;

final class NoopMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	private MainActivity activity;

	NoopMultiChoiceListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog,
			final int which, final boolean isChecked) {
		
	}
	
}
