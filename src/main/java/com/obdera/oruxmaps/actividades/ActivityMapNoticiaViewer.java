/*
 * Adds a fresh NewsFragment each time it is created, once the application is ready, with the
 * volume keys set to media audio and Flurry session tracking tied to resume and pause.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.Aplicacion.AppState;

import unnamed.AlertPlayer;
import unnamed.NewsFragment;
import unnamed.ViewCleaner;

/**
 * Full-screen host for NewsFragment, with the action bar's home button used to go back.
 */
public class ActivityMapNoticiaViewer extends SherlockFragmentActivity  {
	private Aplicacion app = Aplicacion.instance;
	
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	setTheme(Aplicacion.themeResId);
		// Passing null instead of the saved state keeps the fragment manager from restoring an
		// earlier fragment, so only the one added below is shown.
		super.onCreate(null);
		// Closes immediately while the application is still starting.
		if (app.getState()==AppState.INICIANDO){
			this.finish();
			return;
		} else app.applyLocale();
		getWindow().setBackgroundDrawable(null);
		// The volume keys adjust the media stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);     
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		NewsFragment mainFragment = new NewsFragment();
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
	 }	

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		// Handle item selection
    	int id = item.getItemId();
    	boolean r=true;
    	// Any menu selection first vibrates when that setting is on; only home is handled here,
    	// and other items return false for default handling.
    	if (Aplicacion.instance.settings.vibrateOnTouch) AlertPlayer.vibrateShort(); 
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			r = false;
		}
		return r;
    }
	
    @Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
    }
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}	

	@Override
	protected void onResume() {
		// The same Flurry session pairing as in ActivityMapDownloader: the session starts on
		// resume and ends on pause.
		super.onResume();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);		
	}
	
}
