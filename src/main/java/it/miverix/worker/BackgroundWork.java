/*
 * Work that runs on the task's thread. What it puts in result comes back with the success message;
 * if it throws, an error message is sent instead.
 */
package it.miverix.worker;

import android.os.Bundle;

public interface BackgroundWork {
	public void execute(BackgroundTask worker, Bundle result);
}
