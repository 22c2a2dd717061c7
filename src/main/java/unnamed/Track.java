package unnamed;

import android.database.SQLException;
import android.os.Handler;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.TrackDatabase.DbLocation;

/**
 * Track attributes together with its segments, waypoints and attachments.
 */
public class Track {
    /**
     * Stays -1 until save succeeds. addPoint copies it into each waypoint's parentId, so save the
     * track before adding points.
     */
    public long databaseId = -1;
    public long creationTime = -1;
    public ReentrantReadWriteLock segmentLock = new ReentrantReadWriteLock();
    public ReentrantReadWriteLock pointLock = new ReentrantReadWriteLock();
    public Segment currentSegment;
    public float distance;
    public double totalAscent;
    public double totalDescent;
    public double averageSpeed;
    public double averageMovingSpeed;
    public long duration;
    public long pausedTime;
    public long movingTime;
    public long stoppedTime;
    public double maxSpeed;
    public String name;
    public String category = "";
    public String author = "";
    public String device = "";
    public int colorIndex;
    public String date = "";
    public int pointTotal;
    public String location = "";
    /**
     * Minimums and maximums start at the opposite extreme so the first real value replaces them.
     */
    public double maxAltitude = -Double.MAX_VALUE;
    public double minAltitude = Double.MAX_VALUE;
    public double latitude = 999.0;
    public double longitude = 999.0;
    public double maxLatitude = -Double.MAX_VALUE;
    public double minLatitude = Double.MAX_VALUE;
    public double maxLongitude = -Double.MAX_VALUE;
    public double minLongitude = Double.MAX_VALUE;
    public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(0);
    public ArrayList<Segment> segments = new ArrayList<Segment>(0);
    public ArrayList<MediaAttachment> attachments = new ArrayList<MediaAttachment>();
    public String description;
    public String comments = "";
    public Date createdAt = new Date();
    public int lineStyle;
    public TrackDatabase.DbLocation storage = TrackDatabase.DbLocation.MISRUTAS;
    private RouteTrack session;

    public Track() {
        // In this pattern, kk gives the hour as 1-24.
        date = DateFormat.format("yyyy-MM-dd kk:mm", createdAt).toString();
    }

    /**
     * @return true if the track is stored in the MISRUTAS database.
     */
    public boolean isRoute() {
        return storage == DbLocation.MISRUTAS;
    }

    /**
     * Returns session associated with this track, if any.
     * @return Session associated with this track.
     */
    public RouteTrack getSession() {
        return session;
    }

    /**
     * Associates a session with this track and links it to the track's database id.
     * @param session Session to associate
     */
    public void setSession(RouteTrack session) {
        this.session = session;
        // A null session drops the link but leaves the old session's routeId unchanged.
        if (session != null) {
            session.routeId = databaseId;
        }
    }

    /**
     * Makes sure there is an empty segment to hold incoming data points.
     *
     * @return This track
     */
    public Track activate() {
        currentOrNewSegment();

        return this;
    }

    /**
     * @return total number of points in all segments.
     */
    public int countPoints() {
        int x = 0;

        for (Segment s : segments) {
            x += s.points.size();
        }

        return x;
    }

    /**
     * If the last segment has no data, it is reused; otherwise a new segment is added.
     *
     * @return The current segment
     */
    public Segment currentOrNewSegment() {
        // Reuses an empty last segment, otherwise appends a new one named by its position, e.g.
        // the third becomes "Segment 3". startTime is reset to now on every call.
        int lastIdx = segments.size();

        // Reuse last segment if it had no data points
        if (lastIdx > 0 && segments.get(lastIdx - 1).points.size() == 0) {
            currentSegment = segments.get(lastIdx - 1);
        }

        if (currentSegment == null || currentSegment.points.size() > 0) {
            try {
                segmentLock.writeLock().lock();
                currentSegment = new Segment();
                currentSegment.name = "Segment " + (segments.size() + 1);
                segments.add(currentSegment);
            } finally {
                segmentLock.writeLock().unlock();
            }
        }
        currentSegment.startTime = System.currentTimeMillis();
        return currentSegment;
    }

    /**
     * Returns the very first track point of all segments.
     *
     * @return First track point of this track
     */
    public TrackPoint firstTrackPoint() {
        try {
            segmentLock.readLock().lock();

            for (Segment s : segments) {
                if (s.points.size() > 0)
                    return s.points.get(0);
            }
            return null;
        } finally {
            segmentLock.readLock().unlock();
        }
    }

    /**
     * @return The last track point of all segments
     */
    public TrackPoint lastTrackPoint() {
        // Empty segments are skipped. The result is the last point of the last non-empty segment,
        // or null.
        TrackPoint l = null;
        try {
            segmentLock.readLock().lock();

            for (Segment s : segments) {
                int ptc = s.points.size();
                if (ptc > 0) l = s.points.get(ptc - 1);
            }
        } finally {
            segmentLock.readLock().unlock();
        }

        return l;
    }

    /**
     * @return The first Waypoint of this track
     */
    public Waypoint firstWaypoint() {
        try {
            pointLock.readLock().lock();
            if (waypoints.size() > 0)
                return waypoints.get(0);
            else
                return null;
        } finally {
            pointLock.readLock().unlock();
        }
    }

    /**
     * Returns the last added waypoint visible at the given zoom that contains the given pixel.
     */
    public Waypoint findWaypoint(int x, int y, float resolution, int zoom) {
        // Converted to its reciprocal once, so containsPoint multiplies instead of dividing for
        // each waypoint.
        resolution = 1.0f / resolution;     // precache divide-by
        try {
            pointLock.readLock().lock();

            // Search backwards so the point drawn on top is found first
            for (int i = waypoints.size() - 1; i > -1; i--) {
                Waypoint wp = waypoints.get(i);
                if (wp.maxZoom >= zoom && wp.minZoom <= zoom && wp.containsPoint(x, y, resolution)) {
                    return wp;
                }
            }
            return null;
        } finally {
            pointLock.readLock().unlock();
        }
    }

    /**
     * Adds a point, linked to this track, to the current collection. If force is set, a point with the same id
     * is replaced and its order is kept.
     *
     * @param waypoint Point to add
     * @param force    Override duplicate point
     */
    public void addPoint(Waypoint waypoint, boolean force) {
        // A null waypoint is ignored.
        if (waypoint != null) {
            try {
                Waypoint old = null;

                waypoint.parentId = databaseId;
                // Save unsaved points first so they get an id.
                if (waypoint.dbId == -1) {
                    waypoint.save();
                }

                pointLock.writeLock().lock();
                // With force, a waypoint with the same dbId is replaced and its sortOrder kept.
                // The new one is appended at the end of the list, so it is now found first by
                // findWaypoint. If nothing matches, sortOrder stays as it was.
                if (force) for (Waypoint p : waypoints) {
                    if (p.dbId == waypoint.dbId) {
                        old = p;
                        waypoint.sortOrder = old.sortOrder;
                        break;
                    }
                }
                else
                    waypoint.sortOrder = waypoints.size() + 1;

                if (old != null) {
                    waypoints.remove(old);
                }

                waypoints.add(waypoint);
            } finally {
                pointLock.writeLock().unlock();
            }
        }
    }

    /**
     * Loads the track with the given id, or returns null if the database is missing or fails.
     */
    public static Track loadTrack(long id, boolean detailed, boolean points, boolean overview, boolean verified, DbLocation from) {
        // Returns null when the database file is missing or the query throws SQLException.
        TrackDatabase tdb = TrackDatabase.getInstance(from);
        Track calc = null;
        try {
            if (tdb.dbFileExists())
                calc = tdb.loadTrack(id, detailed, points, overview, verified);
        } catch (SQLException e) {
        }

        return calc;
    }

    /**
     * These loaders return an empty list when the file is missing or the query fails.
     */
    public static ArrayList<Track> loadTracks(boolean detailed, boolean points, boolean overview, boolean verified, DbLocation from) {
        ArrayList<Track> sessions = new ArrayList<Track>();
        TrackDatabase tdb = TrackDatabase.getInstance(from);
        try {
            if (tdb.dbFileExists())
                sessions = tdb.queryTracks(sessions, points, detailed, overview, verified);
        } catch (SQLException e) {
        }

        return sessions;
    }

    public static ArrayList<Track> loadTrackList(boolean detailed, boolean points, boolean overview, boolean verified, DbLocation from) {
        ArrayList<Track> sessions = new ArrayList<Track>();
        TrackDatabase tdb = TrackDatabase.getInstance(from);
        try {
            if (tdb.dbFileExists())
                sessions = tdb.queryOtherTracks(sessions, points, detailed, overview, verified);
        } catch (SQLException e) {
        }

        return sessions;
    }

    public static ArrayList<Track> loadRecentTracks(boolean detailed, boolean points, boolean overview, boolean verified, DbLocation from) {
        ArrayList<Track> sessions = new ArrayList<Track>();
        TrackDatabase tdb = TrackDatabase.getInstance(from);
        try {
            if (tdb.dbFileExists())
                sessions = tdb.queryUserTracks(sessions, points, detailed, overview, verified);
        } catch (SQLException e) {
        }

        return sessions;
    }

    public static ArrayList<Track> loadNearbyTracks(boolean detailed, boolean points, boolean overview, boolean verified, DbLocation from) {
        ArrayList<Track> sessions = new ArrayList<Track>();
        TrackDatabase tdb = TrackDatabase.getInstance(from);
        try {
            if (tdb.dbFileExists())
                sessions = tdb.queryTracksInGroup(sessions, points, detailed, overview, verified);
        } catch (SQLException e) {
        }

        return sessions;
    }

    /**
     * Returns the new id, or -1 after a SQLException.
     */
    public long save() {
        try {
            databaseId = TrackDatabase.getInstance(storage).insertTrack(this, false);
        } catch (SQLException e) {
            databaseId = -1;
        }
        return databaseId;
    }

    /**
     * Returns false in every case. SQL errors are swallowed.
     */
    public boolean delete() {
        try {
            TrackDatabase.getInstance(storage).updateTrack(this);
        } catch (SQLException e) {
        }
        return false;
    }

    public boolean erase() {
        try {
            TrackDatabase.getInstance(storage).deleteSegment(this);
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * Saves on a new thread. The handler, if any, gets one message code on failure and another on
     * success.
     */
    public void flushAsync(final Handler handler) {
        Thread flushThread = new Thread() {
            public void run() {
                try {
                    TrackDatabase tdb = TrackDatabase.getInstance(storage);
                    tdb.saveTrack(Track.this);
                } catch (SQLException e) {
                    // notify error to UI
                    if (handler != null)
                        handler.sendEmptyMessage(268431362);
                    return;
                }
                // notify success to UI
                if (handler != null)
                    handler.sendEmptyMessage(268431361);
            }
        };

        flushThread.start();
    }

    public boolean persist() {
        try {
            TrackDatabase tdb = TrackDatabase.getInstance(storage);
            tdb.saveTrack(Track.this);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * @param handler       Gets a message on completion of this operation, or on error.
     * @param onlyTransient Passed on to the database
     */
    public void updateAsync(final Handler handler, final boolean onlyTransient) {
        // The message code depends on what deleteTrack returns. A SQLException counts as false.
        Thread deleteThread = new Thread() {
            public void run() {
                boolean deleted = false;
                try {
                    TrackDatabase tdb = TrackDatabase.getInstance(storage);
                    deleted = tdb.deleteTrack(Track.this, onlyTransient);
                } catch (SQLException e) {
                }
                if (handler != null)
                    handler.sendEmptyMessage(deleted ? 268431363 : 268431364);
            }
        };

        deleteThread.start();
    }

    /**
     * The waypoints list is swapped under the write lock, so readers holding the read lock never
     * see the swap halfway. No message is sent after a SQLException.
     */
    public void loadPointsAsync(final Handler handler) {
        Thread loadThread = new Thread() {
            public void run() {
                try {
                    TrackDatabase tdb = TrackDatabase.getInstance(storage);
                    pointLock.writeLock().lock();
                    waypoints = tdb.getPoisOfTrack(Track.this, false);
                    if (handler != null)
                        handler.sendEmptyMessage(268431365);
                } catch (SQLException e) {
                    return;
                } finally {
                    pointLock.writeLock().unlock();
                }
            }
        };

        loadThread.start();
    }

    /**
     * Uses these computeStats slots: 0 distance, 1 speed, 2 ascent, 3 descent, 4 and 5 max and min
     * altitude, 6 moving, 7 stopped, 10 max speed, 11 paused.
     */
    public void recalculateStats(boolean verbose) {
        distance = 0.0f;
        pausedTime = 0;
        movingTime = 0;
        stoppedTime = 0;
        maxAltitude = -Double.MAX_VALUE;
        minAltitude = Double.MAX_VALUE;
        averageSpeed = 0.0;
        averageMovingSpeed = 0.0;
        maxSpeed = 0.0;
        totalAscent = 0.0;
        totalDescent = 0.0;
        long fullDuration = 0;

        for (Segment s : segments) {
            double[] stats = ChartDataBuilder.computeStats(s, verbose);
            s.distance = (float) stats[0];
            distance += s.distance;

            // Fix for broken time values.
            int c = s.points.size();
            // A segment with fewer than two points keeps its stored startTime and duration.
            if (c > 1) try {
                s.startTime = s.points.get(0).time;
                s.duration = s.points.get(c - 1).time - s.startTime;
            } catch (Exception e1) {
                s.startTime = System.currentTimeMillis();
                s.duration = 0;
            }
            fullDuration += s.duration;
            s.movingTime = (long) stats[6];
            s.stoppedTime = (long) stats[7];
            movingTime += s.movingTime;
            stoppedTime += s.stoppedTime;
            s.pausedTime = (long) stats[11];
            pausedTime += s.pausedTime;
            s.maxAltitude = stats[4];
            s.minAltitude = stats[5];
            if (s.maxAltitude > maxAltitude) maxAltitude = s.maxAltitude;
            if (s.minAltitude < minAltitude) minAltitude = s.minAltitude;
            s.speed = stats[1];
            s.prevSpeed = s.speed;
            s.maxSpeed = stats[10];
            // Used only when a pause was recorded. For example, distance 2.0, duration 600000 and
            // paused 120000 give 2000 / 480000 ≈ 0.00417.
            if (s.pausedTime != 0 && (s.duration - s.pausedTime) > 0)
                s.averageSpeed = (s.distance * 1000.0f) / (s.duration - s.pausedTime);
            else
                s.averageSpeed = s.speed;
            s.ascent = stats[2];
            s.descent = stats[3];
            totalAscent += s.ascent;
            totalDescent += s.descent;
            if (stats[10] > maxSpeed) maxSpeed = stats[10];
        }

        // If the segments add up to 0, the previous duration is kept.
        if (fullDuration > 0) duration = fullDuration;

        if (fullDuration > 0) averageSpeed = (distance * 1000.0) / fullDuration;

        // Set only when some time is left after pauses. Otherwise the value reset to 0 above
        // stays.
        if ((fullDuration - pausedTime) > 0)
            averageMovingSpeed = (distance * 1000.0) / (fullDuration - pausedTime);
    }

    /**
     * Repeats passes while the count is at least totalPoints, so it ends strictly below. Each pass
     * halves every segment at or above its share. For example, 1000 over 2 segments gives a share
     * of 500 each.
     */
    public void reduceTo(int totalPoints) {
        while (countPoints() >= totalPoints) {            //recorre todos los segment que contiene la ruta, thinning at least 1 time
            int before = countPoints();
            for (Segment m : segments)
                thinSegment(m, totalPoints / segments.size());            //set max number of points for each segment to be thinned
            if (countPoints() == before) break;
        }
    }

    /**
     * Keeps the even indices below c - 1 plus the last point. For example, c = 5 keeps 0, 2, 4 and
     * c = 6 keeps 0, 2, 4, 5. Returns unchanged when c < totalPoints.
     */
    public void thinSegment(Segment m, int totalPoints) {
        int c = m.points.size();
        if (c < totalPoints || c < 3) return;//already reduced

        List<TrackPoint> tmpPoints = new ArrayList<TrackPoint>(c / 2 + 1);
        try { //works on a copy of points
            segmentLock.readLock().lock();
            // Keep every second point
            for (int i = 0; i < c - 1; i += 2) {
                tmpPoints.add(m.points.get(i));
            }
            // Always save the last point.
            tmpPoints.add(m.points.get(c - 1));
        } finally {
            segmentLock.readLock().unlock();
        }

        try { //adds tmpPoints that are after thinning process
            // The copy is built under the read lock and swapped in under the write lock.
            segmentLock.writeLock().lock();
            m.points.clear();
            m.points.addAll(tmpPoints);
            // Keeps pointCount equal to the thinned list size.
            m.pointCount = tmpPoints.size();
        } finally {
            segmentLock.writeLock().unlock();
        }
    }

    /**
     * A non-static inner class, so each Segment holds a reference to the Track that created it.
     */
    public class Segment {
        public long dbId = -1;
        public String name;
        public String comment;
        public int strokeColor = 0xFFCD7EFF;
        public int fillColor = 0xFFCD7EFF;
        public ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(0);
        public long startTime;
        public long duration;
        public long pausedTime;
        public long movingTime;
        public long stoppedTime;
        public double maxAltitude = -Double.MAX_VALUE;
        public double minAltitude = Double.MAX_VALUE;
        public double speed;
        public double prevSpeed;
        public float distance;
        public double averageSpeed;
        public int colorValue;
        public int lineWidth;
        public double maxSpeed;
        public double ascent;
        public double descent;
        public int pointCount;
        public float elevationGain;
        public boolean visible;
        public String label;
        public boolean closed;
    }
}
