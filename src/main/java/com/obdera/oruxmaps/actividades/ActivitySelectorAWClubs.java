/*
 * Presents a choice between two route sources, each reachable through an image and a text view,
 * and opens ActivityRutasSitiosSelector with the chosen TrackDatabase.DbLocation name in the "aw"
 * extra. The "rutas" and "ciudad" extras are copied through from the launching intent, and the
 * "hayAW" and "hayGR" extras hide their rows. The selector is started with request code 1. When it
 * returns data, this activity passes that result to its own caller and finishes, so it acts as a
 * pass-through step. Analytics sessions open in onResume and close in onPause.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.AlertPlayer;
import unnamed.IconHelper;
import unnamed.TrackDatabase;
import unnamed.ViewCleaner;

public class ActivitySelectorAWClubs extends SherlockActivity {

    private Aplicacion app = Aplicacion.instance;
    private Animation animation;
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(Aplicacion.themeResId);	
        // Passes null instead of the saved bundle, so the framework restores no saved view state
        // and the screen is rebuilt from the layout each time.
        super.onCreate(null);
        app.applyLocale(); 
        
        // Loaded once and shared by every click handled in clickListener, which starts it on the
        // tapped view.
        animation = AnimationUtils.loadAnimation(this, R.anim.boton_anim);
        getWindow().setBackgroundDrawable(null); 
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main_selector_aw_clubs);
        IconHelper.setCurrentIcon((ImageView) findViewById(R.id.im_logo_club)); 
        getSupportActionBar().setDisplayShowTitleEnabled(false); 
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        ((ImageView) findViewById(R.id.bt_aw)).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.bt_clubs)).setOnClickListener(clickListener);
        
        ((TextView) findViewById(R.id.tv_aw)).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.tv_clubs)).setOnClickListener(clickListener);
        
        ((TextView)findViewById(R.id.Tv_visor)).setText(R.string.aw_rutas_clubs_l);
        
        // Each row stays visible unless the caller passes false, because a missing extra defaults
        // to true.
        findViewById(R.id.ll_aw).setVisibility(getIntent().getBooleanExtra("hayAW", true)?View.VISIBLE:View.GONE);        
        findViewById(R.id.ll_gr).setVisibility(getIntent().getBooleanExtra("hayGR", true)?View.VISIBLE:View.GONE);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the selector launched with code 1 that carry data are forwarded. A
        // result without data leaves this screen open so another source can be picked.
        if(requestCode == 1 && data != null) {
        	setResult(resultCode, data);
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    private OnClickListener clickListener = new OnClickListener() {
    	public void onClick(View view) {
    		view.startAnimation(animation);
    		if (app.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
    		Intent intent = null;
            String fuente = null;
    		// Only the four views given this listener reach it, and each one matches a case, so
    		// fuente always holds a DbLocation name when the intent is built.
    		switch (view.getId()) {	
    		case R.id.bt_aw:
    		case R.id.tv_aw:
    			fuente=TrackDatabase.DbLocation.RUTASAW.toString();
    			break;    			
    		case R.id.bt_clubs:
    		case R.id.tv_clubs:
    			fuente=TrackDatabase.DbLocation.RUTAS_CLUB.toString();
    			break;
    		}
    		intent = new Intent(ActivitySelectorAWClubs.this, ActivityRutasSitiosSelector.class);
    		// "rutas" and "ciudad" are relayed unchanged from this activity's own intent, while
    		// "rutas_red" is always true from this screen.
    		intent.putExtra("rutas", getIntent().getBooleanExtra("rutas", false));
        	intent.putExtra("aw",fuente);
        	intent.putExtra("rutas_red",true);
        	intent.putExtra("ciudad",getIntent().getStringExtra("ciudad"));
        	ActivitySelectorAWClubs.this.startActivityForResult(intent, 1);
    	}
    };	
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();	
    	boolean retorno = false;
    	// The vibration fires for any item, not only home. Items other than home return false, so
    	// the framework keeps handling them.
    	if (Aplicacion.instance.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
        switch(itemId) {       
        case android.R.id.home:
           finish();
           retorno = true;
           break;        
        } 
        return retorno;  
    }
    @Override
    public void onDestroy(){
    	// Runs before super.onDestroy so the content view is still reachable.
    	ViewCleaner.clean(findViewById(android.R.id.content));
    	super.onDestroy();    
    }
    
    @Override
    protected void onResume() {
            super.onResume();
            // A return within 3 * 60 * 1000 = 180000 ms continues the same session. Location
            // reporting and uncaught-exception capture are both turned off.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
            FlurryAgent.setCaptureUncaughtExceptions(false);
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            // Closes the session opened in onResume, so each visible period is counted once.
            FlurryAgent.onEndSession(this);
    }
}
