// Replacement for the root tools' checked exception.
package com.stericson.RootTools;

public class l extends Exception {
	public l(String message) {
		super(message);
	}
}
