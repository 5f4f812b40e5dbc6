package it.miverix.apkicon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class ApkIconLoader {

	/**
	 * Chooses by suffix. A null path, .apk.lzop or any other suffix returns null.
	 */
	public static Bitmap loadIcon(final Context context, final String path) {
		Bitmap iconBmp = null;
		
		// Verifica se il file è nel formato .apk
		if (path != null) {
			if (path.endsWith(".apk")) {
				// Carica l'icona dal file .apk
				iconBmp = loadIconFromApk(context, path);
			} else if (path.endsWith(".apk.gz")) {
				// Carica l'icona dal file .apk.gz
				iconBmp = loadIconFromGzip(context, path);
			} else if (path.endsWith(".apk.lzop")) {
				// Formato .apk.lzop non ancora supportato
				
			}
		}
		
		return iconBmp;		
	}
	
	/**
	 * Unpacks the gzip into a temporary file in the cache dir, reads the icon from it and deletes
	 * the file. Any IOException yields null.
	 */
	private static Bitmap loadIconFromGzip(final Context context, final String path) {
		Bitmap iconBmp = null;		
		FileInputStream fis = null;
		GZIPInputStream gis = null;	
		File tempApk = null;
		FileOutputStream fos = null;		

		try {
			// Apri file in GZIP
			fis = new FileInputStream(path);				
			gis = new GZIPInputStream(fis);

			// Crea un file temporaneo
			tempApk = File.createTempFile("TitaniumRestore", null, context.getCacheDir());
			
			// Se il file esiste lo rimuovo
			if (tempApk.exists())
				tempApk.delete();
			
			// Apro un file di output
			fos = new FileOutputStream(tempApk);
			
			// Estraggo il file
			byte[] data = new byte[8192];
			int readBytes = 1;
			
			// read returns -1 at end of stream, which ends the copy.
			while ((readBytes = gis.read(data)) > 0) {
				fos.write(data, 0, readBytes);
			}
			
			// Chiudo i file quindi rilascio le risorse
			fos.close();
			// Each stream is nulled once closed, and tempApk once deleted, so the finally block
			// does not repeat the work on the success path.
			fos = null;
			gis.close();
			gis = null;		
						
			// Carica l'icona dal file .APK
			iconBmp = loadIconFromApk(context, tempApk.getPath());
			
			// Elimina il file temporaneo
			tempApk.delete();
			tempApk = null;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {		
			// Also runs after an exception, closing whatever is still open and deleting the
			// temporary file.
			try {
				// Chiudo tutti gli oggetti rimanenti
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
				if (gis != null)
					gis.close();
				if (tempApk != null)
					tempApk.delete();
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}					
		}		
					
		return iconBmp;		
	}
	
	/**
	 * getPackageArchiveInfo returns null for an unreadable archive, and the NullPointerException
	 * that follows, like the ClassCastException of an icon that is no bitmap, is turned into a null
	 * result. Pointing sourceDir and publicSourceDir at the file lets loadIcon read the archive's
	 * resources.
	 */
	private static Bitmap loadIconFromApk(final Context context, final String path) {
		Bitmap iconBmp;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 0);
			ApplicationInfo pkgAppInfo = pkgInfo.applicationInfo;
			pkgAppInfo.sourceDir = path;
        	pkgAppInfo.publicSourceDir = path;
        	Drawable iconDrawable = pkgAppInfo.loadIcon(pm);
        	BitmapDrawable iconBmpDrawable = (BitmapDrawable) iconDrawable; 
        	iconBmp = iconBmpDrawable.getBitmap();
        } catch (NullPointerException | ClassCastException ex) {
        	// Non riesce a leggere il package
        	ex.printStackTrace();
        	iconBmp = null;
        }		
		return iconBmp;
	}
	
}
