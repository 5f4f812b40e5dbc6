package it.miverix.worker;

import android.util.Base64;

/**
 * Decodes the Base64 text of a backup's properties, such as the app_gui_icon field.
 */
public final class TextDecoder {

	public static byte[] decode(final String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

}
