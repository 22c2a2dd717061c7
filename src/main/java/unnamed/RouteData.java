/*
 * Plain value types for a computed route, and a callback that delivers one. Every field is final
 * and set only by a constructor, while the points and waypoints lists stay mutable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds route data and the interface to report a route result.
 */
public class RouteData {

    /**
     * A route with its points and waypoints.
     */
    public static class Route {

        /**
         * The points of the route.
         */
        public final List<Point> points = new ArrayList<Route.Point>();
        /**
         * The waypoints of the route.
         */
        public final List<Waypoint> waypoints = new ArrayList<Route.Waypoint>();
        /**
         * The total distance of the route.
         */
        public final double distance;
        public final int level;

        /**
         * distance and level are fixed at construction; both lists start empty and are filled
         * afterwards.
         */
        public Route(double distance, int level) {
            this.distance = distance;
            this.level = level;
        }

        /**
         * Point and Waypoint are inner classes, not static ones, so each instance needs an
         * enclosing Route and is created as route.new Point(lat, lon).
         */
        public class Point {
            public final double latitude;
            public final double longitude;

            public Point(double latitude, double longitude) {
                this.latitude = latitude;
                this.longitude = longitude;
            }
        }

        public class Waypoint {
            public final double longitude;
            public final double latitude;
            public final int index;
            public final int type;
            public final double altitude;
            public final String description;
            public final String name;
            public final int iconId;
            public final int colorId;

            /**
             * Unlike Point, this constructor takes longitude before latitude, and altitude before
             * type.
             */
            public Waypoint(String name, double longitude, double latitude, int index, double altitude,
                    int type, String description, int iconId, int colorId) {
                this.name = name;
                this.altitude = altitude;
                this.index = index;
                this.longitude = longitude;
                this.latitude = latitude;
                this.description = description;
                this.type = type;
                this.iconId=iconId;
                this.colorId=colorId;
            }
        }
    }

    public interface RouteListener {

        void onResult(Route route, int state, String message); 
    }
}
