/*
 * Mirrors each message onto the activity's progress bar.
 */
package it.miverix.titaniumrestore;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
    private MainActivity activity;

    ProgressHandler(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        // The maximum is set before the progress, since the bar clamps progress to its current
        // maximum.
        activity.progressBar.setMax(message.arg2);
        activity.progressBar.setProgress(message.arg1);
    }
}
