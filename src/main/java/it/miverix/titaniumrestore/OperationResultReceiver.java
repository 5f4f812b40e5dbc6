/*
 * Receives broadcasts from the restore work and applies them to MainActivity: per-package results,
 * the final result of a batch, and progress updates. It works on the activity's progressDialog
 * field, creating the dialog on the first progress broadcast and clearing the field on dismissal.
 */
package it.miverix.titaniumrestore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

final class OperationResultReceiver extends BroadcastReceiver {
    private MainActivity activity;

    OperationResultReceiver(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("it.miverix.titaniumrestore.result")) {
                // A missing "error" extra counts as failure here, so only an explicit false
                // deselects the package's entry.
                boolean error = intent.getBooleanExtra("error", true);
                String packageName = intent.getStringExtra("packagename");
                if (!error) {
                    BackupFile backupFile = MainActivity.findItemByPackage(activity, packageName);
                    if (backupFile != null) {
                        backupFile.setSelected(false);
                    }
                }
            } else if (action.equals("it.miverix.titaniumrestore.result_last")) {
                // Here a missing extra counts as success; the package list is reloaded whether or
                // not an error was shown.
                boolean error = intent.getBooleanExtra("error", false);
                if (error) {
                    MainActivity.showOperationError(activity);
                }

                ArrayList<String> arrayList = intent.getStringArrayListExtra("packages");
                MainActivity.reloadPackages(activity, arrayList);
            } else if (action.equals("it.miverix.titaniumrestore.progress")) {
                // Created lazily and reused across progress broadcasts until a visible=false
                // broadcast dismisses it.
                if (activity.progressDialog == null) {
                    // creo una progress dialog
                    activity.progressDialog = new ProgressDialog(activity.context);
                    activity.progressDialog.setCancelable(true);
                    activity.progressDialog.setIcon(android.R.drawable.ic_dialog_info);
                    activity.progressDialog.setTitle("Operation in progress...");
                    activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    activity.progressDialog.setMessage("");
                }
                // in base ai dati passati la mostro aggiornata o la elimino

                // aggiorno il messaggio
                if (intent.hasExtra("text")) {
                    // The key can be present with a null value, which is shown as an empty
                    // message.
                    String text = intent.getStringExtra("text");
                    if (text == null) {
                        text = "";
                    }
                    activity.progressDialog.setMessage(text);
                }
                // aggiorno il massimo
                if (intent.hasExtra("max")) {
                    // Only extras actually present are applied, so one broadcast can change just
                    // the maximum, the value or the visibility and leave the rest as they were.
                    activity.progressDialog.setMax(intent.getIntExtra("max", 0));
                }
                // aggiorno il valore
                if (intent.hasExtra("value")) {
                    activity.progressDialog.setProgress(intent.getIntExtra("value", 0));
                }
                // mostro o nascondo la dialog
                if (intent.hasExtra("visible")) {
                    boolean visible = intent.getBooleanExtra("visible", false);
                    if (visible && !activity.progressDialog.isShowing()) {
                        activity.progressDialog.show();
                    } else if (!visible && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        // Clearing the field makes the next progress broadcast build a fresh
                        // dialog with an empty message.
                        activity.progressDialog = null;
                    }
                }
            }

        }
    }
}
