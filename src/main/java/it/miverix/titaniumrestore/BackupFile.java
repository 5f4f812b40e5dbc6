/*
 * Models one backup entry, described by a key=value file whose name holds the package and the
 * backup time. Loading reads that file, takes the package and date from the name, then looks
 * beside it for a data archive and an apk under several compression suffixes. The loadFlags bits
 * decide whether market extras, the embedded icon and installed-package info are loaded at once.
 * Installed version data comes from a static PackageManager and is cached until refresh.
 */
package it.miverix.titaniumrestore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import it.miverix.apkicon.ApkIconLoader;
import it.miverix.worker.TextDecoder;

public final class BackupFile {
    /**
     * Target icon size shared by every instance; scaleIcon leaves bitmaps untouched while either
     * value is 0.
     */
    public static int maxWidth = 0;
    public static int maxHeight = 0;

    /**
     * Parallel to compressionSuffixes, so 1 is .gz, 2 .bz2, 3 .lzop and 4 the uncompressed name;
     * archive and apk lookups try them in this order.
     */
    private static final int[] compressionCodes = {1, 2, 3, 4};
    private static final String[] compressionSuffixes = {".gz", ".bz2", ".lzop", ""};

    /**
     * Shared by every entry: the fallback icon is decoded once, and the PackageManager comes from
     * the first Context seen.
     */
    private static Bitmap defaultIcon = null;
    private static PackageManager packageManager = null;

    private int apkCompression;
    private String apkMd5;
    private String apkPath;
    private String archivePath;
    private Date date;
    private HashMap marketExtras = null;
    private Bitmap icon;
    /**
     * Integer.MIN_VALUE marks installed info as not yet looked up; loadInstalledInfo replaces it
     * with 0 or the installed versionCode, and refresh puts the sentinel back.
     */
    private int installedVersionCode = Integer.MIN_VALUE;
    private String installedVersionName;
    private String label;
    /**
     * Bit 1 decodes the embedded icon, bit 2 parses market extras and bit 4 looks up installed
     * info during loadProperties; the two-argument constructor passes 2.
     */
    private int loadFlags;
    private String location;
    private boolean market = false;
    private File file;
    private String fileName;
    private String packageName;
    private boolean selected;
    private boolean system;
    private int versionCode;
    private int generation;
    private int forwardLocked;
    private int hasDbData;
    private int hasPrefsData;
    private int archiveCompression;

    public BackupFile(File file, Context context) {
        this(file, context, 2, null);
    }

    public BackupFile(File file, Context context, int loadFlags, HashMap existingFiles) {
        this.file = file;
        this.loadFlags = loadFlags;
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        loadProperties(existingFiles);
    }

    private static Bitmap scaleIcon(Bitmap bitmap) {
        // Scales to exactly maxWidth by maxHeight without filtering, ignoring aspect ratio; a null
        // bitmap passes through.
        return (bitmap == null || maxHeight == 0 || maxWidth == 0) ? bitmap : Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
    }

    // legge le coppie chiave=valore del file, ignorando le righe di commento
    private static HashMap readProperties(String path) {
        HashMap properties = new HashMap();
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            while (true) {
                int separator;
                String line = bufferedReader.readLine();
                if (line == null) {
                    bufferedReader.close();
                    inputStreamReader.close();
                    fileInputStream.close();
                    break;
                }
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; lines without
                // '=' are dropped and a repeated key keeps its last value.
                if (!line.startsWith("#") && (separator = line.indexOf('=')) >= 0) {
                    properties.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file gives an empty or partial map instead of an exception.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Sorts by descending rank in place: for each slot i, any later entry ranked higher is swapped
     * in. Ranks [0,3,1] become [3,0,1], then [3,1,0].
     */
    public static void sortByRank(ArrayList items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            for (int j = i; j < size; j++) {
                if (((BackupFile) items.get(j)).rank() > ((BackupFile) items.get(i)).rank()) {
                    Object item = items.get(i);
                    items.set(i, items.get(j));
                    items.set(j, item);
                }
            }
        }
    }

    /**
     * The map is built once and later calls return it even with other properties. Only when market
     * is "1" (any case) are "market." keys copied with the prefix cut, so "market.x=y" becomes x
     * to y.
     */
    private HashMap parseMarketMap(HashMap properties) {
        if (this.marketExtras != null) {
            return this.marketExtras;
        }
        this.marketExtras = new HashMap();
        this.market = "1".equalsIgnoreCase((String) properties.get("market"));
        if (this.market) {
            for (String key : (Set<String>) properties.keySet()) {
                if (key.startsWith("market.")) {
                    this.marketExtras.put(key.substring("market.".length()), properties.get(key));
                }
            }
        }
        return this.marketExtras;
    }

    /**
     * Ascending by String.compareTo, which is case-sensitive; a null label counts as empty and so
     * sorts first. Same swap scheme as sortByRank.
     */
    public static void sortByLabel(ArrayList items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            for (int j = i; j < size; j++) {
                String label = ((BackupFile) items.get(i)).label;
                String label2 = ((BackupFile) items.get(j)).label;
                if (label == null) {
                    label = "";
                }
                if (label2 == null) {
                    label2 = "";
                }
                if (label.compareTo(label2) > 0) {
                    Object item = items.get(i);
                    items.set(i, items.get(j));
                    items.set(j, item);
                }
            }
        }
    }

    private void loadInstalledInfo() {
        // Values are reset before the query, so an invalid entry or a package that is not
        // installed ends with code 0 and a null name, which isInstalled reads as not installed.
        if (this.installedVersionCode == Integer.MIN_VALUE) {
            this.installedVersionCode = 0;
            this.installedVersionName = null;
            if (isValid()) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, 0);
                    this.installedVersionCode = packageInfo.versionCode;
                    this.installedVersionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }

    /**
     * 3 when the installed versionCode matches the backup, 1 when installed with another version,
     * 0 when not installed; 2 alone cannot occur because isSameVersionInstalled requires
     * installation.
     */
    private int rank() {
        int rank = 0;
        if (isSameVersionInstalled()) {
            rank = 2;
        }
        return isInstalled() ? rank + 1 : rank;
    }

    public final Bitmap loadIcon(Context context) {
        if (this.icon != null) {
            return this.icon;
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        try {
            // Tries the installed app's bitmap icon first, then the icon inside the backed-up apk,
            // then the shared fallback.
            Drawable applicationIcon = packageManager.getApplicationIcon(this.packageName);
            if (applicationIcon != null) {
                this.icon = scaleIcon(((BitmapDrawable) applicationIcon).getBitmap());
                return this.icon;
            }
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
        }
        // A missing package or a drawable that is not a BitmapDrawable lands here; any exception
        // from the apk loader is swallowed as well.
        try {
            if (hasApk()) {
                this.icon = scaleIcon(ApkIconLoader.loadIcon(context, this.apkPath));
            }
        } catch (Exception e) {
        }
        if (this.icon == null) {
            // Decoded and scaled once, then shared, so clearIcon on one entry does not free it.
            if (defaultIcon == null) {
                defaultIcon = scaleIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_stop));
            }
            this.icon = defaultIcon;
        }
        return this.icon;
    }

    public final Date getDate() {
        return this.date;
    }

    /**
     * existingFiles, when given, is a map whose keys are the known paths, and it is used instead of
     * checking the disk. A missing file leaves fileName null, so isValid() is false.
     */
    public final void loadProperties(HashMap existingFiles) {
        // Expects a name like package-yyyyMMdd-HHmmss.ext: the last extension is cut, the text
        // before the first dash is the package and the next two parts form the date.
        this.fileName = this.file.getName();
        if (this.file.exists()) {
            String fileNoExt = this.fileName;
            int dot = fileNoExt.lastIndexOf('.');
            if (dot != -1) {
                fileNoExt = fileNoExt.substring(0, dot);
            }
            String[] parts = fileNoExt.split("-");
            this.packageName = parts[0];
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            try {
                // Date parts that do not match the pattern make parse fail, which is rethrown as
                // IllegalArgumentException.
                this.date = simpleDateFormat.parse(parts[1] + "-" + parts[2]);
                HashMap properties = readProperties(this.file.getPath());
                this.market = "1".equalsIgnoreCase((String) properties.get("market"));
                // leggo i campi market.* solo se richiesto in loadFlags
                if ((this.loadFlags & 2) != 0) {
                    parseMarketMap(properties);
                }
                this.label = (String) properties.get("app_gui_label");
                this.apkMd5 = (String) properties.get("app_apk_md5");
                this.system = "1".equals(properties.get("app_is_system"));
                // A missing numeric key defaults to 0 (generation to 1); a present but non-numeric
                // value throws NumberFormatException out of this method.
                this.versionCode = Integer.parseInt(properties.get("app_version_code") != null ? (String) properties.get("app_version_code") : "0");
                this.hasPrefsData = Integer.parseInt(properties.get("has_prefsdata") != null ? (String) properties.get("has_prefsdata") : "0");
                this.hasDbData = Integer.parseInt(properties.get("has_dbdata") != null ? (String) properties.get("has_dbdata") : "0");
                this.forwardLocked = Integer.parseInt(properties.get("app_is_forward_locked") != null ? (String) properties.get("app_is_forward_locked") : "0");
                this.generation = Integer.parseInt(properties.get("generation") != null ? (String) properties.get("generation") : "1");
                this.location = (String) properties.get("app_apk_location");
                // Reset before the lookup so a refresh that finds no archive clears the old path.
                this.archivePath = null;
                this.archiveCompression = 0;
                // Candidates are base plus each suffix; dir/name.tar.bz2 gives code 2. With the
                // map the loop never breaks, so the last match in suffix order wins; on disk the
                // first existing file wins and its absolute path is stored.
                String base = this.file.getParent() + "/" + fileNoExt + ".tar";
                for (int i = 0; i < compressionCodes.length; i++) {
                    int code = compressionCodes[i];
                    String suffix = compressionSuffixes[i];
                    if (existingFiles != null) {
                        if (existingFiles.containsKey(base + suffix)) {
                            this.archivePath = base + suffix;
                            this.archiveCompression = code;
                        }
                    } else {
                        File archive = new File(base + suffix);
                        if (archive.exists()) {
                            this.archivePath = archive.getAbsolutePath();
                            this.archiveCompression = code;
                            break;
                        }
                    }
                }
                if (this.apkMd5 != null) {
                    this.apkPath = null;
                    this.apkCompression = 0;
                    // The apk is named from package and apkMd5, not from this file's name, so
                    // backups of the same package and md5 resolve to the same apk path.
                    base = this.file.getParent() + "/" + this.packageName + "-" + this.apkMd5 + ".apk";
                    for (int i = 0; i < compressionCodes.length; i++) {
                        int code = compressionCodes[i];
                        String suffix = compressionSuffixes[i];
                        if (existingFiles != null) {
                            if (existingFiles.containsKey(base + suffix)) {
                                this.apkPath = base + suffix;
                                this.apkCompression = code;
                            }
                        } else {
                            File apk = new File(base + suffix);
                            if (apk.exists()) {
                                this.apkPath = apk.getAbsolutePath();
                                this.apkCompression = code;
                                break;
                            }
                        }
                    }
                }
                // Skipped when an icon is already cached, so a refresh keeps it.
                if ((this.loadFlags & 1) != 0 && this.icon == null) {
                    String iconText = (String) properties.get("app_gui_icon");
                    if (iconText != null) {
                        try {
                            // The properties format stores '=' as "\=", so it is unescaped before
                            // decoding; any failure leaves the icon null for loadIcon to resolve.
                            iconText = iconText.replace("\\=", "=");
                            byte[] iconBytes = TextDecoder.decode(iconText);
                            this.icon = scaleIcon(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
                        } catch (Exception e) {
                        }
                    }
                }
                if ((this.loadFlags & 4) != 0) {
                    loadInstalledInfo();
                }
                return;
            } catch (ParseException e) {
                throw new IllegalArgumentException("Formato date non valido");
            }
        }
        this.fileName = null;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSameVersionInstalled() {
        if (isInstalled()) {
            loadInstalledInfo();
            if (this.installedVersionCode == this.versionCode) {
                return true;
            }
        }
        return false;
    }

    public final boolean isSystem() {
        return this.system;
    }

    public final boolean isInstalled() {
        loadInstalledInfo();
        return this.installedVersionName != null;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Matches a File or another BackupFile by the wrapped file; null gives false and any other
     * type throws IllegalArgumentException.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof File) {
            return obj.equals(this.file);
        }
        if (obj instanceof BackupFile) {
            return ((BackupFile) obj).file.equals(this.file);
        }
        throw new IllegalArgumentException();
    }

    public final File getFile() {
        return this.file;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * Reads the file again only when extras were not parsed at load time, that is when loadFlags
     * lacked bit 2.
     */
    public final HashMap getMarketExtras() {
        if (this.marketExtras == null) {
            parseMarketMap(readProperties(this.file.getPath()));
        }
        return this.marketExtras;
    }

    /**
     * An entry without app_gui_label, or whose file was missing, is invalid and gets no installed
     * info.
     */
    public final boolean isValid() {
        return this.label != null && this.fileName != null;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Compression code of the data archive, with the same codes as getApkCompression.
     */
    public final int getArchiveCompression() {
        return this.archiveCompression;
    }

    /**
     * Reloads the item status: the properties are read again and the installed version is looked
     * up again.
     */
    public final void refresh(HashMap existingFiles) {
        // With the sentinel back, the next isInstalled or the bit-4 step queries PackageManager
        // again; the cached icon and market extras are kept.
        this.installedVersionCode = Integer.MIN_VALUE;
        loadProperties(existingFiles);
    }

    /**
     * 1 is .gz, 2 .bz2, 3 .lzop, 4 uncompressed; 0 while no apk has been found.
     */
    public final int getApkCompression() {
        return this.apkCompression;
    }

    public final String getApkPath() {
        return this.apkPath;
    }

    public final String getArchivePath() {
        return this.archivePath;
    }

    public final String getLocation() {
        return this.location;
    }

    public final String getApkMd5() {
        return this.apkMd5;
    }

    public final boolean isForwardLocked() {
        return this.forwardLocked != 0;
    }

    public final boolean isMarket() {
        return this.market;
    }

    public final void clearIcon() {
        this.icon = null;
    }

    public final Bitmap getIcon() {
        return this.icon;
    }

    public final boolean hasArchive() {
        return this.archivePath != null;
    }

    public final boolean hasApk() {
        return this.apkPath != null;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
