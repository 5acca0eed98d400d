package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obdeto.magnifierqr.zoomer.scanner.R;

public class PreferenceActivi extends PreferenceActivity {
	class GalleryClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick( Preference preference ) {
			openGallery();
			return true;
		}
	}
	class PrivacyClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference ) {
			openPrivacyPolicy();
			return true;
		}
	}
	void openUrl( String url ) {
		if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
			url = "http://" + url;
		Intent openBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		startActivity( openBrowser );
	}
	void openGallery() {
		try {
			Intent intent = new Intent();
			intent.setAction( Intent.ACTION_VIEW );
			intent.setType( "image/*" );
			startActivity( intent );
		} catch( Exception e ) {
		}
	}
	void openPrivacyPolicy(){
			openUrl("https://policy.example/privacy-policy.html");
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Must run after addPreferencesFromResource, since findPreference only finds preferences that
	 * have already been added.
	 */
	void setupGalleryPreference() {
		Preference galleryPreference = this.findPreference( "key_open_gallery" );
		galleryPreference.setOnPreferenceClickListener( new GalleryClickListener() );
	}
	void setupPrivacyPreference() {
		Preference privacyPreference = this.findPreference( "key_view_privacy_policy" );
		privacyPreference.setOnPreferenceClickListener( new PrivacyClickListener() );
	}
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.mag_preference );
		setupGalleryPreference();
		setupPrivacyPreference();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
