/*
 * Foreground service that holds a partial wake lock while a listener is subscribed to location
 * events in the track store. onCreate builds the lock; each start command posts the ongoing
 * notification, acquires the lock with a timeout and subscribes. The listener renews the lock once
 * more than intervalMillis has passed, and onDestroy flushes the current track when logging,
 * releases the lock and unsubscribes.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.TrackLogger;

import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.Track;

public class GpsService extends Service{
	private final IBinder binder=new LocalBinder();
	private TrackLogger trackLogger;
	private WakeLock wakeLock;
	/**
	 * 15 * 60 * 1000 = 900,000 ms, so the lock is renewed at most once per 15 minutes of events.
	 */
	private static long intervalMillis = 15 * 60 * 1000;
	private long lastUpdateTime;
	private final Object wakeLockLock = new Object();
	@Override
	public void onCreate() {
		trackLogger=(TrackLogger)TrackLogger.getServicio();
		acquireWakeLock(323);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(333, buildNotification());
		startTracking();
		// START_STICKY asks the system to recreate the service after killing it.
		return Service.START_STICKY;
	}

	/**
	 * Returns the local binder.
	 */	
	public IBinder onBind(Intent intent){
		return binder;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		Track t=trackLogger.getTrack();
		if (Aplicacion.instance.settings.logging)
			t.flushAsync((Handler) null);
		stopTracking();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	class LocalBinder extends Binder{
		private LocalBinder() {}
	}
	
	
	
	
		private void acquireWakeLock(int aditional) {
			// keep the cpu from falling asleep
			PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
			if (powerManager != null) {
				// The tag is "LocationManagerService" when Build.MANUFACTURER matches one specific
				// name ignoring case, otherwise "wakeLockCPU" plus the argument, e.g.
				// "wakeLockCPU323".
				this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
						"huawei".equalsIgnoreCase(Build.MANUFACTURER)?"LocationManagerService":("wakeLockCPU"+aditional));
				// Without reference counting a single release() frees the lock however many times
				// it was acquired.
				wakeLock.setReferenceCounted(false);
			}
		}
		
		
		private final LocationEventListener locationListener = new LocationEventListener() {
			@Override
			public void onLocationEvent(LocationEvent event) {
				long currentTime = System.currentTimeMillis();
				// lastUpdateTime starts at 0, so the first event always renews. stopTracking
				// releases the old lock before the field is replaced by a new one tagged with
				// currentTime % 100 (0 to 99), which startTracking then acquires before
				// resubscribing.
				if ((currentTime - lastUpdateTime) > intervalMillis) {
					stopTracking();
					acquireWakeLock((int)(currentTime%100));
					startTracking();
					lastUpdateTime = currentTime;
				}
			}
		};
		

		private void startTracking() {
			synchronized (wakeLockLock) {
				if (wakeLock != null && !wakeLock.isHeld()) {
					// The timeout is intervalMillis * 4 = 3,600,000 ms, one hour, after which the
					// lock frees itself if no renewal has happened.
					wakeLock.acquire(intervalMillis * 4);
				}
			}
			Aplicacion.instance.getTrackStore().subscribe(LocationEvent.TYPE, locationListener );
		
		}

		private void stopTracking() {
			synchronized (wakeLockLock) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			Aplicacion.instance.getTrackStore().unsubscribe(LocationEvent.TYPE, locationListener);
		}

		public Notification buildNotification(){
			Notification.Builder b= new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_icon);
			if (Aplicacion.instance.settings.logging){
				b.setContentTitle(getText(R.string.msg_logging));
				b.setTicker(getText(R.string.msg_logging));
			}else{
				b.setContentTitle(getText(R.string.msg_tracking));
				b.setTicker(getText(R.string.msg_tracking));
			}
			b.setContentText(getText(R.string.msg_tracking2));
			b.setOngoing(true);
			b.setOnlyAlertOnce(true);
			b.setPriority(2);
			b.setVisibility(1);
			// From API 26 a notification must name a channel.
			if (Build.VERSION.SDK_INT >= 26) b.setChannelId(channel(this));
			Notification not=b.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,ActivityMap2.class), PendingIntent.FLAG_IMMUTABLE)).build();
			return not;
		}

		/**
		 * The notification channel of the app's GPS and logging notifications (SDK 26 and later).
		 */
		static String channel(Context context) {
			// Creating a channel with an id that already exists adds no second channel, so this
			// can run for every notification built.
			NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("gps", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			return "gps";
		}

	
}
