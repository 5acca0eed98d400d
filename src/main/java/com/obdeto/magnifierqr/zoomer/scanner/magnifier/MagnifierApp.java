/*
 * Application subclass whose onCreate calls n.a with this and a lambda that does nothing;
 * registerActivity, called from MagnifierActivity.onCreate, keeps no reference.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.app.Application;

import com.google.android.gms.ads.n;

public class MagnifierApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the Mobile Ads SDK.
		n.a(this, initializationStatus -> {
		});
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	public void registerActivity( MagnifierActivity activity ) {
	}
}
