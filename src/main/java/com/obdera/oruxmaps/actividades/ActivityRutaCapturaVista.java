/*
 * Shows one route on a map fragment in portrait orientation. onCreate calls finish() at once while
 * the application is still starting; otherwise it adds a RouteCaptureFragment, reads the
 * volume-zoom settings and calls loadRuta. loadRuta loads the track on a StoppableThread while a
 * cancelable progress dialog is shown. The track comes either from the database by id or from a
 * file path; on the UI thread it is stored in ruta, exposed through getRuta, and the fragment is
 * refreshed. Cancelling the dialog stops the thread and closes the activity, and when zoom is
 * enabled the volume keys zoom the map.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.RutaTracker;

import unnamed.AlertPlayer;
import unnamed.MediaAttachment;
import unnamed.Prefs;
import unnamed.RouteCaptureFragment;
import unnamed.TrackDatabase;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.ViewCleaner;

/**
 * Actividad con un mapa para ver una ruta.
 */
public class ActivityRutaCapturaVista extends SherlockFragmentActivity {
	
	private Aplicacion app;
	/**
	 * Null until the loader thread delivers a track; it is set only on the UI thread.
	 */
	private Track ruta;
	/**
	 * Storage location parsed from the "aw" extra; it is passed to Track.loadTrack and stamped on
	 * the loaded track.
	 */
	private TrackDatabase.DbLocation mapType;
	private Dialog progressDialog;

	private RouteCaptureFragment mapFragment;
	/**
	 * Zoom step handed to the fragment on each volume key press; read from "app_zoom_vol", default
	 * 2.
	 */
	private int zoomLevel;
	private boolean zoomVolEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(Aplicacion.themeResId);
		super.onCreate(null);
		app = Aplicacion.instance;
		Aplicacion.AppState aplicacionEstado = app.getState();
		if (aplicacionEstado == Aplicacion.AppState.INICIANDO) {
			finish();
		} else {
			app.applyLocale();
			
			//Action bar: click en icono para volver atras 
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			mapFragment = new RouteCaptureFragment();
			getSupportFragmentManager().beginTransaction().add(
					android.R.id.content, mapFragment).commit();
			
			//recoger ruta
			Intent intent = getIntent();
			// A path takes precedence over the id. With neither (id -1 and path null) the loader
			// yields no track, and the activity closes with an error toast.
			long rutaId = intent.getLongExtra("rutaId", -1);
			String rutaPath = intent.getStringExtra("rutaPath");
			mapType = TrackDatabase.DbLocation.valueOf(intent.getStringExtra("aw"));
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			loadPreferences();
			loadRuta(rutaId, rutaPath);
			
		}
	}
	
	public Track getRuta() {
		return ruta;
	}
	
	/**
	 * Cargar una ruta con un hilo
	 */
	private void loadRuta (final long rutaId, final String rutaPath) {

		final StoppableThread tarea = new StoppableThread() {

			@Override
			public void run() {
				Track tt = null;
				
				if (rutaPath == null) {
					if (rutaId != -1)
						tt = Track.loadTrack(rutaId, false, true, true, false, mapType);
				
				} else {
					// The file format comes from the path's last three characters, e.g.
					// /x/ruta.gpx gives gpx.
					tt = RutaTracker.loadRoute(rutaPath, null, rutaPath.substring(rutaPath.length()-3, rutaPath.length()), false);
				}
				final Track tt2 = tt;
				
				// Nothing is posted if the activity is finishing or the dialog was cancelled,
				// since cancelling calls requestStop and finish; the load itself still runs to the
				// end.
				if (!isFinishing() && !this.stopped) {
					runOnUiThread(new Runnable() {public void run() {
						// hay datos
						hideProgressDialog(progressDialog);
						progressDialog = null;

						// isFinishing is checked again because the activity may have started
						// finishing between the post and this run.
						if (tt2 != null && !isFinishing()) {
							tt2.storage = mapType;
							ruta = tt2;
							mapFragment.refresh();
						} else {
							// no hay datos
							Aplicacion.instance.showToast(R.string.msg_ruta_ko,Toast.LENGTH_SHORT);
							finish();
						}
						
					}});	
				}
			}
		};
			
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				tarea.requestStop();
				finish();
			}
		};

		// The dialog is shown before the thread starts, so progressDialog is already set by the
		// time the loader's callback clears it.
		showProgressDialog(getString(R.string.proceso_largo), null, cl);
		tarea.start();
		
	}
	/**
	 * Ocultar el dialogo de progreso
	 */
	protected void hideProgressDialog(final Dialog dialog) {
		// Dismissal is posted to the UI thread and wrapped in a try, so this can be called from
		// any thread and copes with a dialog whose window is already gone.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (dialog != null) {
						if (dialog.isShowing())
							dialog.dismiss();
					}
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}
	/**
	 * Mostrar un dialogo de progreso
	 */
	protected void showProgressDialog(String msg, String tittle, DialogInterface.OnCancelListener cancelable) {
		ProgressDialog pd = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		pd.setMessage(msg);
		pd.setTitle(tittle);
		pd.setIndeterminate(true);
		if (cancelable == null) 
			pd.setCancelable(false);
		else 
			pd.setCancelable(true);
		pd.setOnCancelListener(cancelable);
		progressDialog = pd;
		pd.show();
	}
	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Gestion de menu
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean retorno;

		int itemID = item.getItemId();
		
		// The short vibration happens for every menu item, before the switch.
		if (app.settings.vibrateOnTouch)
			AlertPlayer.vibrateShort();
		
        switch (itemID){
        case android.R.id.home: // click en icono
			finish();
			return true;
        default:
        	retorno = super.onOptionsItemSelected(item);;
        }
		return retorno;
	}
	/**
	 * Fin de sesion Flurry
	 */
	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}	
	
	/**
	 * Matar y limpiar
	 */
	@Override
    protected void onDestroy() {
    	// A dialog still showing when the activity is destroyed, for example during loading, is
    	// dismissed first.
    	if (progressDialog != null) {
    		hideProgressDialog(progressDialog);
    		progressDialog = null;
    	}
    	MediaAttachment.clearTempImages();	
    	ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }
    
    /**
	 * Zoom con botones de volumen
	 */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// When volume zoom is on, key-up for the volume keys is consumed to match onKeyDown, so
    	// neither half of the press reaches the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && zoomVolEnabled ) {
			return true;
		} else
    		return super.onKeyUp(keyCode, event);
	}  
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
    	if (zoomVolEnabled) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
					// The fragment receives the key code and the configured zoomLevel step.
					mapFragment.onZoomKey(keyCode, zoomLevel);
					processed = true;
			}
		}

		return  processed ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Cargar preferencias
	 */
	private void loadPreferences() {
		SharedPreferences settings = Prefs.getPreferences();
		// The level is stored as a string preference and parsed to an int, with "2" as the
		// default; volume zoom is on unless "app_zoom_vol_en" is false.
		zoomLevel = Integer.parseInt(settings.getString("app_zoom_vol", "2"));
		zoomVolEnabled  = settings.getBoolean("app_zoom_vol_en", true);
    }

}
