package com.cybetro.lj;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that tells whether destroy() has run, so no load reaches a destroyed view.
 */
public class PSWebView extends WebView {
	private boolean destroyed = false;

	public PSWebView(Context context) {
		super(context);
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void destroy() {
		destroyed = true;
		super.destroy();
	}
}
