/*
 * Shows up to two charts for a single track. Each onResume reads the intent extras and calls
 * loadTrack. loadTrack gets the track on a StoppableThread and posts the result to the UI thread,
 * which stores it in track. buildStatsViews then lays out the charts inside the main_stats
 * container. After the first success, track is reused, so later resumes skip the lookup but still
 * show the dialog and rebuild the charts.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

public class GraphStatsFragment extends SherlockFragment {
	protected SherlockFragmentActivity activity;
	
	private Track track;
	
	private Dialog progressDialog;
	private View rootView;
	
	private Aplicacion app = Aplicacion.instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		// The activity is cast and kept here; dismissDialog, showProgressDialog and the loader
		// thread all use it.
		activity =(SherlockFragmentActivity) getActivity();
		
		app.applyLocale();
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		 rootView = inflater.inflate(R.layout.main_stats,container,false);
		 ImageView mimg=(ImageView) rootView.findViewById(R.id.im_logo_club);
			IconHelper.setCurrentIcon(mimg);
		return rootView;
		
	}	
	
	/**
	 * The container's width and height are read before its children are removed. The first chart
	 * is always attempted. The second is built only when the last point's time is later than the
	 * first point's time.
	 */
	private void buildStatsViews() {
		ViewGroup main_stats = (ViewGroup) rootView.findViewById(R.id.main_stats);
		int w=main_stats.getWidth();
		int h=main_stats.getHeight();
		
		main_stats.removeAllViews();

		if (track != null){
			
			View vistaS = TrackChartFactory.buildTrackChart(activity, Color.rgb(205, 255, 32), Color.GREEN, false, track, -1, 100f, false, true, false, false, false, 0, false,false,0,0);
			if (vistaS != null) {
				
				main_stats.addView(vistaS);
			}
			
			TrackPoint primero = track.firstTrackPoint();
			TrackPoint ultimo = track.lastTrackPoint();
			View vistaElev = null;
			// A track without two timed points, or whose last time is not after its first, gets no
			// second chart.
			if (primero != null && ultimo != null && ultimo.time > primero.time){
				vistaElev = TrackChartFactory.buildTrackChart(activity, Color.rgb(0, 174, 239),Color.rgb(205, 126, 255), false, track, -1, 100f, false, false, true, true, false, 0, false,false,0,0);
				if (vistaElev != null) 
					main_stats.addView(vistaElev);
				
				
			}
		
			// The container must be a LinearLayout. Its space is split along its orientation. For
			// example, two charts in a horizontal layout 600 wide get 300 each, and a single chart
			// gets all 600.
			if ( ((LinearLayout)main_stats).getOrientation()==LinearLayout.HORIZONTAL) {
				if (vistaS!=null)
					vistaS.setLayoutParams(new LinearLayout.LayoutParams(w/(vistaElev==null?1:2), h));
				if (vistaElev!=null)
					vistaElev.setLayoutParams(new LinearLayout.LayoutParams(w/(vistaS==null?1:2), h));
			} else {
				if (vistaS!=null)
					vistaS.setLayoutParams(new LinearLayout.LayoutParams(w, h/(vistaElev==null?1:2)));
				if (vistaElev!=null)
					vistaElev.setLayoutParams(new LinearLayout.LayoutParams(w, h/(vistaS==null?1:2)));
			}
				
			
		}

		
	}	
	
	
	
	private void loadTrack(final boolean mainTrack, final boolean mainRoute, final long trackid, final String path, final TrackDatabase.DbLocation viewedRouteSource) {
		
		
		// A one-element array, so the Runnable created now can read the dialog that is stored into
		// it just before the thread starts.
		final Dialog[] dialogoCarga = new Dialog[1];
		final StoppableThread t = new StoppableThread() {
			@Override
			public void run() {
				// If path is null, the source is chosen in this order: the TrackLogger track, the
				// RutaTracker route, then the database by trackid, where -1 means none. If path is
				// set, the route comes from the hosting ActivityRutaVistaSelector.
				Track ttmp = track;
				if (ttmp == null) {
					if (path==null){
							
					
					if (mainTrack) {
						ttmp = ((TrackLogger) TrackLogger.getServicio()).getTrack();
					} else if (mainRoute) {
						ttmp = ((RutaTracker) RutaTracker.getServicio()).getRoute();
					} else if (trackid!=-1){
						ttmp = Track.loadTrack(trackid, false,true, true, false,viewedRouteSource);
					}
					} else {						
						ttmp = ((ActivityRutaVistaSelector)getActivity()).getRoute();
					}
					
				}
				// The cancel listener sets stopped through requestStop. In that case the result is
				// thrown away and nothing is posted.
				if (!stopped){
					final Track track2=ttmp;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissDialog(dialogoCarga[0]);
							// The field is cleared only if it still holds this load's dialog, so a
							// dialog from a newer load is kept.
							if (progressDialog == dialogoCarga[0])
								progressDialog = null;
							if (track2 != null) {
								track= track2;
								// comprobamos si estamos resumidos
								if  (isResumed()) {
									buildStatsViews();
								}
								
							} else {
								// error no se ha encontrado el track
								app.showToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
							}
							
							
						}
					});
					
				}
				
			}
			
		};
		
		
		OnCancelListener onCancel =new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				t.requestStop();
				
			}
		};
		showProgressDialog(getString(R.string.proceso_largo),null,onCancel);
		dialogoCarga[0] = progressDialog;
		t.start();
	}
	
	
	/**
	 * Cierra el dialogo
	 * 
	 */
	protected void dismissDialog(final Dialog d) {
		// Always runs on the UI thread. A null dialog, or one not showing, is skipped, and errors
		// from dismiss are logged.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (d != null && d.isShowing()) {
						d.dismiss();
					}
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}

	/***
	 * Muestra dialogo de progreso
	 * 
	 * @param message
	 * @param title
	 * @param onCancel
	 */
	protected void showProgressDialog(String message, String title, OnCancelListener onCancel) {

		// preparamos dialogo
		
		ProgressDialog pd = new ProgressDialog(activity) {
			
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		pd.setMessage(message);
		pd.setTitle(title);
		pd.setIndeterminate(true);
		// The dialog can be cancelled only when a cancel listener is given.
		if (onCancel == null)
			pd.setCancelable(false);
		else
			pd.setCancelable(true);
		pd.setOnCancelListener(onCancel);
		
		progressDialog = pd;
		
		pd.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		Intent i=activity.getIntent();
		boolean mainTrack=i.getBooleanExtra("mainTrack", false);
		boolean mainRoute=i.getBooleanExtra("mainRoute", false);
		long trackid=i.getLongExtra("rutaId", -1);
		
		// The "aw" extra must hold the exact name of a DbLocation constant; any other value makes
		// valueOf throw.
		TrackDatabase.DbLocation viewedRouteSource = TrackDatabase.DbLocation.valueOf(i.getStringExtra("aw"));
		
		loadTrack(mainTrack, mainRoute,trackid,i.getStringExtra("rutaPath"),viewedRouteSource);
	}

	@Override
	public void onDestroy() {
		
		track = null;

		ViewCleaner.clean(rootView);
		super.onDestroy();
	}

	
}
