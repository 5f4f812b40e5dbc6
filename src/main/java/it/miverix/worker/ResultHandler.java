/*
 * Turns BackgroundTask's message codes into TaskCallback calls: 1 success with the data bundle, 2
 * error with the "error" string, 3 start, 4 end. Any other code is ignored.
 */
package it.miverix.worker;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler {
	private final BackgroundTask owner;
	private final Intent intent;
	private BackgroundTask task;

	/**
	 * BackgroundTask passes itself as both arguments, so task and owner refer to the same object.
	 */
	ResultHandler(BackgroundTask task, BackgroundTask worker) {
		super();
		this.task = task;
		this.owner = worker;
		this.intent = null;
	}
	
	public final void handleMessage(Message msg) {
		// The callback is read when each message is handled, so one set after start still gets the
		// later messages; with no callback set, messages are dropped.
		if (task.callback == null)
			return;

		if (msg.what == 1) {
			task.callback.onSuccess(this.owner, msg.getData());
		} else if (msg.what == 2) {
			task.callback.onError(this.owner, msg.getData().getString("error"));
		} else if (msg.what == 3) {
			task.callback.onStart(this.owner);
		} else if (msg.what == 4) {
			task.callback.onEnd(this.owner);
		}
		
	}
}
