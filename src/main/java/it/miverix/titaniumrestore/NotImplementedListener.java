/*
 * Shows a long "Not yet implemented" toast on any click, built with the activity's base context.
 */
package it.miverix.titaniumrestore;

import android.view.View;
import android.widget.Toast;

final class NotImplementedListener implements View.OnClickListener {
	private MainActivity activity;

	NotImplementedListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Toast toast = Toast.makeText(activity.getBaseContext(), "Not yet implemented", Toast.LENGTH_LONG);
		toast.show();
	}
	
}
