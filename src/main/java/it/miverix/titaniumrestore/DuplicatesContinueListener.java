package it.miverix.titaniumrestore;

import android.content.DialogInterface;

import java.util.ArrayList;

final class DuplicatesContinueListener implements
		DialogInterface.OnClickListener {
	private final int operationCode;
	private final ArrayList selected;

	private MainActivity activity;

	DuplicatesContinueListener(final MainActivity activity, final int operationCode,
			final ArrayList selected) {
		this.activity = activity;
		this.operationCode = operationCode;
		this.selected = selected;
	}

	/**
	 * Ignores which button was pressed and passes the operation code fixed at construction along
	 * with the list.
	 */
	public final void onClick(final DialogInterface dialog,
			final int which) {
		MainActivity
				.performOperationWithoutPrompt(this.activity, this.operationCode, this.selected);
	}

}
