/*
 * Shows backup entries in a list and loads their icons in the background. requestIcon returns a
 * cached icon at once; otherwise it puts the entry on top of pendingIcons under lock, starts a
 * worker built from IconLoader if none is running, and returns null so the row has no icon for
 * now. handler, lock and pendingIcons are package-visible for IconLoader, UpdateHandler and
 * CheckListener. getView colors each row from the entry's apk, archive, install and system state.
 */
package it.miverix.titaniumrestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public final class BackupListAdapter extends ArrayAdapter implements Iterable {
    Handler handler = new UpdateHandler(this);
    Thread loaderThread = null;
    Object lock = new Object();
    private Semaphore semaphore = new Semaphore(0);
    Stack pendingIcons = new Stack();

    public BackupListAdapter(Context context) {
        super(context, R.layout.itemlist, R.id.appName);
    }

    /**
     * Stack.push and Vector.add both append at the end, the top of the stack, so a repeated
     * request and a new one both leave the entry on top.
     */
    private Bitmap requestIcon(BackupFile backupFile) {
        Bitmap icon;
        if (backupFile.getIcon() != null) {
            icon = backupFile.getIcon();
        }
        else
        {
            // aggiungo l'elemento alla cresta oppure lo sposto in cima
            synchronized (this.lock) {
                // se l'item esiste lo tolgo
                if (this.pendingIcons.removeElement(backupFile)) {
                    // ci rimetto in cima
                    this.pendingIcons.push(backupFile);
                } else {
                    // lo aggiungo
                    this.pendingIcons.add(backupFile);
                }
            }
            // se il thread non è attivo in questo momento lo attivo
            if (this.loaderThread == null) {
                this.loaderThread = new Thread(new IconLoader(this));
                this.loaderThread.setName("Carica icone");
                this.loaderThread.start();
            }
            // ritorno null poiché devo ancora caricare l'icona
            icon = null;
        }
        return icon;
    }

    /**
     * With selectedOnly true, only selected items are returned. Adapter order is kept.
     */
    public final ArrayList getItems(boolean selectedOnly) {
        // The returned list is new, but its entries are the adapter's own objects.
        int count = getCount();
        ArrayList items = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            BackupFile backupFile = (BackupFile) getItem(i);
            if (!selectedOnly) {
                items.add(backupFile);
            } else if (backupFile.isSelected()) {
                items.add(backupFile);
            }
        }
        return items;
    }

    /**
     * Drops each entry's cached bitmap; the next getView of that row finds none and queues it
     * again.
     */
    public final void releaseIcons() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ((BackupFile) getItem(i)).clearIcon();
        }
    }

    public final void addBackup(BackupFile backupFile) {
        // Every add, including ArrayAdapter.add routed here by the override below, queues an icon
        // request before any row is drawn.
        super.add(backupFile);
        requestIcon(backupFile);
    }

    @Override
    public final void add(Object obj) {
        addBackup((BackupFile) obj);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(getContext(), R.layout.itemlist, null);
        }
        BackupFile backupFile = (BackupFile) getItem(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.appCheck);
        ImageView imageView = (ImageView) view.findViewById(R.id.appIcon);
        TextView nameView = (TextView) view.findViewById(R.id.appName);
        ((TextView) view.findViewById(R.id.appDate)).setText(backupFile.getDate().toLocaleString());
        TextView apkView = (TextView) view.findViewById(R.id.appHasApk);
        // Apk marker: gray with no apk, green when the apk matches the installed version or the
        // app is absent, orange when another version is installed.
        if (!backupFile.hasApk()) {
            apkView.setTextColor(Color.GRAY);
        } else if (backupFile.isSameVersionInstalled() || !backupFile.isInstalled()) {
            apkView.setTextColor(Color.GREEN);
        } else {
            apkView.setTextColor(0xffffa500);
        }
        ((TextView) view.findViewById(R.id.appHasData)).setTextColor(backupFile.hasArchive() ? Color.GREEN : Color.GRAY);
        TextView installedView = (TextView) view.findViewById(R.id.appIsInstalled);
        installedView.setTextColor(backupFile.isInstalled() ? Color.GREEN : Color.GRAY);
        installedView.setText(backupFile.isInstalled() ? R.string.inst : R.string.uninst);
        SpannableString label = new SpannableString(backupFile.getLabel());
        // Uninstalled apps get an underlined label; system apps are shown in red.
        if (!backupFile.isInstalled()) {
            label.setSpan(new UnderlineSpan(), 0, label.length(), 0);
        }
        nameView.setText(label);
        if (backupFile.isSystem()) {
            nameView.setTextColor(Color.RED);
        } else {
            nameView.setTextColor(Color.WHITE);
        }
        // The old listener is removed first because setChecked fires it, and a recycled view's
        // listener is bound to the entry shown before, which would get this row's state.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(backupFile.isSelected());
        checkBox.setOnCheckedChangeListener(new CheckListener(this, backupFile));
        // Null while the icon is loading, which clears any bitmap left from the recycled row.
        imageView.setImageBitmap(requestIcon(backupFile));
        return view;
    }

    @Override
    public final Iterator iterator() {
        return new ItemIterator(this);
    }
}
