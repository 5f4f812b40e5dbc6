// Stand-in for the ad SDK's banner view: a plain empty View that serves no ad and takes no room.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private b listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad is shown, so the view is as wide as offered and zero high. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	public void a(b listener) {
		this.listener = listener;
	}

	/** Requests an ad: there is none to serve, so the listener hears NO_FILL. */
	public void a(e request) {
		if (listener != null) {
			listener.a(c.NO_FILL);
		}
	}
}
