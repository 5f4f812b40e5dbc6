package it.miverix.titaniumrestore;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ClearSelectionListener implements
		DialogInterface.OnClickListener {
	private final int position;
	private final ArrayList selected;

	private MainActivity activity;

	ClearSelectionListener(final MainActivity activity, final int position,
			final ArrayList selected) {
		this.activity = activity;
		this.position = position;
		this.selected = selected;
	}

	/**
	 * Ignores which button was pressed and passes the position fixed at construction along with
	 * the list.
	 */
	public final void onClick(final DialogInterface dialog,
			final int which) {
		MainActivity
				.performOperationWithoutPrompt(this.activity, this.position, this.selected);
	}

}
