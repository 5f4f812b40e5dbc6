package it.miverix.titaniumrestore;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the store page of Titanium Backup, as the menu's "get" item does.
 */
final class OpenMarketListener implements View.OnClickListener {
	private MainActivity activity;

	OpenMarketListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.keramidas.TitaniumBackup")).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
	}

}
