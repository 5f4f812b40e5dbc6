/*
 * Redraws the adapter for every message it receives, whatever its what value. The no-argument
 * Handler constructor binds it to the looper of the thread that created it.
 */
package it.miverix.titaniumrestore;

import android.os.Handler;
import android.os.Message;

final class UpdateHandler extends Handler {

	private BackupListAdapter adapter;

	UpdateHandler(final BackupListAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public final void handleMessage(final Message message) {
		this.adapter.notifyDataSetChanged();
	}

}
