/*
 * One entry of an operation menu: it holds an operation code and shows its label, looked up from
 * resources, through toString.
 */
package it.miverix.titaniumrestore;

import android.content.Context;

public final class OperationItem {
	private int operation;
	private Context context;

	public OperationItem(Context context, int operation) {
		this.context = context;
		this.operation = operation;
	}

	/**
	 * True when any bit of flag is set in mask: hasFlag(6, 2) and hasFlag(6, 4) are true, and
	 * hasFlag(6, 8) is false.
	 */
	public static boolean hasFlag(int mask, int flag) {
		return (mask & flag) != 0;
	}

	public static int getOperationName(int operationCode) {
		int name = 0;

		// Code 6 is 2 | 4 and names apk plus data together; any code not listed here returns 0.
		switch (operationCode) {
		case 4:
			name = R.string.operations_restore_data_;
			break;
		case 2:
			name = R.string.operations_restore_apk_;
			break;
		case 6:
			name = R.string.operations_restore_apk_data_;
			break;
		case 8:
			name = R.string.operations_uninstall;
			break;
		case 1:
			name = R.string.operations_execute;
			break;
		case 16:
			name = R.string.operations_delete_backup;
			break;
		}

		return name;
	}

	public final int getOperation() {
		return this.operation;
	}

	public final String toString() {
		return context.getString(getOperationName(this.operation));
	}

}
