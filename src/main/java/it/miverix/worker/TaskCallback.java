/*
 * Called on the task's handler thread, in order: onStart, then onSuccess or onError, then onEnd.
 */
package it.miverix.worker;

import android.os.Bundle;

public interface TaskCallback {
	public void onStart(BackgroundTask worker);
	public void onSuccess(BackgroundTask worker, Bundle result);
	public void onError(BackgroundTask worker, String error);
	public void onEnd(BackgroundTask worker);
}
