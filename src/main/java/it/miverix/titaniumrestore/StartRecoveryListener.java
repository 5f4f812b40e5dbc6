/*
 * On a dialog button press, starts RecoveryService with a start action, the chosen operation code
 * and the paths of the given backup files.
 */
package it.miverix.titaniumrestore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

final class StartRecoveryListener implements DialogInterface.OnClickListener {
    private MainActivity activity;
    private final Context context;
    private final ArrayList files;
    private final int operation;

    StartRecoveryListener(MainActivity mainActivity, Context context, int operation, ArrayList files) {
        this.activity = mainActivity;
        this.context = context;
        this.operation = operation;
        this.files = files;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.context, RecoveryService.class);
        intent.setAction("it.miverix.titaniumrestore.action.start");
        intent.putExtra("it.miverix.titaniumrestore.operation", this.operation);
        // Paths keep the list's order, one per BackupFile, and name its properties file rather
        // than its archive or apk.
        String[] paths = new String[this.files.size()];
        Iterator it = this.files.iterator();
        int index = 0;
        while (it.hasNext()) {
            BackupFile backupFile = (BackupFile) it.next();
            paths[index] = backupFile.getFile().getPath();
            index++;
        }
        intent.putExtra("it.miverix.titaniumrestore.array", paths);
        context.startService(intent);
    }
}
