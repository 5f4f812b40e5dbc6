/*
 * A dialog button handler that only cancels the dialog, which also fires any cancel listener set
 * on it.
 */
package it.miverix.titaniumrestore;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	CancelListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int pos) {
		dialog.cancel();
	}

}
