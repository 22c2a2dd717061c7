/*
 * Handles widget actions on the IntentService worker thread. Each action is held until the
 * application leaves its starting state, then posted to the application's handler, where
 * dispatchAction checks LicenseDialogs.isValid, runs the matching recording, alarm or waypoint
 * step, and finally shows or cancels the logging notification to match the logging setting.
 * Logging starts either on a fresh track or by resuming the current one, after a GPS check through
 * TrackLogger.
 */
package com.obdera.oruxmaps.actividades;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

import java.util.Date;

import unnamed.LicenseDialogs;
import unnamed.RouteTrack;
import unnamed.ServiceManager;
import unnamed.Track;
import unnamed.Waypoint;

public class TaskIntentService extends IntentService{
	public TaskIntentService(String name) {
		super(name);

	}
	public TaskIntentService() {
		super("TaskIntentService");

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with no action are ignored.
		if (intent != null) {

			final String action = intent.getAction();
			
			if (action!=null)
				runWhenReady(action);
			
			
		 }
	}
	
	private void runWhenReady(final String action) {
		// Polls every 100 ms, blocking this worker thread and any queued intents until the state
		// leaves INICIANDO.
		while (Aplicacion.instance.getState() == Aplicacion.AppState.INICIANDO) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {}
		}
		// The action runs on the application's handler, not this worker thread; onHandleIntent
		// returns right after posting without waiting for it.
		Aplicacion.instance.postOnHandler(new Runnable() {
			public void run() {
				if (action!=null)
					dispatchAction(action);
			}
		});
	}
	
	private void dispatchAction(String action){
		Aplicacion app=Aplicacion.instance;
		RutaTracker rTracker;
		// When the check fails only ActivityAviso is opened: no action runs and the notification
		// is left as it is. NEW_TASK is required to start an activity from a service context.
		if (!LicenseDialogs.isValid(11))
		{
			Intent i = new Intent(app, ActivityAviso.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			TrackLogger trLogger=(TrackLogger)TrackLogger.getServicio();
			// Stop ends logging when it is on and then always starts a new track, even when
			// logging was off.
			if (Widget.stopRecordAction.equals(action)) {
				// stop current route
				if (app.settings.logging)
					stopTrackLogging();

				// start a new track
				trLogger.startNewTrack();

			}
			else if (Widget.pauseRecordAction.equals(action)) {
				if (app.settings.logging)
					stopTrackLogging();
			}
			//===========  AVISOS ================
			else if (Widget.avisosAction.equals(action)) {
				rTracker = (RutaTracker) RutaTracker.getServicio();
				if (app.settings.wptAlarmEnabled)
					rTracker.enableWptAlarm();
				else
					rTracker.disableWptAlarm();
				if (app.settings.routeAlarmEnabled)
					rTracker.enableRouteAlarm();
				else
					rTracker.disableRouteAlarm();
			}
			else if (Widget.startRecordAction.equals(action)) {
				// A track that already has data is resumed with mode 2; an empty one gets a fresh
				// track with mode 0.
				if (trLogger.hasTrackData()) startLogging(2);
				else startLogging(0);
			}
			//===========  NUEVO PUNTO ================
			else if (Widget.newWaypointAction.equals(action)) { // Add waypoint
				addWaypoint();
			}
			// ===========  LOG NOTIFICATION ================
			if (app.settings.logging)
		    {
				// Reached after every action, including unknown ones, so notification 1 is posted
				// here while logging is on and cancelled otherwise.
				int icon = R.drawable.ic_stat_icon;
    			CharSequence ticker = app.getText(R.string.msg_logging);
    			CharSequence contentTitle = app.getText(R.string.msg_logging);
    			long when = System.currentTimeMillis();
    			
    			Intent i = new Intent(app,ActivityMap2.class);
    			PendingIntent contentIntent = PendingIntent.getActivity(app, 0, i, PendingIntent.FLAG_IMMUTABLE);
    			Notification.Builder nb = new Notification.Builder(app).setSmallIcon(icon).setTicker(ticker).setWhen(when)
    					.setContentTitle(getString(R.string.app_name)).setContentText(contentTitle).setContentIntent(contentIntent);
    			if (android.os.Build.VERSION.SDK_INT >= 26) nb.setChannelId(GpsService.channel(app));
    			Notification notification = nb.build();
    			NotificationManager mNotificationManager =
    				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    			mNotificationManager.notify(1, notification);
		    } else
	    	{
	            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(1);
	    	}
		}
		
	}

	private void addWaypoint() {
		TrackLogger trLogger=(TrackLogger)TrackLogger.getServicio();

		// Null before any fix has been received, in which case the user only sees the error toast.
		Location l = trLogger.getLastLocation();

		if (l == null) {
			Aplicacion.instance.showToast(R.string.error_creado_wpt, Toast.LENGTH_LONG);         	
		}
		else {
			int altitudemodecode = 0;


			double altitude = (double) l.getAltitude();
			// Longitude is passed before latitude here and altitude is narrowed to float; the
			// waypoint is saved before it is added to the logger's current track.
			Waypoint wpt = new Waypoint(trLogger.getTrack(), 0, 0, l.getLongitude(), l
					.getLatitude(), (float) altitude, new Date(), 
					altitudemodecode, null, "");
			wpt.save();
			trLogger.addPoint(wpt, false);
			Aplicacion.instance.showToast( R.string.creado_wpt, Toast.LENGTH_LONG);         	
		}
	}
	private boolean startLogging(int rm){
		Aplicacion app = Aplicacion.instance;
		boolean r=false;
		// The GPS check is skipped when tracking is already on; otherwise logging starts only if
		// ensureGpsEnabled, trying the external GPS when that setting is on, returns true.
		if (app.settings.tracking || ensureGpsEnabled(app.settings.externalGps)){
			r=true;
			TrackLogger trLogger=(TrackLogger)TrackLogger.getServicio();
			
			if (rm==0) {
				trLogger.startNewTrack();
				Track t=trLogger.getTrack();
				// Si se está grabando una sesión heart, asociar a la ruta
				// Establecer nueva sesion heart
				if (app.settings.heartLoggerRunning){
					HeartLogger hl=(HeartLogger) HeartLogger.getServicio();
					hl.resetTrackData();
					t.setSession(hl.getTrackData());					

				}	
				// If the new track cannot be persisted, logging is stopped and false returned
				// before the GPS logger is started.
				if (!t.persist()){
					Aplicacion.instance.showToast(R.string.error_no_log_create, Toast.LENGTH_SHORT);
					this.stopTrackLogging();
					return false;
				}else{
					FlurryAgent.logEvent("ev_grabar_ruta");
				}
			}else{
				// si se está grabando hr, se añade a la ruta
				if (app.settings.heartLoggerRunning){
					Track t=trLogger.getTrack();
					RouteTrack routeTrack=t.getSession();
					HeartLogger hl=(HeartLogger) HeartLogger.getServicio();
					// A resumed track with no heart session gets a fresh one attached; otherwise
					// the heart logger continues the track's existing session.
					if (routeTrack==null){
						hl.resetTrackData();
						t.setSession(hl.getTrackData());
					}else{
						hl.setTrackData(routeTrack);
					}

				}	
			}

			// start the gps receiver service
			trLogger.startLogging(false,rm);
		}
		return r;
	}

	

	private boolean ensureGpsEnabled(boolean forceNotification) {
		TrackLogger trLogger=(TrackLogger)TrackLogger.getServicio();
		// Mode 3 is used here to check the GPS (forceNotification = use the external GPS). Code 0
		// returns true, 1 shows the unavailable toast, and 2 or 3 (Bluetooth GPS not connected)
		// toast and try again with the internal GPS. Anything else returns false.
		int code=trLogger.startLogging(forceNotification,3);
		switch (code) {
		case 0:
			return true;
		case 1: //gps no disponible
			Aplicacion.instance.showToast(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
			break;
		case 2:
		case 3:
			Aplicacion.instance.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
			return ensureGpsEnabled(false);
		}
		return false;
	}

	private void stopTrackLogging() {
		Aplicacion app = Aplicacion.instance;
		TrackLogger trLogger = (TrackLogger)TrackLogger.getServicio();
		// Multitracking is stopped first, only when active, before the GPS logger itself.
		if (app.settings.multitrackActive)
			app.getSyncManager().stopService(ServiceManager.ServiceType.MULTITRACKING);
		//stop the gps receiver service
		trLogger.stopLogging(0, null);
	}


	

}
