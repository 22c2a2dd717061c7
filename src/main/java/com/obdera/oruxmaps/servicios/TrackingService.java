/*
 * Shares the device's last location with a remote tracking server and shows other users' recent
 * positions as round-icon markers on the map. start2 builds the response handler and API client,
 * subscribes to location events and starts a timer; each tick sends the last fix, or only asks for
 * nearby tracks when no fix exists. Server responses reach a main-looper handler that updates or
 * creates markers keyed by user name, drops those older than 20 minutes, checks the proximity
 * alarm, posts a refresh event and reprojects markers for draw. User lists live in preferences as
 * pipe-separated parallel strings, and lifecycle state is kept in a saved bundle so the module can
 * restart itself.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMultitrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.LocationEvent;
import unnamed.RefreshEvent;
import unnamed.LocationEventListener;
import unnamed.TrackDatabase;
import unnamed.GeoUtils;
import unnamed.MapProjection;
import unnamed.UserProfileParser;
import unnamed.TrackApiClient;
import unnamed.OverlayItem;
import unnamed.MapConfig;
import unnamed.Waypoint;
import unnamed.MapMarker;
import unnamed.ServiceManager;
import unnamed.LifecycleListener;
import unnamed.BaseModule;
import unnamed.ContactLookup;
import unnamed.Prefs;
import unnamed.AlertPlayer;

public class TrackingService extends unnamed.BaseModule implements OverlayItem {

	/**
	 * Lazily created single instance handed out by getServicio; the constructor is private, so
	 * this is the only way to obtain one.
	 */
	private static TrackingService instance;

	/**
	 * Scratch list reused by the handler to collect expired keys, so they are removed only after
	 * iterating markers; removing inside the entrySet loop would throw
	 * ConcurrentModificationException.
	 */
	private ArrayList<String> staleKeys = new ArrayList<String>();
	
	// Timer
	private Timer timer;
	/**
	 * Timer delay and period in milliseconds, copied from settings in onStop; it must be positive
	 * before startTimer runs, because Timer.schedule rejects a non-positive period.
	 */
	private long refreshPeriod;

	// Location API
	private TrackApiClient locationSender;

	/**
	 * Shared clip path: a circle of radius markerRadius*density centred at (r, r), matching the 2r
	 * square icons; with density 2 the radius is 41.5 and icons are (int)83 = 83 px squares.
	 */
	private static Path circlePath = new Path();
	private static float markerRadius = 20.75f;
	/**
	 * Markers currently shown, keyed by user name; the handler, updateScreenPoints, filterPoints,
	 * draw and checkAlarm all read this map.
	 */
	private HashMap<String, Waypoint> markers = new HashMap<String, Waypoint>();
	
	public static BaseModule getServicio() {
		if (instance == null) {
			instance = new TrackingService();
		}
		return instance;
	}
	
	/**
	 * True only when both user and password are non-null and non-empty; any missing credential
	 * gives false.
	 */
	public static boolean isConfigured() {
		return Aplicacion.instance.multitrackSettings.user == null
				|| Aplicacion.instance.multitrackSettings.user.length() == 0
				|| Aplicacion.instance.multitrackSettings.password == null
				|| Aplicacion.instance.multitrackSettings.password.length() == 0 ? false
				: true;
	}

	static {
		// clipping path for the round contact icons
		circlePath.addCircle(markerRadius*Aplicacion.instance.settings.density, markerRadius*Aplicacion.instance.settings.density,
							 markerRadius*Aplicacion.instance.settings.density, Path.Direction.CW);
	}

	private UserProfileParser responseParser;
	
	private TrackingService() {
		try {
			// If the parser cannot be built, the exception is swallowed and responseParser stays
			// null; later parse calls then throw, and the handler treats that as an error
			// response.
			responseParser = new UserProfileParser();
		} catch (Exception e) {
		}
		// get last known bestLoc for fast start
		LocationManager lm = (LocationManager) app.getSystemService(app.LOCATION_SERVICE);
		// get last known bestLoc network - fast locate
		Location lastNetLoc = null;
		try {
			// The network provider is tried first, then GPS; getLastKnownLocation may throw
			// without location permission, which the catch ignores, leaving lastLocation with time
			// 0.
			lastNetLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// otherwise, get last known bestLoc gps - slow locate
			if (lastNetLoc == null)
				lastNetLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastNetLoc != null)
				lastLocation.set(lastNetLoc);
		} catch (Exception e1) {
		}
		
		baseIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.aw_multi_base);
		// Offsets place the base icon with its bottom edge on the marker point and centred
		// horizontally: a 60x80 icon gives offsetX -60, offsetY -80 and centerX -30.
		baseOffsetX = -baseIcon.getWidth();
		baseOffsetY = -baseIcon.getHeight();
		baseCenterX = baseOffsetX/2;
		// Inset of the photo inside the base icon; with density 2 this is (int)12.5 = 12 px.
		borderOffset = (int)(6.25f * app.settings.density);
	}
	
	private Handler handler;
	
	private void initHandler() {
		if (handler == null) {
			// Bound to the main looper, so marker updates run on the UI thread even though
			// requests are issued from the timer thread.
			handler = new Handler(Aplicacion.instance.mainLooper) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Responses arriving after the module returned to CREATED are dropped.
					if (state == LifecycleListener.LifecycleState.CREATED)
						return;
					Bundle b = msg.getData();
					
					String responseText = b.getString("RESPONSE");
					
					UserProfileParser.UserProfileResult response = null;
					boolean hasError = false;
					try { 
						response = responseParser.parse(responseText);
					}catch (Exception e) {
						hasError = true;
					}
					
					// Only a parsed response whose error code is zero or negative is applied; a
					// failure leaves markers as they were.
					if (hasError == false && response != null && response.error <= 0) {
						ArrayList<MapMarker> users = (ArrayList<MapMarker>) response.groups;
			            Waypoint p;
			            long now = System.currentTimeMillis();
			            if (users != null) {
				            // 20*60000 = 1,200,000 ms, so a position reported 25 minutes ago is
				            // skipped and never creates or moves a marker.
				            for (MapMarker u : users) {
				            	// positions older than 20 minutes are ignored
				            	if ((now - u.timestamp) > 20*60000)
				            		continue;
				            	
				            	// An existing marker keeps its bitmap and type; only its position
				            	// and date are refreshed.
				            	p = markers.get(u.name);
				            	if (p != null) {
				            		// if this user is already added
				            		// then only update its entries
				            		p.latitude = u.latitude;
				            		p.longitude = u.longitude;
				            		p.altitude = (float)u.altitude;
				            		p.date = new Date(u.timestamp);
				            	} else {
				            		// only if this user isn't in the map
				            		// we must add it new.
				            		p = new Waypoint(null, 0, 0, 0, 0, 0,
				            			new Date(u.timestamp), u.angle, u.description, "");
				            		// placed at the reported position, stored as in the update above
				            		p.latitude = u.latitude;
				            		p.longitude = u.longitude;
				            		p.altitude = (float)u.altitude;
				            		p.source = TrackDatabase.DbLocation.NONE;
				            		
				            		// Users first seen in a response are tagged as requested.
				            		u.type = ActivityMultitrack.ListType.DESEADOS;
				            		
				            		try {
										ContactLookup.ContactInfo contactInfo = ContactLookup.loadContactByEmail(u.name,
											Aplicacion.instance.getContentResolver());
										
										if (contactInfo != null) {
											// put node icon in place
											u.icon = contactInfo.photo;
										}
				            		} catch (Exception e) {
				            		}
				            		
				            		if (u.icon == null) {
										u.icon = BitmapFactory.decodeResource(
											Aplicacion.instance.getResources(),
											R.drawable.aw_monigote_rutagrupo2);
								
									} else {
										// scale the photo and clip it to a circle
										u.icon = Bitmap.createScaledBitmap(u.icon, (int)(2 * markerRadius * Aplicacion.instance.settings.density),
											(int) (2 * markerRadius * Aplicacion.instance.settings.density), false);
										// The scaled bitmap is square, so its height also serves
										// as its width for the circular copy.
										int w = u.icon.getHeight();
										Bitmap b2 = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
										Canvas c = new Canvas(b2);
										c.clipPath(circlePath);
										c.drawBitmap(u.icon, 0, 0, null);
										u.icon = b2;
									}
				            		
				            		if (u.icon != null)
				            			p.setBitmap(u.icon, Waypoint.Anchor.CENTRO_ABAJO);
				            		else p.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
									p.type = Waypoint.TYPES.getMultitrackType();
									
									// add to markers list
									markers.put(u.name, p);
				            	}
				            }
			            }
			            
			            // check all current markers and remove stale markers
			            for (Map.Entry<String, Waypoint> entry : markers.entrySet()) {
			            	// Markers built in onStop carry the current date, so they also expire
			            	// after 20 minutes unless a response refreshes their date.
			            	if ((now - entry.getValue().date.getTime()) > 20*60000) {
			            		// this marker is too stale, remove it
			            		staleKeys.add(entry.getKey());
			            	}
			            }
			            
			            for (String staleKey : staleKeys) {
			            	markers.remove(staleKey);
			            }
			            staleKeys.clear();
						
			            checkAlarm();

						Aplicacion.instance.getTrackStore().post(new RefreshEvent());

						// Reprojects with the track and level last passed to updateScreenPoints;
						// while no track has been received, nothing is projected.
						updateScreenPoints(track, trackIndex);
					}
				}
			};
			
			locationSender = new TrackApiClient(handler);
		}
	}
	
	private long lastCheckTime;
	private float alarmDistance;
	private String alarmSound;
	
	/**
	 * Throttled to one pass per 60 seconds; lastCheckTime starts at 0, so the first eligible call
	 * runs at once. The ringtone plays once for every marker nearer than alarmDistance, so two
	 * nearby users trigger it twice in a pass.
	 */
	private void checkAlarm() {
		// check alarm if
        long currentTime = System.currentTimeMillis();
        
        if (
            	// if this module is attached,
	        	state != LifecycleListener.LifecycleState.CREATED
	        	// and alarm was set,
	        	&& alarmDistance > 0
	        	// and there are markers,
	        	&& markers.size() > 0
	        	// and time passed is greater than 60 seconds,
	        	&& (currentTime - lastCheckTime) > 60000) {
	        		        	
        	// check alarm
        	lastCheckTime = currentTime;
        	// With no fix yet, lastLocation holds 0,0 and distances are measured from there.
        	double lastLat = lastLocation.getLatitude();
        	double lastLon = lastLocation.getLongitude();
        	
        	for (Waypoint point : markers.values()) {
        		if (GeoUtils.distance(lastLat, lastLon, point.latitude, point.longitude) < alarmDistance) {
        			AlertPlayer.playRingtone(alarmSound);
        		}
        	}
		}
	}

	/**
	 * Cancels any earlier timer first so only one periodic task runs; a cancelled Timer cannot be
	 * rescheduled, hence a new instance each time.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		
		TimerTask periodicSendTask = new TimerTask() {			
			@Override
			public void run() {
				// if multitracking service is not attached
				if (locationSender == null || TrackingService.this.state == LifecycleListener.LifecycleState.CREATED) {
					stopTimer();
					return;
				}
				
				final Location loc;
				// lastLocation is copied under its lock because the listener writes it on another
				// thread.
				synchronized (lastLocation) {
					loc = new Location(lastLocation);
				}
				// check last location first
				// if so, send updated coordinates
				if (loc.getTime() > 0) {			
					// send request
					locationSender.requestLocation(
						userName, userPassword, 
						users,
						loc.getLatitude(), 
						loc.getLongitude(), 
						loc.getAltitude(), 
						loc.getTime(), 
						
						app.settings.multitrackPublic, 
						(app.settings.multitrackPublicRequest) ? 100000 : 0,
						
						language);
				} else {
					// no last location, then just ask
					// to get other nodes locations
					locationSender.requestNearbyTracks(
						userName, userPassword, 
						users,
						app.settings.multitrackPublic, 
						(app.settings.multitrackPublicRequest) ? 100000 : 0,
						
						language);
				}
			}
		};
		
		// send a request to the server now
		if (locationSender != null) {
			// An immediate request fills markers right away; the first timed run only comes after
			// refreshPeriod.
			locationSender.requestNearbyTracks(
				userName, userPassword, 
				users,
				app.settings.multitrackPublic, 
				(app.settings.multitrackPublicRequest) ? 100000 : 0,
				
				language);
		}
		
		timer.schedule(periodicSendTask, refreshPeriod, refreshPeriod);
	}
	
	private void stopTimer() {
		if (timer != null) {
			// cancel followed by purge discards queued tasks; the field is not cleared, and
			// cancelling an already cancelled Timer has no effect.
			timer.cancel();
			timer.purge();
		}
	}
	
	// last known location
	private Location lastLocation = new Location("");
	private final LocationEventListener lst = new LocationEventListener() {

		@Override
		public void onLocationEvent(LocationEvent e) {
			// save location values to be retrieved
			
			synchronized (lastLocation) {
				// Stored under the lock shared with the timer task, then the throttled alarm check
				// runs.
				lastLocation.set(e.location);
			}
			checkAlarm();
		}
	};
	

	// Requested nodes
	private ArrayList<MapMarker> users;
	
	/**
	 * Reads four parallel pipe-separated preferences, suffixed _des for requested users and _com
	 * for shared ones. For users "a@x|b@y", nicks "A|B", enabled "1|0" and tipos "3|5" it returns
	 * two entries: A visible with angle 3 and B hidden with angle 5.
	 */
	public static ArrayList<MapMarker> loadUsers(boolean requested) {	
		SharedPreferences prefs = Prefs.getPreferences();
		
		String usersPref = prefs.getString(requested ? "multitrack_users_des" : "multitrack_users_com", "");
		String usernamesPref = prefs.getString(requested ? "multitrack_nicks_des" : "multitrack_nicks_com", "");
		String visiblesPref = prefs.getString(requested ? "multitrack_enabled_des" : "multitrack_enabled_com", "");
		String iconTypesPref = prefs.getString(requested ? "multitrack_tipos_des" : "multitrack_tipos_com", "");

		String users[] = usersPref.split("\\|");
		ArrayList<MapMarker> arr;
		// "".split gives a one-element array holding "", so the length check on the raw string is
		// what produces the empty list.
		if (usersPref.length() == 0 || users == null || users.length <= 0) {
			arr = new ArrayList<MapMarker>(0);
    	} else {
			String usernames[] = usernamesPref.split("\\|");
			String visibles[] = visiblesPref.split("\\|");
			String iconTypes[] = iconTypesPref.split("\\|");
			
			arr = new ArrayList<MapMarker>(users.length);
			
			MapMarker u = null;
			for (int i=0; i<users.length; i++) {
				u = new MapMarker();
				// A nicks or enabled list shorter than the users list throws
				// ArrayIndexOutOfBoundsException, and a non-numeric tipos entry throws
				// NumberFormatException; either way only that user is skipped.
				try {
					u.name = users[i];
					u.description = usernames[i];
					u.visible = ("1".equals(visibles[i])) ? true : false;
					u.type = requested ? ActivityMultitrack.ListType.DESEADOS : ActivityMultitrack.ListType.COMPARTIDOS;
					
					try {
						ContactLookup.ContactInfo contactInfo = ContactLookup.loadContactByEmail(u.name,
							Aplicacion.instance.getContentResolver());
						
						if (contactInfo != null) {
							// put node icon in place
							u.icon = contactInfo.photo;
						}
            		} catch (Exception e) {
            		}
					
					if (u.icon == null) {
						u.icon = BitmapFactory.decodeResource(
							Aplicacion.instance.getResources(),
							R.drawable.aw_monigote_rutagrupo2);
			
					} else {
						// scale the photo and clip it to a circle
						u.icon = Bitmap.createScaledBitmap(u.icon, (int)(2 * markerRadius * Aplicacion.instance.settings.density),
							(int) (2 * markerRadius * Aplicacion.instance.settings.density), false);
						int w = u.icon.getHeight();
						Bitmap b2 = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(b2);
						c.clipPath(circlePath);
						c.drawBitmap(u.icon, 0, 0, null);
						u.icon = b2;
					}
					
					// The tipos list is optional per entry; when it is missing, the angle stays at
					// its default.
					if (iconTypes.length > i) {
						u.angle = Integer.parseInt(iconTypes[i]);
					}
					arr.add(u);
				} catch (Exception e) {
					// don't add corrupted users
				}
			}
		}
		
		return arr;
	}
	
	/**
	 * Builds its own clip path rather than the static one and returns a new square bitmap
	 * (int)(2r*density) wide, with the photo clipped to a circle.
	 */
	public static Bitmap toCircle(Bitmap img) {
		Path circlePath = new Path();
		circlePath.addCircle(markerRadius * Aplicacion.instance.settings.density, 
							 markerRadius * Aplicacion.instance.settings.density, 
							 markerRadius * Aplicacion.instance.settings.density, Path.Direction.CW);
		
		img = Bitmap.createScaledBitmap(img, (int) (2*markerRadius * Aplicacion.instance.settings.density),
				(int) (2*markerRadius * Aplicacion.instance.settings.density), false);
		
		int w = img.getHeight();
		Bitmap b2 = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b2);
		c.clipPath(circlePath);
		c.drawBitmap(img, 0, 0, null);
		
		return b2;
	}
	
	/**
	 * Writes the format loadUsers reads back; names and descriptions must not contain a pipe,
	 * since loading splits on it. An empty list stores empty strings, and commit writes
	 * synchronously.
	 */
	public static void saveUsers(ArrayList<MapMarker> users, boolean requested) {
		SharedPreferences.Editor prefs = Prefs.getEditor();

		StringBuilder userList = new StringBuilder();
		StringBuilder nameList = new StringBuilder();
		StringBuilder visibleList = new StringBuilder();
		StringBuilder angleList = new StringBuilder();

		for (MapMarker u : users) {
			userList.append(u.name).append("|");
			nameList.append(u.description).append("|");
			visibleList.append(u.visible ? "1|" : "0|");
			angleList.append(u.angle).append("|");
		}

		// removes the last pipe (|)
		if (userList.length() > 0) {
			// The trailing pipe is removed only for a non-empty list, where all four builders are
			// guaranteed to end in one.
			userList.deleteCharAt(userList.length() - 1);
			nameList.deleteCharAt(nameList.length() - 1);
			visibleList.deleteCharAt(visibleList.length() - 1);
			angleList.deleteCharAt(angleList.length() - 1);
		}

		prefs.putString(requested ? "multitrack_users_des" : "multitrack_users_com", 
				userList.toString());
		prefs.putString(requested ? "multitrack_nicks_des" : "multitrack_nicks_com", 
				nameList.toString());
		prefs.putString(requested ? "multitrack_enabled_des" : "multitrack_enabled_com", 
				visibleList.toString());
		prefs.putString(requested ? "multitrack_tipos_des" : "multitrack_tipos_com", 
				angleList.toString());
		prefs.commit();
	}

	@Override
	public int compareTo(OverlayItem another) {
		return comparePriority(another);
	}

	// base icon marker for each node
	private Bitmap baseIcon;
	private int baseOffsetX, baseOffsetY, baseCenterX, borderOffset;

	private MapConfig track;
	private int trackIndex;
	
	private float zoomLevel = 1;

	@Override
	public int getPrioridadPintado() {
		// Fixed draw priority; comparePriority subtracts priorities, so an item with 400 compares
		// as less than this overlay.
		return 600;	
	}

	@Override
	public void afterUpdate(MapConfig track, int trackIdx) {
	}

	@Override
	public void onRelease() {
		
	}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> list, int x, int y,
			float res) {
		// The caller's resolution is inverted before hit testing; matching markers are appended to
		// the caller's list, which is returned.
		float resolution = 1F/res;		
		
		for (Waypoint p : markers.values())
			if (p.containsPoint(x, y, resolution))
				list.add(p);
		return list;
	}

	@Override
	public void updateScreenPoints(MapConfig track, int levelIdx) {
        if (track != null) {
        	// Track and level are saved even when CREATED, so the handler can reproject later
        	// without a fresh call.
        	this.track = track;
        	this.trackIndex = levelIdx;
            if (state == LifecycleListener.LifecycleState.CREATED)
                return;

            MapProjection projection = track.levels[levelIdx].getProjection();
            // markers
            int xy[] = new int[2];
            for (Waypoint p : markers.values()) {
                // Converts each marker to integer pixel coordinates for this level; draw subtracts
                // the centre from these values.
                projection.latLonToPixelsInt(p.latitude, p.longitude, xy);
                p.pixelX = xy[0];
                p.pixelY = xy[1];
            }
        }
	}

	@Override
	public void setXYMapa(Location center, int[] points) {
	}
	
	@Override
	public void draw(Canvas c, int TYPE, float centerX, float centerY, float lx, float ly, float screenRotation) {
		if (state == LifecycleListener.LifecycleState.CREATED)
			return;
		if (!active)
			return;
		
		switch (TYPE) {
		// Only draw pass 2 renders markers; every other pass draws nothing.
		case 2:
			c.save();
			// avoid zooming
			c.scale(1/zoomLevel, 1/zoomLevel);
			for (Waypoint p : markers.values()) {
				// Markers whose latitude and longitude sum to zero are treated as not yet
				// positioned and are skipped.
				if (p.latitude + p.longitude != 0) {
					c.translate(zoomLevel * (p.pixelX - centerX), zoomLevel * (p.pixelY - centerY));
					c.rotate(screenRotation);
					// The base icon sits with its bottom centred on the point, and the photo is
					// drawn inset by borderOffset inside it; the rotation and translation are then
					// undone so each marker leaves the canvas unchanged.
					c.drawBitmap(baseIcon, baseCenterX, baseOffsetY, null);
					c.drawBitmap(p.bitmap, baseCenterX + borderOffset, baseOffsetY + borderOffset, null);
					c.rotate(-screenRotation);
					c.translate(-zoomLevel * (p.pixelX - centerX), -zoomLevel * (p.pixelY - centerY));
				}
			}
			c.restore();
		}
	}

	@Override
	public void setNivelZoom(float zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
	
	public int comparePriority(OverlayItem another) {
		return getPrioridadPintado() - another.getPrioridadPintado();
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		// Becoming visible discards the saved state; becoming hidden reads it back and, if the
		// module was active, restores the public settings and restarts it with start2 followed by
		// onStart.
		if (visible) {
			tasks.deleteFile("ESTADO_TrackingService");
		} else {
			Bundle b = tasks.loadBundle("ESTADO_TrackingService", null);
			// start again, if attached
			if (b != null && b.getBoolean("activo", false)) {
				// return old preferences
				app.settings.multitrackPublic = b.getBoolean("public");
				app.settings.multitrackPublicRequest = b.getBoolean("public_request");
				
				// start module as default
				start2();
				onStart();
			}
		}
	}

	private String userName, userPassword, language;
	
	@SuppressWarnings("unchecked")
	@Override
	public void start2(Object... args) {
		super.start2(args);
		
		// initialize location sender
		// first, since timer needs it
		initHandler();
		
		active = true;
		
		// add listener
		eventBus.subscribe(LocationEvent.TYPE, lst);
		
		// start timer
		startTimer();
		
		// Reports the service as running (1); stop reports 0.
		dispatcher.setState(ServiceManager.ServiceType.MULTITRACKING, 1);
		
		app.settings.multitrackActive = true;
		saveState();
	}

	@Override
	public void onStop() {
		// Rebuilds markers from the requested list, keeping only visible users; they stay unplaced
		// until a server response supplies positions.
		users = loadUsers(true);
		
		markers.clear();
		Waypoint p;
		for (MapMarker u : users) {
			if (u.visible) {
            	p = new Waypoint(null, 0, 0, 0, 0, 0,
            		new Date(), u.angle, u.description, "");
	            p.source = TrackDatabase.DbLocation.NONE;
	            if (u.icon != null)
					p.setBitmap(u.icon, Waypoint.Anchor.CENTRO_ABAJO);
				else p.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
				p.type = Waypoint.TYPES.getMultitrackType();
				
				markers.put(u.name, p);
			}
		}
		
		// Snapshot of period, credentials and language used by every later request until this
		// method runs again.
		refreshPeriod = app.settings.multitrackPeriod;
		
		userName = app.multitrackSettings.user;
		userPassword = app.multitrackSettings.password;
		language = Locale.getDefault().getLanguage();
		
		SharedPreferences prefs = Prefs.getPreferences();
		// The stored distance is divided by distanceFactor; a non-numeric preference makes
		// parseFloat throw out of this method.
		alarmDistance = (float) (Float.parseFloat(
				prefs.getString("multitrack_distAlarm", "0")) / app.settings.distanceFactor);
		alarmSound = prefs.getString("multitrack_alarma", null);
	}

	@Override
	public void stop() {
		super.stop();
		
		// Reverses start2: draw stops, location events and the timer end, and the saved state is
		// rewritten.
		active = false;
		eventBus.unsubscribe(LocationEvent.TYPE, lst);
		stopTimer();
		
		dispatcher.setState(ServiceManager.ServiceType.MULTITRACKING, 0);
		
		app.settings.multitrackActive = false;
		saveState();
	}
	
	@Override
	public void onStart() {
		// Hides markers, marks the module PAUSED and stops the timer unless the app is set to run
		// in the background.
		active = false;

		state = LifecycleListener.LifecycleState.PAUSED;
		saveState();
		
		if (!Aplicacion.instance.settings.runInBackground) {
			// also stop timer
			stopTimer();
		}
	}
	
	@Override
	public void onPause() {
		// Shows markers again and restarts the timer, which also sends an immediate request.
		active = true;
		startTimer();

		state = LifecycleListener.LifecycleState.STARTED;
		saveState();
	}

	/**
	 * Gates draw; it is set in start2, onPause, onStart and stop.
	 */
	private boolean active;
	
	public void saveState() {
		// Whenever a bundle is written, "activo" is true, since this branch runs only when the
		// state is not CREATED; a CREATED state deletes the file instead.
		if (state != LifecycleListener.LifecycleState.CREATED) {
			Bundle b = new Bundle();
			b.putBoolean("activo", 
				state != LifecycleListener.LifecycleState.CREATED);
			
			// save settings
			b.putBoolean("public", app.settings.multitrackPublic);
			b.putBoolean("public_request", app.settings.multitrackPublicRequest);
			
			tasks.saveBundle(b, "ESTADO_TrackingService");
		} else {
			tasks.deleteFile("ESTADO_TrackingService");
		}
	}
}
