/*
 * Follows a loaded route while GPS fixes arrive. It finds the closest route point and derives
 * remaining distance, percent done, schedule delay and ETA for the dashboard, and it raises
 * off-route and waypoint alarms. It also draws the route, its start, end and kilometre markers,
 * planned POIs and city markers on the map, projecting them to pixels on a background thread
 * whenever the map source changes. One shared instance comes from getServicio; setRoute must come
 * before setTracking(1), which subscribes the location listener, and computeRouteDistances must
 * fill segmentOffsets and cumulativeDistances before updateNearest can use them. Route id or file,
 * tracking and alarm flags are saved to a bundle and restored by onVisibilityChanged.
 */
package com.obdera.oruxmaps.servicios;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AddressLookup;
import unnamed.AlertPlayer;
import unnamed.BaseModule;
import unnamed.CityRepository.City;
import unnamed.CityRepository.CityListener;
import unnamed.DashboardStore;
import unnamed.DashboardStore.DashboardField;
import unnamed.DashboardStore.DashboardGroup;
import unnamed.DashboardStore.DashboardValue;
import unnamed.EllipsoidFactory;
import unnamed.GeoUtils;
import unnamed.GpxParser;
import unnamed.KmlParser;
import unnamed.LifecycleListener.LifecycleState;
import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.MapConfig;
import unnamed.MapProjection;
import unnamed.OverlayItem;
import unnamed.Prefs;
import unnamed.RedrawEvent;
import unnamed.RefreshEvent;
import unnamed.ServiceManager.ServiceType;
import unnamed.Speech;
import unnamed.Speech.SpeechCallback;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.Track.Segment;
import unnamed.TrackDatabase;
import unnamed.TrackDatabase.DbLocation;
import unnamed.TrackPoint;
import unnamed.Waypoint;
import unnamed.Waypoint.Anchor;
import unnamed.Waypoint.Category;

/**
 * Single shared overlay and module; it also receives city lists through onCitiesLoaded and speech
 * completion through onDone.
 */
public class RutaTracker extends BaseModule implements OverlayItem, CityListener, SpeechCallback {
    /**
     * Segment index, and point index within it, of the route point closest to the last fix; set
     * only by updateNearest and reused by its off-route step.
     */
    private int nearestSegment;
    private int nearestPoint;
    /**
     * Time of the first point of nearestSegment, used to turn route point times into offsets from
     * their segment start.
     */
    private long nearestSegmentTime;
    /**
     * Background job that projects route and layer points; each new updateScreenPoints call asks
     * the previous one to stop before starting another.
     */
    private StoppableThread pathBuilder;
    /**
     * Gates draw: false while projected paths are being rebuilt or the module is paused, so
     * half-built arrays are not painted.
     */
    private boolean pathsReady;
    /**
     * Colour table keyed by short code strings, filled in the static block.
     */
    public static final HashMap<String, Integer> routeColors;
    /**
     * Per-segment screen paths and their draw style, replaced together on the main handler when a
     * build finishes; index i of each array belongs to segment i.
     */
    private Path[] routePaths;
    private int[] pathColors;
    private boolean[] pathDashed;
    private int[] pathStrokeColors;
    /**
     * Most alerts allowed for one waypoint, read from preference max_wptAlarm (default 1).
     */
    private int maxWptAlarms;
    /**
     * Preferences alarm_wptnav and alarm_ruta; when true, setTracking(1) switches the matching
     * alarm on.
     */
    private boolean alarmWptOnStart;
    private boolean alarmRouteOnStart;
    /**
     * True once cumulativeDistances and segmentOffsets match the current route; cleared on route
     * changes so the next fix or tracking start rebuilds them.
     */
    private boolean distancesComputed;
    /**
     * Distance from each route point to the route's last point, in the order of all segments'
     * points laid end to end; entry 0 is the total length.
     */
    private int[] cumulativeDistances;
    /**
     * Index in cumulativeDistances of each segment's first point, e.g. segments of 3, 4 and 2
     * points give 0, 3 and 7.
     */
    private int[] segmentOffsets;
    /**
     * Clock times of the last alerts; they limit waypoint checks to one pass per 5 s after an
     * alert and off-route alerts to one per 10 s.
     */
    private long lastWptAlarmTime;
    private long lastRouteAlarmTime;
    /**
     * Waypoint last alerted and its position in route.waypoints; the waypoint scan starts from
     * that index, so earlier waypoints are not checked again.
     */
    private Waypoint alarmWaypoint;
    private int alarmWaypointIndex;
    private int wptAlarmCount;
    private boolean tracking;
    /**
     * Remaining distance to the route end: distance from the fix to the nearest route point plus
     * that point's cumulative distance.
     */
    private double distanceToRoute;
    private double lastDistance;
    private long etaSeconds;
    private long etaTime;
    private int delayCount;
    /**
     * Seconds between the elapsed time of the current recording and the planned time offset of the
     * nearest route point; positive when the planned offset is smaller.
     */
    private long delaySeconds;
    private double percentDone;
    private int wptAlarmDistance;
    private int routeAlarmDistance;
    /**
     * Upper limit for off-route alerts: gps_dist_wpt_end plus routeAlarmDistance, so no alert
     * fires once the fix is farther than this.
     */
    private double routeEndAlarmDistance;
    private Waypoint startWaypoint;
    private Waypoint endWaypoint;
    private Bitmap waypointIcon;
    private Bitmap startIcon;
    private Bitmap endIcon;
    /**
     * Icon offsets: the small flag is centred horizontally and drawn above its anchor with its
     * label at 70% of that height; start and end flags hang below the anchor with labels at 80% of
     * the start icon height.
     */
    private float iconOffsetX;
    private float iconOffsetY;
    private float textOffsetY;
    private float startOffsetY;
    private float endOffsetY;
    /**
     * Time of the last city list load; it is 0 until loadCachedRoutes runs, so the first onStart
     * always requests a download.
     */
    private long lastUpdateTime;
    private Speech speaker;
    private MapConfig mapSource;
    private int mapSourceIndex;
    private int zoomLevelIndex;
    private boolean wptAlarmEnabled;
    private boolean routeAlarmEnabled;
    private Track route;
    /**
     * Placeholders shown in dashboard fields when no value applies.
     */
    private final String emptyValue = "---";
    private final String emptySeconds = ".00";
    private static RutaTracker instance;
    private DashboardValue arrivalField = new DashboardValue(
            DashboardField.ETA);
    private DashboardValue etaField = new DashboardValue(DashboardField.ETE);
    private DashboardValue delayField = new DashboardValue(
            DashboardField.RETRASO);
    private DashboardValue percentField = new DashboardValue(
            DashboardField.PORCENTAJE_RUTA);
    private DashboardValue routeNameField = new DashboardValue(
            DashboardField.RUTA);
    private DashboardValue distanceField = new DashboardValue(
            DashboardField.DISTANCIA_DESTINO);
    /**
     * Two-digit zero-padded formatter for hours, minutes, seconds and hundredths.
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("00");
    /**
     * Canvas.quickReject is tried only while this is true; the first exception it throws turns
     * culling off for good.
     */
    private boolean firstRun = true;
    /**
     * Screen density copied from settings once when the class loads.
     */
    private static final float density;
    private DashboardStore infoFields;
    /**
     * plannedLayer holds saved route POIs, cacheLayer city markers, and markerLayer the start,
     * kilometre and end markers of the current route.
     */
    private Track plannedLayer;
    private Track cacheLayer;
    private Track markerLayer;
    /**
     * Current map zoom factor from setNivelZoom; stroke widths and icon placement divide or
     * multiply by it.
     */
    private float zoomScale;
    private Paint textPaint;
    private Paint sawRoutePaint;
    private Paint misRutasPaint;
    private Paint sawStrokePaint;
    private Paint routePaint;
    private Paint sawAltBorderPaint;
    private Paint dashPaint;
    private DateFormat timeFormat;
    private final LocationEventListener routeListener;
    /**
     * Smallest distance at which alarmWaypoint has been alerted; a further alert for it needs a
     * smaller distance.
     */
    private double minDistance;

    /**
     * Delegates to compareWith, ordering overlays by drawing priority.
     */
    @Override
    public int compareTo(OverlayItem object) {
        return compareWith((OverlayItem) object);
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static BaseModule getServicio() {
        if (instance == null) instance = new RutaTracker();
        return instance;
    }

    @SuppressLint("NewApi")
    private RutaTracker() {
        infoFields = DashboardStore.getInstance();
        plannedLayer = new Track().activate();
        cacheLayer = new Track().activate();
        markerLayer = new Track().activate();
        zoomScale = 1f;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sawRoutePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        misRutasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sawStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sawAltBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeFormat = SimpleDateFormat.getTimeInstance();
        minDistance = Double.MAX_VALUE;
        // Per fix while tracking: build the distance tables if missing, update nearest point,
        // delay, percent and ETA, then refresh and publish the distance, ETA and arrival fields.
        // setTracking(1) subscribes this listener and setTracking(0) removes it.
        routeListener = new LocationEventListener() {
            @Override
            public void onLocationEvent(LocationEvent event) {
                if (tracking) {
                    if (!distancesComputed) computeRouteDistances();
                    // The delay compares the route's point times (offsets from their segment start)
                    // with the time recorded so far in the current segment.
                    onGpsUpdate(event.location, event.speed, event.duration, event.distance);
                    // These formatters read distanceToRoute and etaSeconds as set by onGpsUpdate,
                    // so they must run after it.
                    updateDistance();
                    updateEta();
                    updateArrivalTime();
                    infoFields.publishAll(DashboardGroup.ROUTING, distanceField, arrivalField, etaField);
                }
            }
        };
        misRutasPaint.setStyle(Style.STROKE);
        sawRoutePaint.setStyle(Style.STROKE);
        // Only the top RUTASAW layer takes its colour from resources; the other style colours are
        // set per segment in draw or from settings in onStop.
        sawRoutePaint.setColor(app.getResources().getColor(R.color.aw_color_rutasaw));
        sawStrokePaint.setStyle(Style.STROKE);
        routePaint.setStyle(Style.STROKE);
        sawAltBorderPaint.setStyle(Style.STROKE);
        dashPaint.setStyle(Style.STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);
        // Label size is 10 scaled by density, e.g. 20 px at density 2.
        textPaint.setTextSize(10.0f * app.settings.density);

        waypointIcon = BitmapFactory.decodeResource(app.getResources(),
                R.drawable.aw_banderin);
        startIcon = BitmapFactory.decodeResource(app.getResources(),
                R.drawable.aw_banderin0);
        endIcon = BitmapFactory.decodeResource(app.getResources(),
                R.drawable.aw_banderin0_final);
        // Example: a 24×32 px flag gives iconOffsetX −12, iconOffsetY −32 and textOffsetY −22.4.
        iconOffsetX = -waypointIcon.getWidth() / 2.0f;
        iconOffsetY = (float) (-waypointIcon.getHeight());
        textOffsetY = (float) (iconOffsetY * 0.7f);
        startOffsetY = 0f;
        endOffsetY = (float) (startIcon.getHeight() * 0.8f);
        // onStop loads alarm distances, time format, alarm-on-start flags and colours from
        // preferences, so the flags tested next come from this call.
        onStop();
        if (alarmWptOnStart) wptAlarmEnabled = true;
        if (alarmRouteOnStart) routeAlarmEnabled = true;
    }

    public Track getRoute() {
        return route;
    }

    /**
     * Adds at most one waypoint near screen point (x, y), in priority order: route start flag,
     * city markers, route waypoints, then planned POIs; the first match wins. The start flag is
     * tested with 1/distance, the layers with distance and the current zoom.
     */
    @Override
    public List<Waypoint> filterPoints(List<Waypoint> list, int x, int y, float distance) {
        if (startWaypoint != null && startWaypoint.containsPoint(x, y, 1.0f / distance)) {
            list.add(startWaypoint);
        } else {
            Waypoint wpt = cacheLayer.findWaypoint(x, y, distance, zoomLevelIndex);
            if (wpt != null) {
                list.add(wpt);
            } else {
                if (route != null) {
                    wpt = route.findWaypoint(x, y, distance, zoomLevelIndex);
                    if (wpt != null) {
                        list.add(wpt);
                        return list;
                    }
                }
                wpt = plannedLayer.findWaypoint(x, y, distance, zoomLevelIndex);
                if (wpt != null) list.add(wpt);
            }
        }
        return list;
    }

    /**
     * Order matters: distances are built first because computeRouteDistances also creates the
     * start, kilometre and end markers that updateScreenPoints then projects.
     * computeRouteDistances reads route.segments, so route must be non-null here.
     */
    public void setRoute(Track route) {
        distancesComputed = false;
        this.route = route;
        computeRouteDistances();
        updateRouteName();
        infoFields.publishAll(DashboardGroup.RUTA_WPT_METADATOS, routeNameField);
        updateScreenPoints(mapSource, mapSourceIndex);
        // Re-filters the current planned POIs against the new route's waypoints so those repeated
        // by the route are hidden.
        setPlannedWaypoints(plannedLayer.waypoints);
        app.getTrackStore().post(new RedrawEvent());
    }

    /**
     * A POI is dropped when some route waypoint has the same dbId and type, e.g. POI (7, A) is
     * hidden by route waypoint (7, A) but kept if the route only has (7, B). The check is a nested
     * scan costing POIs × route waypoints.
     */
    public void setPlannedWaypoints(ArrayList<Waypoint> pois) {
        if (route != null && route.waypoints.size() > 0) {
            // si la ruta tiene waypoints, y son exactamente los mismos, no los pintamos
            ArrayList<Waypoint> filteredList = new ArrayList<Waypoint>();
            boolean found;
            for (Waypoint poi : pois) {
                found = false;
                for (Waypoint wpt : route.waypoints) {
                    if (poi.dbId == wpt.dbId && poi.type == wpt.type) {
                        found = true;
                        break;
                    }
                }
                if (!found) filteredList.add(poi);
            }
            // A fresh filtered list is stored; with nothing to filter, the passed list itself
            // becomes the layer's list.
            plannedLayer.waypoints = filteredList;
        } else {
            // si no hay ruta o no tiene waypoints, se usan todos los POIs
            plannedLayer.waypoints = pois;
        }
        // Reprojects so the new POIs get pixel positions before being drawn.
        updateScreenPoints(mapSource, mapSourceIndex);
    }

    /**
     * Refuses while tracking and returns false; otherwise drops the route, its distance tables,
     * paths and markers, redraws and returns true.
     */
    public boolean clearRoute() {
        boolean cleared = false;
        if (!tracking) {
            route = null;
            distancesComputed = false;
            routePaths = null;
            pathStrokeColors = null;
            pathColors = null;
            markerLayer.waypoints.clear();
            startWaypoint = null;
            endWaypoint = null;
            updateScreenPoints(mapSource, mapSourceIndex);
            app.getTrackStore().post(new RedrawEvent());
            cleared = true;
        }
        return cleared;
    }

    public boolean hasRoute() {
        return route != null;
    }

    /**
     * Stroke width shrinks as the zoom factor grows, e.g. lineScale 1.5 at factor 2 gives 2·1.5/2
     * = 1.5; dash shapes are rebuilt because their sizes also divide by zoomScale.
     */
    @Override
    public void setNivelZoom(float factor) {
        zoomScale = factor;
        routePaint.setStrokeWidth(2f * app.settings.lineScale / factor);
        updatePathEffects();
    }

    /**
     * Each alarm toggle sets both this instance's flag and the matching app.settings flag.
     */
    public void enableRouteAlarm() {
        routeAlarmEnabled = true;
        app.settings.routeAlarmEnabled = true;
    }

    public void disableRouteAlarm() {
        routeAlarmEnabled = false;
        app.settings.routeAlarmEnabled = false;
    }

    public void enableWptAlarm() {
        wptAlarmEnabled = true;
        app.settings.wptAlarmEnabled = true;
    }

    public void disableWptAlarm() {
        wptAlarmEnabled = false;
        app.settings.wptAlarmEnabled = false;
    }

    /**
     * Reverses each segment's points and the waypoint list in place by swapping ends toward the
     * middle; segment order is kept. With 5 points the swaps are (0,4), (1,3) and the no-op (2,2);
     * with 4 points (0,3), (1,2). Lists of 0 or 1 element are skipped.
     */
    public void reverseRoute() {
        if (route != null) {
            TrackPoint tmp;
            for (Segment segment : route.segments) {
                int index = segment.points.size() - 1;
                if (index > 0) {
                    int limit = index / 2;
                    for (int startIndex = 0; startIndex <= limit; ++startIndex) {
                        tmp = segment.points.get(startIndex);
                        segment.points.set(startIndex, segment.points.get(index));
                        segment.points.set(index, tmp);
                        index--;
                    }
                }
            }
            Waypoint tmp2;
            int sz = route.waypoints.size() - 1;
            if (sz > 0) {
                int limit = sz / 2;
                for (int startIndex = 0; startIndex <= limit; ++startIndex) {
                    tmp2 = route.waypoints.get(startIndex);
                    route.waypoints.set(startIndex, route.waypoints.get(sz));
                    route.waypoints.set(sz, tmp2);
                    sz--;
                }
            }
            // Reprojects, and rebuilds cumulative distances when they existed, because they
            // measure distance to the last point, which has changed.
            updateScreenPoints(mapSource, mapSourceIndex);
            if (distancesComputed) computeRouteDistances();
        }
    }

    /**
     * Finds the route point nearest the fix, derives remaining distance, percent, delay and ETA,
     * then checks off-route and waypoint alarms. currentTime is the elapsed recording time in ms,
     * compared with point time offsets; accuracy is not read.
     */
    private void updateNearest(Location current, double speed, long currentTime, double accuracy) {
        double nearestDistance = Double.MAX_VALUE;
        boolean gotNearest = true;
        TrackPoint closestPoint = null;
        Segment segment;
        int totalSegments = route.segments.size();
        long currentRealTime = System.currentTimeMillis();
        // If the tables are missing or have fewer offsets than the route has segments, they are
        // rebuilt and this fix produces no update.
        if (segmentOffsets == null || totalSegments > segmentOffsets.length) {
            computeRouteDistances();
        } else {
            int segmentIndex = 0;
            int pointCount;
            int pointIndex;
            double lat = 0;
            double lon = 0;
            TrackPoint point = null;
            int step;
            double pointDistance;
            long segmentStartTime;
            while (segmentIndex < totalSegments) {
                segment = route.segments.get(segmentIndex);
                pointCount = segment.points.size();
                if (pointCount > 0) {
                    step = 1;
                    // Long segments are sampled: above 500 points every (count/500)-th point is
                    // tested, e.g. 1,600 points give step 3 and 534 samples, so the nearest point
                    // is approximate.
                    if (pointCount > 500) step = pointCount / 500;
                    lat = current.getLatitude();
                    lon = current.getLongitude();
                    segmentStartTime = segment.points.get(0).time;
                    for (pointIndex = 0; pointIndex < pointCount; pointIndex += step) {
                        point = segment.points.get(pointIndex);
                        pointDistance = GeoUtils.distance(lat, lon, point.latitude, point.longitude);
                        if (pointDistance < nearestDistance) {
                            nearestSegment = segmentIndex;
                            nearestPoint = pointIndex;
                            nearestSegmentTime = segmentStartTime;
                            closestPoint = point;
                            nearestDistance = pointDistance;
                        }
                        gotNearest = gotNearest && point.time - segmentStartTime <= currentTime;
                    }
                }
                segmentIndex++;
            }
            // closestPoint stays null only when every segment is empty; remaining distance is then
            // 0.
            if (closestPoint != null) {
                pointCount = segmentOffsets[nearestSegment];
                // Turns (segment, point) into the flat index used by cumulativeDistances, e.g.
                // point 2 of segment 1 with offsets 0, 3 is index 5.
                pointIndex = pointCount + nearestPoint;
                if (cumulativeDistances != null && pointIndex < cumulativeDistances.length) {
                    // Example: the nearest point has 2,500 to go and the fix is 40 from it, so
                    // distanceToRoute is 2,540; with a total of 10,000 in entry 0, percentDone is
                    // (10,000 − 2,540)·100/10,000 = 74.6.
                    distanceToRoute = (double) cumulativeDistances[pointIndex] + nearestDistance;
                    // If the sum exceeds the route length, for a fix far from the start, percent
                    // is clamped to 0.
                    if ((double) cumulativeDistances[0] < distanceToRoute) percentDone = 0.0;
                    else percentDone = ((double) (cumulativeDistances[0]) - distanceToRoute) * 100.0 / (double) (cumulativeDistances[0]);
                    // closestPoint.time − nearestSegmentTime is the planned offset; e.g. 600,000
                    // ms elapsed against a 480,000 ms offset gives 120 s.
                    delaySeconds = (currentTime - closestPoint.time + nearestSegmentTime) / 1000;
                    updatePercent();
                    updateDelay();
                    infoFields.publishAll(DashboardGroup.GPS, percentField, delayField);
                    // ETA is remaining distance over speed; zero or negative speed clears it,
                    // which makes the ETA and arrival fields show placeholders.
                    if (speed > 0.0) etaSeconds = (long) (distanceToRoute / speed);
                    else etaSeconds = 0L;
                    // The off-route check runs at most every 10 s and only when the sampled
                    // nearest point is beyond the alarm distance; that distance is then refined to
                    // the perpendicular distance from an adjacent leg.
                    if (routeAlarmEnabled && currentRealTime - lastRouteAlarmTime > 10000L && (double) (routeAlarmDistance) < nearestDistance) {
                        segment = route.segments.get(nearestSegment);
                        boolean computeCrossTrack = true;
                        // The angle at closestPoint between the leg to the previous point and the
                        // line to the fix is folded into 0–180°; under 90° the fix lies beside
                        // that leg, so the triangle height over the leg replaces the point
                        // distance. Otherwise the leg to the next point is tried the same way.
                        if (nearestPoint > 0) {
                            point = segment.points.get(nearestPoint - 1);
                            double bearing = Math.abs(EllipsoidFactory.bearing(closestPoint.latitude, closestPoint.longitude, point.latitude, point.longitude) - EllipsoidFactory.bearing(closestPoint.latitude, closestPoint.longitude, current.getLatitude(), current.getLongitude()));
                            if (bearing > 180.0) bearing = 360.0 - bearing;
                            boolean sameDirection = bearing < 90.0;
                            if (sameDirection) {
                                computeCrossTrack = false;
                                nearestDistance = triangleHeight(GeoUtils.distance(closestPoint.latitude, closestPoint.longitude, point.latitude, point.longitude), GeoUtils.distance(point.latitude, point.longitude, current.getLatitude(), current.getLongitude()), nearestDistance);
                            }
                        }
                        if (computeCrossTrack && nearestPoint < segment.points.size() - 1) {
                            point = segment.points.get(nearestPoint + 1);
                            double bearing = Math.abs(EllipsoidFactory.bearing(closestPoint.latitude, closestPoint.longitude, point.latitude, point.longitude) - EllipsoidFactory.bearing(closestPoint.latitude, closestPoint.longitude, current.getLatitude(), current.getLongitude()));
                            if (bearing > 180.0) bearing = 360.0 - bearing;
                            boolean sameDirection = bearing < 90.0;
                            if (sameDirection) nearestDistance = triangleHeight(GeoUtils.distance(closestPoint.latitude, closestPoint.longitude, point.latitude, point.longitude), GeoUtils.distance(point.latitude, point.longitude, current.getLatitude(), current.getLongitude()), nearestDistance);
                        }
                        // Alerts only inside the band between routeAlarmDistance and
                        // routeEndAlarmDistance, 80 to 240 with defaults, so a small cross-track
                        // distance cancels an alert the point distance alone would raise.
                        if ((double) (routeAlarmDistance) < nearestDistance && routeEndAlarmDistance > nearestDistance) {
                            lastRouteAlarmTime = currentRealTime;
                            Toast.makeText(app, app.getString(R.string.out_ruta), Toast.LENGTH_SHORT).show();
                            AlertPlayer.vibrateLong();
                            AlertPlayer.playRingtone(Prefs.getString("app_ringtone_far"));
                        }
                    }
                } else {
                    // The flat index lies outside the distance table, so it is rebuilt and the
                    // rest of this fix, waypoint alarms included, is skipped.
                    computeRouteDistances();
                    return;
                }
            } else distanceToRoute = 0.0D;
            // Waypoint checks wait until more than 5 s have passed since the last waypoint alert.
            if (!wptAlarmEnabled || currentRealTime - lastWptAlarmTime <= 5000L) return;
            totalSegments = route.waypoints.size();
            // Scans from the last alerted waypoint onward; the first waypoint within
            // wptAlarmDistance that actually alerts ends the scan, giving at most one alert per
            // fix.
            for (segmentIndex = alarmWaypointIndex; segmentIndex < totalSegments; segmentIndex++) {
                Waypoint poi = route.waypoints.get(segmentIndex);
                pointDistance = GeoUtils.distance(current.getLatitude(), current.getLongitude(), poi.latitude, poi.longitude);
                if (pointDistance < wptAlarmDistance) {
                    boolean alarmTriggered = checkWaypointAlarm(currentRealTime, poi, segmentIndex, pointDistance);
                    if (alarmTriggered) return;
                }
            }
        }
    }

    /**
     * Public entry for fixes; ignored unless tracking.
     */
    public void onGpsUpdate(Location current, double speed, long currentTime, double accuracy) {
        if (tracking) updateNearest(current, speed, currentTime, accuracy);
    }

    /**
     * Returns true when it alerts. A new waypoint resets the count and the closest distance; the
     * same waypoint alerts again only while under maxWptAlarms and closer than before. With
     * maxWptAlarms 2, fixes at 70, 75, 50 and 30 alert at 70 and 50 only.
     */
    private boolean checkWaypointAlarm(long realTime, Waypoint poi, int index, double distance) {
        boolean nearest = false;
        if (poi != alarmWaypoint || wptAlarmCount < maxWptAlarms) {
            if (poi != alarmWaypoint) {
                alarmWaypoint = poi;
                wptAlarmCount = 0;
                lastWptAlarmTime = 0L;
                minDistance = Double.MAX_VALUE;
            }
            if (distance < minDistance) {
                lastWptAlarmTime = realTime;
                wptAlarmCount++;
                minDistance = distance;
                AlertPlayer.alertForTrack(poi, distance);
                AlertPlayer.vibrateLong();
                // Later scans start at this index, so waypoints earlier in the list are no longer
                // checked.
                alarmWaypointIndex = index;
                nearest = true;
            }
        }
        return nearest;
    }

    /**
     * State 1 starts tracking only if a route is set, state 0 stops and resets every route figure
     * to its placeholder; other values change only speech and the reported flags. State 1 resets
     * the alarm-waypoint cursor even without a route.
     */
    public void setTracking(int state) {
        if (state == 1) {
            if (route != null) {
                tracking = true;
                app.settings.routeActive = true;
                if (!distancesComputed) computeRouteDistances();
                if (alarmWptOnStart) {
                    enableWptAlarm();
                    app.showToast(R.string.aw_activa_alar_wpt, Toast.LENGTH_SHORT);
                }
                if (alarmRouteOnStart) {
                    enableRouteAlarm();
                    app.showToast(R.string.aw_activa_alar_rut, Toast.LENGTH_SHORT);
                }
                // Subscribes the listener that drives all updates; setTracking(0) removes it.
                eventBus.subscribe(LocationEvent.TYPE, routeListener);
            }
            alarmWaypoint = null;
            alarmWaypointIndex = 0;
        } else if (state == 0) {
            tracking = false;
            app.settings.routeActive = false;
            distanceToRoute = 0.0D;
            etaSeconds = 0L;
            lastDistance = 0.0D;
            etaTime = 0L;
            delayCount = 0;
            delaySeconds = 0L;
            percentDone = 0.0D;
            alarmWaypoint = null;
            alarmWaypointIndex = 0;
            // With tracking false these write placeholder strings into the dashboard fields.
            updateDistance();
            updateEta();
            updateArrivalTime();
            updateDelay();
            updatePercent();
            eventBus.unsubscribe(LocationEvent.TYPE, routeListener);
        }
        // Speech reports are attached for positive states with TTS enabled; any other call
        // detaches a speaker that is attached.
        if (state > 0 && app.settings.ttsEnabled) {
            speaker = Speech.getInstance();
            speaker.addListener(instance);
        } else if (speaker != null) {
            speaker.removeListener(instance);
            speaker = null;
        }
        // Reports the flag word from getStateFlags to the dispatcher.
        dispatcher.setState(ServiceType.RUTATRACKER, getStateFlags());
    }

    /**
     * Lays all segments' points end to end, records where each segment starts, fills
     * distance-to-end values walking backward, then rebuilds markerLayer with a start flag, a
     * marker every 1000 units along the route labelled 1, 2, 3 and so on, and an end flag.
     */
    private void computeRouteDistances() {
        distancesComputed = true;
        segmentOffsets = new int[route.segments.size()];
        if (segmentOffsets.length > 0) segmentOffsets[0] = 0;
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        int totalPoints = 0;
        int segmentIndex = 0;
        for (Segment segment : route.segments) {
            totalPoints += segment.points.size();
            // Example: segment sizes 3, 4 and 2 give offsets 0, 3 and 7 and 9 points in total.
            if (segmentIndex + 1 < segmentOffsets.length) segmentOffsets[segmentIndex + 1] = totalPoints;
            points.addAll(segment.points);
            ++segmentIndex;
        }
        cumulativeDistances = new int[totalPoints];
        // Walking backward, lastPoint trails one step behind, so the last entry is 0 and each
        // earlier entry adds one leg; callback += double stores (int)(callback + leg), dropping
        // fractions at each step.
        TrackPoint lastPoint = route.lastTrackPoint();
        if (lastPoint != null) {
            int index = totalPoints - 1;
            TrackPoint point;
            int callback = 0;
            while (index >= 0) {
                point = points.get(index);
                callback += GeoUtils.distance(point.latitude, point.longitude, lastPoint.latitude, lastPoint.longitude);
                cumulativeDistances[index] = (int) callback;
                index--;
                lastPoint = point;
            }
            // Markers are rebuilt from empty in the order start, kilometre markers, end, so with a
            // start flag kilometre marker k sits at index k.
            markerLayer.waypoints.clear();
            double stepDistance = 1000.0D;
            double accumulatedDistance = 0.0D;
            int markerIndex = 1;
            double segmentLength = 0.0D;
            int progress = points.size();
            TrackPoint previous = route.firstTrackPoint();
            if (previous != null) {
                startWaypoint = new Waypoint(markerLayer, 0, 0, previous.longitude, previous.latitude, 0.0f, null, 0, Aplicacion.instance.getString(R.string.aw_ruta_start), "0");
                startWaypoint.source = DbLocation.NONE;
                startWaypoint.type = Waypoint.TYPES.getDefaultType();
                startWaypoint.setBitmap(startIcon, Anchor.CENTRO_ARRIBA);
                markerLayer.waypoints.add(startWaypoint);
                AddressLookup.lookupAddress(startWaypoint);
            }
            int pointIndex = 1;
            boolean needDistance = true;
            // Walks legs adding up distance; when the total passes the next 1000 mark, a marker is
            // placed on the current leg by linear interpolation at fraction (mark − distance
            // before the leg)/leg length.
            while (pointIndex < progress) {
                point = points.get(pointIndex);
                if (needDistance) {
                    segmentLength = GeoUtils.distance(previous.latitude, previous.longitude, point.latitude, point.longitude);
                    accumulatedDistance += segmentLength;
                }
                // Example: 900 before a 300 leg gives 1200, so the marker sits at (1000 − 900)/300
                // = 1/3 of the leg and the next mark becomes 2000.
                if (accumulatedDistance >= stepDistance && segmentLength > 0.0D) {
                    double deltaLon = point.longitude - previous.longitude;
                    double markerLat;
                    double markerLon;
                    // A leg with no change in longitude takes the second branch so the slope m is
                    // never divided by zero; both branches place the marker at the same fraction
                    // of the leg.
                    if (Math.abs(deltaLon) > 0.0D) {
                        double m = (point.latitude - previous.latitude) / deltaLon;
                        markerLon = previous.longitude + (stepDistance - (accumulatedDistance - segmentLength)) / segmentLength * (point.longitude - previous.longitude);
                        markerLat = previous.latitude + m * (markerLon - previous.longitude);
                        Waypoint wpt = new Waypoint(markerLayer, 0, 0, markerLon, markerLat, 0.0f, null, 0, String.valueOf(markerIndex), null);
                        wpt.source = DbLocation.NONE;
                        markerLayer.waypoints.add(wpt);
                    } else {
                        markerLon = previous.longitude;
                        markerLat = previous.latitude + (point.latitude - previous.latitude) * ((stepDistance - (accumulatedDistance - segmentLength)) / segmentLength);
                        Waypoint wpt = new Waypoint(markerLayer, 0, 0, markerLon, markerLat, 0.0f, null, 0, String.valueOf(markerIndex), null);
                        wpt.source = DbLocation.NONE;
                        markerLayer.waypoints.add(wpt);
                    }
                    markerIndex++;
                    stepDistance += 1000.0D;
                }
                // If the total already passes the next mark too, the same leg is processed again
                // without re-adding its length: pointIndex steps back and previous stays put.
                // Example: 900 before a 1400 leg reaches 2300, placing markers at 1000 and 2000 on
                // that leg.
                if (accumulatedDistance < stepDistance) {
                    needDistance = true;
                } else {
                    needDistance = false;
                    pointIndex--;
                    point = previous;
                }
                ++pointIndex;
                previous = point;
            }
            TrackPoint end = route.lastTrackPoint();
            if (end != null) {
                // End flag text is route.distance/1000 to one decimal, e.g. 12,345 gives 12.3 with
                // the default locale's decimal mark.
                endWaypoint = new Waypoint(markerLayer, 0, 0, end.longitude, end.latitude, 0.0f, null, 0, "", String.format("%.1f", route.distance / 1000.0));
                endWaypoint.source = DbLocation.NONE;
                endWaypoint.type = Waypoint.TYPES.getDefaultType();
                endWaypoint.setBitmap(endIcon, Anchor.CENTRO_ARRIBA);
                markerLayer.waypoints.add(endWaypoint);
            }
        }
    }

    /**
     * Height over base a from Heron's formula: area = √(s(s−a)(s−b)(s−c)) and height = 2·area/a.
     * Example a=100, b=60, c=80: s=120, area 2,400, height 48. A base under 0.1 returns c instead
     * of dividing by almost zero.
     */
    private static double triangleHeight(double a, double b, double c) {
        if (a < 0.1d) return c;
        double s = (a + b + c) / 2d;
        return 2 * Math.sqrt(s * (s - a) * (s - b) * (s - c)) / a;
    }

    /**
     * Opens route as a local file when mapUrl is null, otherwise downloads from the address built
     * from mapUrl, then parses by type gpx, kml or kmz. A failed open or unmatched type returns
     * null; parser exceptions are not caught, only the stream is closed. kmz is read from the
     * route path, not from the opened stream.
     */
    public static Track loadRoute(String route, String mapUrl, String type, boolean reduce) {
        Track track = null;
        InputStream input = null;
        if (mapUrl == null) try {
            input = new FileInputStream(route);
        } catch (Exception e2) {
            input = null;
        } else try {
            input = new BufferedInputStream(new URL(unnamed.ServerAddress.url(mapUrl)).openStream(), 1024);
        } catch (Exception e) {
            input = null;
        }
        if (input != null) {
            try {
                if (type.equals("gpx")) track = GpxParser.parse(route, input, reduce);
                else if (type.equals("kml")) track = KmlParser.readKml(route, input, reduce);
                else if (type.equals("kmz") && route != null) track = KmlParser.readKmz(route, reduce);
            } finally {
                try {
                    input.close();
                } catch (Exception e3) {
                }
            }
        }
        // description keeps the source path, which saveState stores as rutaFile so the route can
        // be reloaded.
        if (track != null) {
            track.storage = DbLocation.NONE;
            track.recalculateStats(true);
            track.description = route;
        }
        return track;
    }

    /**
     * A map source is adopted only if its level has a projection; projection then uses the stored
     * one, so a call with null just reprojects with the current map.
     */
    @Override
    public void updateScreenPoints(MapConfig mapSource, int sourceIndex) {
        if (mapSource != null && mapSource.levels[sourceIndex].getProjection() != null) {
            this.mapSource = mapSource;
            mapSourceIndex = sourceIndex;
            zoomLevelIndex = this.mapSource.levels[mapSourceIndex].zoom;
        }
        if (this.mapSource != null && this.mapSource.levels[mapSourceIndex].getProjection() != null) {
            // Only the newest build publishes: the previous one is asked to stop, and a stopped
            // build's arrays are discarded on the handler.
            if (pathBuilder != null) pathBuilder.requestStop();
            final MapProjection projection = this.mapSource.levels[mapSourceIndex].getProjection();
            // Captures the route so the background thread works on one object even if setRoute
            // runs meanwhile.
            final Track routeSnapshot = route;
            pathsReady = false;
            pathBuilder = new StoppableThread() {
                public void run() {
                    int[] screenPoint = new int[2];
                    int segmentCount = 0;
                    if (routeSnapshot != null) {
                        segmentCount = routeSnapshot.segments.size();
                    }
                    Path[] paths = new Path[segmentCount];
                    int[] fillColors = new int[segmentCount];
                    int[] strokeColors = new int[segmentCount];
                    boolean[] dashed = new boolean[segmentCount];
                    boolean hasName;
                    String[] nameParts;
                    if (routeSnapshot != null) {
                        int lastScreenX;
                        int lastScreenY;
                        lastScreenX = 0;
                        lastScreenY = 0;
                        for (int i = 0; i < segmentCount; i++) {
                            Segment seg = routeSnapshot.segments.get(i);
                            paths[i] = new Path();
                            fillColors[i] = seg.fillColor;
                            strokeColors[i] = seg.strokeColor;
                            // dashed ends true unless the name splits on '|' into exactly two
                            // parts whose second ends in '-', e.g. "a|b-" gives false; draw then
                            // uses rectangle dashes instead of the solid band.
                            dashed[i] = true;
                            hasName = true;
                            if (seg.name != null) {
                                nameParts = seg.name.split("\\|");
                                if (nameParts.length == 2) hasName = !nameParts[1].endsWith("-");
                            }
                            dashed[i] = hasName;
                            int segmentSize = seg.points.size();
                            if (segmentSize > 1) {
                                // Points are thinned by stride size/2000+1, e.g. 5,000 points give
                                // stride 3; samples landing on the previous pixel are skipped, and
                                // the last point is always added so the path reaches the end.
                                int maxPoints = segmentSize / 2000 + 1;
                                TrackPoint tp0 = seg.points.get(0);
                                projection.latLonToPixelsInt(tp0.latitude, tp0.longitude, screenPoint);
                                paths[i].moveTo(screenPoint[0], screenPoint[1]);
                                lastScreenX = screenPoint[0];
                                lastScreenY = screenPoint[1];
                                for (int j = maxPoints; j < segmentSize; j += maxPoints) {
                                    TrackPoint tp1 = seg.points.get(j);
                                    projection.latLonToPixelsInt(tp1.latitude, tp1.longitude, screenPoint);
                                    if (screenPoint[0] != lastScreenX || screenPoint[1] != lastScreenY) {
                                        paths[i].lineTo(screenPoint[0], screenPoint[1]);
                                        lastScreenX = screenPoint[0];
                                        lastScreenY = screenPoint[1];
                                    }
                                }
                                tp0 = seg.points.get(segmentSize - 1);
                                projection.latLonToPixelsInt(tp0.latitude, tp0.longitude, screenPoint);
                                paths[i].lineTo(screenPoint[0], screenPoint[1]);
                            }
                        }
                        for (Waypoint wpt : routeSnapshot.waypoints) {
                            projection.latLonToPixelsInt(wpt.latitude, wpt.longitude, screenPoint);
                            wpt.pixelX = screenPoint[0];
                            wpt.pixelY = screenPoint[1];
                        }
                    }
                    // Planned and marker layers are read under their read locks; the city layer is
                    // iterated without one.
                    try {
                        plannedLayer.pointLock.readLock().lock();
                        for (Waypoint wpt : plannedLayer.waypoints) {
                            projection.latLonToPixelsInt(wpt.latitude, wpt.longitude, screenPoint);
                            wpt.pixelX = screenPoint[0];
                            wpt.pixelY = screenPoint[1];
                        }
                    } finally {
                        plannedLayer.pointLock.readLock().unlock();
                    }
                    try {
                        markerLayer.pointLock.readLock().lock();
                        for (Waypoint wpt : markerLayer.waypoints) {
                            projection.latLonToPixelsInt(wpt.latitude, wpt.longitude, screenPoint);
                            wpt.pixelX = screenPoint[0];
                            wpt.pixelY = screenPoint[1];
                        }
                    } finally {
                        markerLayer.pointLock.readLock().unlock();
                    }
                    for (Waypoint wpt : cacheLayer.waypoints) {
                        projection.latLonToPixelsInt(wpt.latitude, wpt.longitude, screenPoint);
                        wpt.pixelX = screenPoint[0];
                        wpt.pixelY = screenPoint[1];
                    }
                    // Results are published on the handler so draw sees a complete set;
                    // pathStrokeColors receives the segments' fill colours and pathColors their
                    // stroke colours. pathsReady turns true and a refresh is posted even for a
                    // stopped build.
                    app.postOnHandler(new Runnable() {
                        public void run() {
                            if (!stopped) {
                                routePaths = paths;
                                pathStrokeColors = fillColors;
                                pathColors = strokeColors;
                                pathDashed = dashed;
                            }
                            pathsReady = true;
                            app.getTrackStore().post(new RefreshEvent());
                        }
                    });
                }
            };
            pathBuilder.start();
        }
    }

    /**
     * Layer 1 paints route segments, layer 2 flags, kilometre markers and waypoints; other layers
     * draw nothing. Nothing is drawn while pathsReady is false.
     */
    @Override
    public void draw(Canvas canvas, int layer, float x, float y, float buffer, float invertedScale, float rotation) {
        if (pathsReady) {
            switch (layer) {
                case 1:
                    if (routePaths != null && route != null) {
                        for (int i = 0; i < routePaths.length; i++) {
                            // Paths are stored in map pixels; each is shifted to the view origin
                            // (x, y) for drawing and shifted back after, even when culled, so the
                            // stored path stays unchanged.
                            routePaths[i].offset(-x, -y);
                            boolean inside = true;
                            try {
                                if (firstRun) inside = !canvas.quickReject(routePaths[i], EdgeType.BW);
                            } catch (Exception e) {
                                firstRun = false;
                            }
                            if (inside) {
                                if (route.storage == DbLocation.RUTASAW) {
                                    sawStrokePaint.setColor(pathStrokeColors[i]);
                                    sawAltBorderPaint.setColor(pathColors[i]);
                                    dashPaint.setColor(pathColors[i]);
                                    canvas.drawPath(routePaths[i], sawStrokePaint);
                                    // RUTASAW routes draw three passes: a band on one side in
                                    // pathStrokeColors, a solid or dashed band on the other side
                                    // in pathColors, then the dotted centre in the resource
                                    // colour.
                                    canvas.drawPath(routePaths[i], pathDashed[i] ? sawAltBorderPaint : dashPaint);
                                    canvas.drawPath(routePaths[i], sawRoutePaint);
                                } else if (route.storage == DbLocation.MISRUTAS) canvas.drawPath(routePaths[i], misRutasPaint);
                                else {
                                    routePaint.setColor(pathStrokeColors[i]);
                                    canvas.drawPath(routePaths[i], routePaint);
                                }
                            }
                            routePaths[i].offset(x, y);
                        }
                    }
                    break;
                case 2:
                    canvas.save();
                    // Scaling by 1/zoomScale keeps icons a fixed size; positions are multiplied by
                    // zoomScale so they still land on their map point.
                    canvas.scale(1f / zoomScale, 1f / zoomScale);
                    if (startWaypoint != null) {
                        canvas.save();
                        canvas.translate(zoomScale * (startWaypoint.pixelX - x), zoomScale * (startWaypoint.pixelY - y));
                        canvas.rotate(rotation);
                        canvas.drawBitmap(startIcon, iconOffsetX, startOffsetY, null);
                        if (startWaypoint.note != null) {
                            float xOffset = (float) (-textPaint.measureText(startWaypoint.note) / 2.0f);
                            canvas.drawText(startWaypoint.note, xOffset, endOffsetY, textPaint);
                        }
                        canvas.restore();
                    }
                    if (endWaypoint != null) {
                        canvas.save();
                        canvas.translate(zoomScale * (endWaypoint.pixelX - x), zoomScale * (endWaypoint.pixelY - y));
                        canvas.rotate(rotation);
                        canvas.drawBitmap(endIcon, iconOffsetX, startOffsetY, null);
                        if (endWaypoint.note != null) {
                            float labelWidth = (float) (-textPaint.measureText(endWaypoint.note) / 2.0f);
                            canvas.drawText(endWaypoint.note, labelWidth, endOffsetY, textPaint);
                        }
                        canvas.restore();
                    }
                    // Kilometre markers appear only above zoom 7: every 10th, above 10 every 5th,
                    // above 13 each one. Starting at increase and stopping before the last index
                    // skips the start and end flags, e.g. at zoom 12 markers 5, 10, 15 and so on
                    // are drawn.
                    if (zoomLevelIndex > 7) {
                        int waypointCount = markerLayer.waypoints.size() - 1;
                        int increase = 10;
                        if (zoomLevelIndex > 13) increase = 1;
                        else if (zoomLevelIndex > 10) increase = 5;
                        for (int i = increase; i < waypointCount; i += increase) {
                            Waypoint wpt = markerLayer.waypoints.get(i);
                            canvas.save();
                            canvas.translate(zoomScale * (wpt.pixelX - x), zoomScale * (wpt.pixelY - y));
                            canvas.rotate(rotation);
                            canvas.drawBitmap(waypointIcon, iconOffsetX, iconOffsetY, null);
                            if (wpt.label != null) {
                                float labelWidth = (float) (-textPaint.measureText(wpt.label) / 2.0f);
                                canvas.drawText(wpt.label, labelWidth, textOffsetY, textPaint);
                            }
                            canvas.restore();
                        }
                    }
                    for (Waypoint wpt : plannedLayer.waypoints) {
                        // Planned POIs are shown only when their type is not showInFilter, the
                        // zoom is within their range and they do not belong to the current route;
                        // icons more than 2,500 px from the origin are skipped.
                        if (!wpt.type.showInFilter && zoomLevelIndex <= wpt.maxZoom && zoomLevelIndex >= wpt.minZoom && (route == null || wpt.parentId != route.databaseId)) {
                            float tx = zoomScale * (wpt.pixelX - x);
                            float ty = zoomScale * (wpt.pixelY - y);
                            if (tx < 2500f && tx > -2500f && ty < 2500f && ty > -2500f) {
                                canvas.save();
                                canvas.translate(tx, ty);
                                canvas.rotate(rotation);
                                if (wpt.bitmap == null) wpt.prepareBitmap(Anchor.CENTRO);
                                canvas.drawBitmap(wpt.bitmap, wpt.offsetX, wpt.centerY, null);
                                canvas.restore();
                            }
                        }
                    }
                    if (route != null) {
                        Waypoint wpt;
                        // Route waypoints go from last to first so earlier ones are painted on
                        // top; AVISO waypoints use the centred bitmap, others the bottom-anchored
                        // one.
                        for (int i = route.waypoints.size() - 1; i >= 0; i--) {
                            wpt = route.waypoints.get(i);
                            if (zoomLevelIndex <= wpt.maxZoom && zoomLevelIndex >= wpt.minZoom) {
                                canvas.save();
                                canvas.translate(zoomScale * (wpt.pixelX - x), zoomScale * (wpt.pixelY - y));
                                canvas.rotate(rotation);
                                if (wpt.type.category == Category.AVISO) {
                                    if (wpt.bitmap == null) wpt.prepareBitmap(Anchor.CENTRO);
                                    canvas.drawBitmap(wpt.bitmap, wpt.offsetX, wpt.centerY, null);
                                } else {
                                    if (wpt.altBitmap == null) wpt.prepareBitmap(Anchor.CENTRO_ABAJO);
                                    canvas.drawBitmap(wpt.altBitmap, wpt.altOffsetX, wpt.altOffsetY, null);
                                }
                                canvas.restore();
                            }
                        }
                    }
                    for (Waypoint wpt : cacheLayer.waypoints) {
                        // City markers use a strict upper bound, so with maxZoom 14 they appear at
                        // zoom 0 to 13.
                        if (zoomLevelIndex < wpt.maxZoom && zoomLevelIndex >= wpt.minZoom) {
                            float tx = zoomScale * (wpt.pixelX - x);
                            float ty = zoomScale * (wpt.pixelY - y);
                            if (tx < 2500f && tx > -2500f && ty < 2500f && ty > -2500f) {
                                canvas.save();
                                canvas.translate(tx, ty);
                                canvas.rotate(rotation);
                                if (wpt.bitmap == null) wpt.prepareBitmap(Anchor.CENTRO_ABAJO);
                                canvas.drawBitmap(wpt.altBitmap, wpt.altOffsetX, wpt.altOffsetY, null);
                                canvas.restore();
                            }
                        }
                    }
                    canvas.restore();
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Truncates to whole percent, e.g. 74.6 shows as 74.
     */
    private void updatePercent() {
        String percentValue;
        if (tracking) percentValue = String.valueOf((int) percentDone);
        else percentValue = emptyValue;
        percentField.label = percentValue;
    }

    /**
     * Splits the delay into a signed h:m label and a :ss value using its absolute size, e.g.
     * −3,725 s gives "-01:02" and ":05".
     */
    private void updateDelay() {
        String hoursMinutes;
        String seconds;
        if (tracking) {
            long absSeconds = Math.abs(delaySeconds);
            long delayHours = absSeconds / 3600;
            long delayMinutes = (absSeconds - (delayHours * 3600)) / 60;
            hoursMinutes = (delaySeconds < 0 ? "-" : "") + distanceFormat.format(delayHours) + ":" + distanceFormat.format(delayMinutes);
            seconds = ":" + distanceFormat.format(absSeconds - (delayHours * 3600) - (delayMinutes * 60));
        } else {
            hoursMinutes = emptyValue;
            seconds = emptySeconds;
        }
        delayField.label = hoursMinutes;
        delayField.value = seconds;
    }

    /**
     * Splits etaSeconds into an h:m label and a :ss value, e.g. 3,725 gives "01:02" and ":05";
     * hours above 99 simply take more digits.
     */
    private void updateEta() {
        String hoursMinutes;
        String seconds;
        if (tracking && etaSeconds > 0L) {
            long etaHours = etaSeconds / 3600;
            long etaMinutes = (etaSeconds - (etaHours * 3600)) / 60;
            long etaSecs = etaSeconds - (etaHours * 3600) - (etaMinutes * 60);
            hoursMinutes = distanceFormat.format(etaHours) + ":" + distanceFormat.format(etaMinutes);
            seconds = ":" + distanceFormat.format(etaSecs);
        } else {
            hoursMinutes = emptyValue;
            seconds = emptySeconds;
        }
        etaField.label = hoursMinutes;
        etaField.value = seconds;
    }

    /**
     * Adds the ETA to the clock and splits the formatted time after five characters, e.g.
     * "14:07:33" into "14:07" and ":33"; the formats set in onStop always give two-digit hours,
     * minutes and seconds.
     */
    private void updateArrivalTime() {
        String hoursMinutes = emptyValue;
        String seconds = emptySeconds;
        if (tracking && etaSeconds > 0L) {
            long arrivalTime = System.currentTimeMillis() + etaSeconds * 1000L;
            String formatted = timeFormat.format(new Date(arrivalTime));
            hoursMinutes = formatted.substring(0, 5);
            seconds = formatted.substring(5);
        }
        arrivalField.label = hoursMinutes;
        arrivalField.value = seconds;
    }

    /**
     * Shows route.date, shortened when 23 or more characters long to its first 18 plus "..", e.g.
     * 30 characters become 20.
     */
    private void updateRouteName() {
        String name = "";
        if (route != null && route.date != null) name = route.date.length() < 23 ? route.date : route.date.substring(0, 18) + "..";
        this.routeNameField.label = name;
    }

    /**
     * Converts with distanceFactor and splits into the integer part and two truncated decimals,
     * e.g. 1,234.567 gives "1234" and ".56".
     */
    private void updateDistance() {
        String meters;
        String partials;
        double logicDistance;
        if (tracking) {
            double distance = distanceToRoute;
            logicDistance = app.settings.distanceFactor * distance;
            meters = String.valueOf((int) logicDistance);
            partials = "." + distanceFormat.format((int) ((logicDistance - (int) logicDistance) * 100));
        } else {
            meters = emptyValue;
            partials = emptySeconds;
        }
        this.distanceField.label = meters;
        this.distanceField.value = partials;
    }

    /**
     * Speech callback: while tracking, queues the distance sentence and the ETA sentence.
     */
    @Override
    public void onDone() {
        if (tracking) {
            Speech speaker = Speech.getInstance();
            String text = String.format(app.getString(R.string.tts_dist_target), distanceField.toString());
            speaker.speak(text, 1);
            text = String.format(app.getString(R.string.tts_eta), etaField.label + etaField.value);
            speaker.speak(text, 1);
        }
    }

    @Override
    public void afterUpdate(MapConfig mapSource, int sourceIndex) {
    }

    @Override
    public void onRelease() {
    }

    /**
     * Returns 200 minus the other overlay's priority: 0 for an equal priority, negative against a
     * higher one.
     */
    public int compareWith(OverlayItem wpt) {
        return 200 - wpt.getPrioridadPintado();
    }

    @Override
    public int getPrioridadPintado() {
        return 200;
    }

    @Override
    public void setXYMapa(Location location, int[] point) {
    }

    /**
     * Marks the module paused, hides paths and saves state; the city list is requested again when
     * the last load is more than 24 hours (86,400,000 ms) old and arrives through onCitiesLoaded.
     */
    @Override
    public void onStart() {
        this.pathsReady = false;
        state = LifecycleState.PAUSED;
        saveState();
        if (System.currentTimeMillis() - lastUpdateTime > 86400000) {
            this.app.getLocalTrackStore().downloadCities(this);
        }
        Log.i("tracker-->", "paused");
    }

    /**
     * Marks the module started, enables drawing and republishes all routing fields.
     */
    @Override
    public void onPause() {
        this.pathsReady = true;
        state = LifecycleState.STARTED;
        infoFields.publishAll(DashboardGroup.ROUTING, distanceField, arrivalField, etaField, percentField, delayField);
    }

    /**
     * Reloads alarm distances, time format and zone, alarm-on-start flags, maximum waypoint
     * alerts, the MISRUTAS colour, dash shapes and field units from preferences, and attaches
     * speech when tracking with TTS on.
     */
    @Override
    public void onStop() {
        if (app.settings.ttsEnabled && tracking) {
            speaker = Speech.getInstance();
            speaker.addListener(instance);
        }
        SharedPreferences prefs = Prefs.getPreferences();
        wptAlarmDistance = Integer.parseInt(prefs.getString("gps_dist_wpt", "80"));
        routeAlarmDistance = Integer.parseInt(prefs.getString("gps_dist_ruta", "80"));
        // Example with defaults: 160 + 80 gives an off-route alert band from 80 to 240.
        routeEndAlarmDistance = Integer.parseInt(prefs.getString("gps_dist_wpt_end", "160")) + routeAlarmDistance;
        boolean useUTC = prefs.getBoolean("units_hora", false);
        boolean is24 = prefs.getBoolean("units_hora_24", false);
        int utc = Integer.parseInt(prefs.getString("units_utc", "0"));
        if (is24) timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        else timeFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
        if (useUTC) {
            // The hour offset becomes milliseconds, e.g. 2 gives 7,200,000, and the first zone
            // with that offset is used; if none exists the device zone is kept.
            String[] availableIDs = TimeZone.getAvailableIDs(utc * 1000 * 3600);
            if (availableIDs == null || availableIDs.length <= 0) timeFormat.setTimeZone(TimeZone.getDefault());
            else timeFormat.setTimeZone(TimeZone.getTimeZone(availableIDs[0]));
        } else {
            timeFormat.setTimeZone(TimeZone.getDefault());
        }
        alarmWptOnStart = prefs.getBoolean("alarm_wptnav", true);
        alarmRouteOnStart = prefs.getBoolean("alarm_ruta", true);
        maxWptAlarms = Integer.parseInt(prefs.getString("max_wptAlarm", "1"));
        misRutasPaint.setColor(Aplicacion.instance.settings.invertColors ? app.settings.nightColor : app.settings.dayColor);
        updatePathEffects();
        percentField.unit = " %";
        delayField.unit = "h:m";
        etaField.unit = "h:m";
        arrivalField.unit = "hh:mm";
        distanceField.unit = app.settings.distanceUnit;
    }

    /**
     * Enables drawing and saves state after the base start; stop below does the reverse.
     */
    @Override
    public void start2(Object... params) {
        super.start2(params);
        pathsReady = true;
        saveState();
    }

    @Override
    public void stop() {
        super.stop();
        pathsReady = false;
        saveState();
    }

    /**
     * Becoming visible discards saved state. Becoming hidden restores it if marked active: the
     * route comes from its database by id and storage, or from the saved file path with the type
     * from its last three characters, e.g. "/r/Ride.GPX" gives gpx. Route, tracking and alarms are
     * restored on the handler, alarms only when tracking was on, then start2 and onStart run.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            tasks.deleteFile("ESTADO_RutaTracker");
        } else {
            Bundle state = tasks.loadBundle("ESTADO_RutaTracker", null);
            if (state != null && state.getBoolean("activo", false)) {
                long routeId = state.getLong("ruta", -1);
                Track track = null;
                if (routeId > -1) {
                    DbLocation location = DbLocation.valueOf(state.getString("aw"));
                    track = Track.loadTrack(routeId, false, true, true, false, location);
                } else {
                    String filePath = state.getString("rutaFile");
                    if (filePath != null) {
                        String type = filePath.substring(filePath.length() - 3, filePath.length()).toLowerCase(Locale.getDefault());
                        track = RutaTracker.loadRoute(filePath, null, type, false);
                        if (track != null) track.description = filePath;
                    }
                }
                // Saved POIs are loaded before setRoute runs, so setRoute filters them against the
                // restored route.
                loadSavedRoutes();
                if (track != null) {
                    boolean isTracking = state.getBoolean("tracking", false);
                    boolean routeAlarm = state.getBoolean("avisadorAlejamiento", false);
                    boolean wptAlarm = state.getBoolean("avisadorWpt", false);
                    final Track restored = track;
                    app.postOnHandler(new Runnable() {
                        @Override
                        public void run() {
                            setRoute(restored);
                            if (isTracking) {
                                setTracking(1);
                            }
                            if (isTracking && routeAlarm) {
                                enableRouteAlarm();
                            } else {
                                disableRouteAlarm();
                            }
                            if (isTracking && wptAlarm) {
                                enableWptAlarm();
                            } else {
                                disableWptAlarm();
                            }
                            start2();
                            onStart();
                        }
                    });
                } else {
                    start2();
                    onStart();
                }
            }
        }
    }

    /**
     * Gathers POIs from each of three route databases whose file exists; an exception keeps
     * whatever was gathered so far, and the result goes through setPlannedWaypoints.
     */
    public void loadSavedRoutes() {
        ArrayList<Waypoint> tmp1;
        ArrayList<Waypoint> pois = new ArrayList<Waypoint>();
        try {
            final TrackDatabase savedDb = TrackDatabase.getInstance(DbLocation.RUTASAW);
            if (savedDb.dbFileExists()) {
                tmp1 = savedDb.getRoutePois(true);
                pois.addAll(tmp1);
            }
            final TrackDatabase clubDb = TrackDatabase.getInstance(DbLocation.RUTAS_CLUB);
            if (clubDb.dbFileExists()) {
                tmp1 = clubDb.getSpecialPois(true);
                pois.addAll(tmp1);
            }
            final TrackDatabase clubsDb = TrackDatabase.getInstance(DbLocation.RUTAS_CLUBS_AW);
            if (clubsDb.dbFileExists()) {
                tmp1 = clubsDb.getSpecialPois(true);
                pois.addAll(tmp1);
            }
        } catch (Exception e) {
        }
        setPlannedWaypoints(pois);
    }

    /**
     * Turns each cached city into a waypoint for zoom 0 to 14 whose text joins its two rank values
     * with "<br />"; replaces the city layer, stamps the load time and reprojects.
     */
    public void loadCachedRoutes() {
        // cities -> cacheLayer
        City[] cities = Aplicacion.instance.getLocalTrackStore().getCities();
        ArrayList<Waypoint> points = new ArrayList<Waypoint>();
        Waypoint wpt;
        for (City city : cities) {
            wpt = new Waypoint(cacheLayer, 0, 0, city.longitude, city.latitude, 0, new Date(), 1200, city.sortKey, app.getResources().getString(R.string.aw_col_routes, String.valueOf(city.rankOne), "<br />", String.valueOf(city.rankTwo)));
            wpt.maxZoom = 14;
            wpt.minZoom = 0;
            points.add(wpt);
        }
        cacheLayer.waypoints = points;
        lastUpdateTime = System.currentTimeMillis();
        updateScreenPoints(mapSource, mapSourceIndex);
    }

    @Override
    public void onCitiesLoaded(City[] cities) {
        loadCachedRoutes();
    }

    /**
     * Inside the first branch the state is not CREATED, so "activo" is always true. With a route
     * it stores the database id and storage, or else the file path, plus tracking and alarm flags;
     * without a route the old file is deleted and a bundle holding only "activo" is written, so a
     * restore starts the module with no route.
     */
    public void saveState() {
        if (state != LifecycleState.CREATED) {
            Bundle toSave = new Bundle();
            toSave.putBoolean("activo", state == LifecycleState.CREATED ? false : true);
            if (hasRoute()) {
                if (route.databaseId > -1) {
                    toSave.putLong("ruta", route.databaseId);
                    toSave.putString("aw", route.storage.toString());
                } else if (route.description != null) {
                    toSave.putString("rutaFile", route.description);
                }
                toSave.putBoolean("tracking", tracking);
                toSave.putBoolean("avisadorAlejamiento", routeAlarmEnabled);
                toSave.putBoolean("avisadorWpt", wptAlarmEnabled);
            } else {
                tasks.deleteFile("ESTADO_RutaTracker");
            }
            tasks.saveBundle(toSave, "ESTADO_RutaTracker");
        } else {
            tasks.deleteFile("ESTADO_RutaTracker");
        }
    }

    /**
     * Bit flags: 1 tracking, 8 waypoint alarm, 16 off-route alarm, e.g. tracking with only the
     * off-route alarm gives 17.
     */
    public int getStateFlags() {
        return (tracking ? 1 : 0) + (routeAlarmEnabled ? 16 : 0) + (wptAlarmEnabled ? 8 : 0);
    }

    /**
     * Each styled paint stamps a shape repeatedly along the path, after rounding corners with
     * radius zoomStrokeWidth; ComposePathEffect applies its second effect first. Sizes and spacing
     * divide by zoomScale like the stroke width.
     */
    private void updatePathEffects() {
        float zoomStrokeWidth = 1f * density * Aplicacion.instance.settings.lineScale / zoomScale;
        CornerPathEffect effect = new CornerPathEffect(zoomStrokeWidth);
        PathDashPathEffect effect2 = new PathDashPathEffect(makeRingPath(), 2f * density * Aplicacion.instance.settings.radiusScale / zoomScale, 0, PathDashPathEffect.Style.ROTATE);
        ComposePathEffect compositeEffect = new ComposePathEffect(effect2, effect);
        misRutasPaint.setPathEffect(compositeEffect);
        effect2 = new PathDashPathEffect(makeCirclePath(), zoomStrokeWidth, 0, PathDashPathEffect.Style.ROTATE);
        compositeEffect = new ComposePathEffect(effect2, effect);
        sawRoutePaint.setPathEffect(compositeEffect);
        // Side bands use shapes 2 long stamped every 2, so they join into a continuous band; the
        // rectangle dashes are 8 long every 14, leaving gaps of 6, all in units of
        // density/zoomScale.
        effect2 = new PathDashPathEffect(makeDownTrianglePath(), 2f * density / zoomScale, 0, PathDashPathEffect.Style.ROTATE);
        compositeEffect = new ComposePathEffect(effect2, effect);
        sawStrokePaint.setPathEffect(compositeEffect);
        effect2 = new PathDashPathEffect(makeUpTrianglePath(), 2f * density / zoomScale, 0, PathDashPathEffect.Style.ROTATE);
        compositeEffect = new ComposePathEffect(effect2, effect);
        sawAltBorderPaint.setPathEffect(compositeEffect);
        effect2 = new PathDashPathEffect(makeRectPath(), 14f * density / zoomScale, 0, PathDashPathEffect.Style.ROTATE);
        compositeEffect = new ComposePathEffect(effect2, effect);
        dashPaint.setPathEffect(compositeEffect);
    }

    /**
     * Dot with radius one fifth of the line width, stamped every line width along the centre of
     * RUTASAW routes.
     */
    private Path makeCirclePath() {
        Path path = new Path();
        float radius = 1f * density * Aplicacion.instance.settings.lineScale / zoomScale;
        path.addCircle(0, 0, radius / 5, Direction.CW);
        return path;
    }

    /**
     * Builds a rectangle 2·factor long along the path, lying from baseWidth/2.2 to baseWidth on
     * the positive side of the line; ROTATE stamping turns it into a band beside the route.
     */
    private Path makeUpTrianglePath() {
        Path path = new Path();
        float factor = density / zoomScale;
        float baseWidth = 1f * factor * Aplicacion.instance.settings.lineScale;
        float topY = 0;
        float topX = baseWidth / 2.2f;
        path.moveTo(topY, topX);
        path.lineTo(topY, baseWidth);
        path.lineTo(2 * factor, baseWidth);
        path.lineTo(2 * factor, topX);
        path.lineTo(topY, topX);
        return path;
    }

    /**
     * Same rectangle as makeUpTrianglePath but 8·factor long, used for dashes.
     */
    private Path makeRectPath() {
        Path path = new Path();
        float factor = density / zoomScale;
        float baseWidth = 1f * factor * Aplicacion.instance.settings.lineScale;
        float topY = 0;
        float topX = baseWidth / 2.2f;
        path.moveTo(topY, topX);
        path.lineTo(topY, baseWidth);
        path.lineTo(8 * factor, baseWidth);
        path.lineTo(8 * factor, topX);
        path.lineTo(topY, topX);
        return path;
    }

    /**
     * Mirror of makeUpTrianglePath on the negative side of the line.
     */
    private Path makeDownTrianglePath() {
        Path path = new Path();
        float factor = density / zoomScale;
        float baseWidth = 1f * factor * Aplicacion.instance.settings.lineScale;
        float topY = 0;
        float topX = -baseWidth / 2.2f;
        path.moveTo(topY, topX);
        path.lineTo(topY, -baseWidth);
        path.lineTo(2 * factor, -baseWidth);
        path.lineTo(2 * factor, topX);
        path.lineTo(topY, topX);
        return path;
    }

    /**
     * Circle of radius radiusScale·density/zoomScale, stamped at twice its radius so neighbours
     * touch, for MISRUTAS routes.
     */
    private Path makeRingPath() {
        Path path = new Path();
        float radius = 1f * density * Aplicacion.instance.settings.radiusScale / zoomScale;
        path.addCircle(0, 0, radius, Direction.CW);
        return path;
    }

    static {
        routeColors = new HashMap<String, Integer>();
        routeColors.put("pav-a", Color.rgb(0xb4, 0xff, 0xff));
        routeColors.put("pav-b", Color.rgb(0x00, 0xff, 0xff));
        routeColors.put("pav-c", Color.rgb(0x32, 0xb6, 0xba));
        routeColors.put("pav-d", Color.rgb(0x2d, 0x80, 0xd2));
        routeColors.put("pav-e", Color.rgb(0x2b, 0x30, 0xcd));
        routeColors.put("pav-CB", Color.rgb(0xcb, 0x00, 0xa0));
        routeColors.put("pav-CLUBS", Color.rgb(0x82, 0xd9, 0x1b));
        routeColors.put("pen-1-", Color.rgb(0x54, 0xdc, 0x0b));
        routeColors.put("pen-1+", Color.rgb(0x54, 0xdc, 0x0b));
        routeColors.put("pen-2+", Color.rgb(0xb1, 0xe9, 0x20));
        routeColors.put("pen-2-", Color.rgb(0xb1, 0xe9, 0x20));
        routeColors.put("pen-3-", Color.rgb(0xf2, 0xda, 0x36));
        routeColors.put("pen-3+", Color.rgb(0xf2, 0xda, 0x36));
        routeColors.put("pen-4-", Color.rgb(0xff, 0x88, 0x02));
        routeColors.put("pen-4+", Color.rgb(0xff, 0x88, 0x02));
        routeColors.put("pen-5-", Color.rgb(0xfd, 0x0d, 0x11));
        routeColors.put("pen-5+", Color.rgb(0xfd, 0x0d, 0x11));
        // Runs when the class loads, so Aplicacion.instance and its settings must already exist by
        // then.
        density = Aplicacion.instance.settings.density;
    }

}
