/*
 * Opens the activity's operations dialog on any click of the view it is attached to.
 */
package it.miverix.titaniumrestore;

import android.view.View;

final class OperationsClickListener implements View.OnClickListener {
    private MainActivity activity;

    OperationsClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showOperationsDialog();
    }
}
