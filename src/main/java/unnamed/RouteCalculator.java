package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates a route through the points of a drafted track with GraphHopperRouteClient and hands
 * the result to a Handler as message 5656742: arg1 0 with the calculated Track in obj, or arg1 1
 * with the error text in obj.
 */
public class RouteCalculator {

    public static final int MSG_ROUTE = 5656742;

    private volatile boolean cancelled;

    /**
     * A cancelled calculation drops its result; nothing is sent to the handler.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * @param draft   track whose current segment holds the points to join, first is the start
     * @param type    vehicle of the routing service ("foot", "bike", "car")
     * @param options unused
     * @param locale  language of the instructions, e.g. "en_US"
     * @param extra   unused
     * @param handler receives the result on its looper
     */
    public void calculate(Track draft, String type, Object options, String locale, Object extra, final Handler handler) {
        // The draft is copied now, because the caller clears it while the request runs.
        final List<TrackPoint> points = new ArrayList<TrackPoint>(draft.currentSegment.points);
        final List<Waypoint> userWaypoints = new ArrayList<Waypoint>(draft.waypoints);
        new GraphHopperRouteClient().requestRoute(points, type, locale, new RouteData.RouteListener() {
            @Override
            public void onResult(RouteData.Route route, int state, String message) {
                if (cancelled || handler == null)
                    return;
                if (state != 0 || route == null) {
                    handler.obtainMessage(MSG_ROUTE, 1, 0, message).sendToTarget();
                    return;
                }
                handler.obtainMessage(MSG_ROUTE, 0, 0, toTrack(route, userWaypoints)).sendToTarget();
            }
        });
    }

    private static Track toTrack(RouteData.Route route, List<Waypoint> userWaypoints) {
        Track track = new Track().activate();
        for (RouteData.Route.Point p : route.points) {
            track.currentSegment.points.add(new TrackPoint(p.longitude, p.latitude, 0f, 0L));
            // Route bounds as the track loaders collect them (ActivityMap2.showRoute fits them on screen).
            if (p.latitude > track.maxLatitude) track.maxLatitude = p.latitude;
            if (p.latitude < track.minLatitude) track.minLatitude = p.latitude;
            if (p.longitude > track.maxLongitude) track.maxLongitude = p.longitude;
            if (p.longitude < track.minLongitude) track.minLongitude = p.longitude;
        }
        for (Waypoint w : userWaypoints) {
            w.parentTrack = track;
            track.waypoints.add(w);
        }
        // The Waypoint constructor takes longitude first.
        for (RouteData.Route.Waypoint w : route.waypoints) {
            track.waypoints.add(new Waypoint(track, 0, 0, w.longitude, w.latitude, 0f, null, 0, w.name, null));
        }
        track.recalculateStats(true);
        return track;
    }
}
