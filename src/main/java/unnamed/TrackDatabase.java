/*
 * Stores location tracks with their segments and points, POIs with subtype codes, attachment rows,
 * XORed photo blobs, heart-rate readings and track-to-POI links in one SQLite file per DbLocation,
 * with one cached instance per location except TO_JOIN. Every public method wraps its work in
 * openDatabase and release, which share one connection counted by openCount, so a method can call
 * another (saveTrack calls updatePoi and saveHeartRate) inside its own transaction without
 * reopening the file. Construction runs migrate, which adds missing columns to an existing file
 * and stamps it version 6, while openDatabase builds the full schema when the MISRUTAS file is
 * absent. Track, Segment and Waypoint objects become rows through insertTrack, saveTrack and
 * savePoi, and readTrack and readPoi rebuild them by fixed column index. A POI whose uid is
 * already stored is updated and linked to a track rather than copied, and transferUserData relies
 * on this to merge the TO_JOIN file into this one.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Each instance wraps the SQLite file named by its DbLocation. All access goes through the shared
 * connection in database, guarded by the openCount reference count and by the synchronized methods
 * of the instance.
 */
public class TrackDatabase {

    private static final String logTag = "aswings--" + TrackDatabase.class.getSimpleName() + "-->";
    /**
     * Key XORed over the first bytes of every photo and thumbnail blob by xorBytes, both on write
     * and on read, so stored bytes only match the original after the same key is applied again.
     */
    private static final byte[] xorKey = "XOR_KEY_PLACEHOLDER".getBytes();
    /**
     * One cached instance per location; getInstance fills these on first request and reuses them
     * afterwards, but never caches TO_JOIN.
     */
    private static TrackDatabase instanceMisRutas;
    private static TrackDatabase instanceRutasAw;
    private static TrackDatabase instanceRutasClub;
    private static TrackDatabase instanceRutasClubsAw;
    /**
     * Pads POI ids to seven digits for generated names, e.g. id 42 becomes "0000042".
     */
    private final DecimalFormat idFormat = new DecimalFormat("0000000");
    protected Aplicacion app = Aplicacion.instance;
    protected DbLocation dbLocation;
    /**
     * Shared connection, opened by openDatabase when openCount goes from 0 to 1 and closed by
     * release when it returns to 0. Nested calls reuse it, so helpers such as updatePoi or
     * insertPhoto can run inside another method's transaction.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by release. Every method that opens must
     * release in a finally block, or the count never returns to zero and the file stays open.
     */
    private int openCount;


    /**
     * Construction runs migrate, so an existing file gets the current column set before any other
     * method touches it.
     */
    protected TrackDatabase(DbLocation dbLocation) {
        this.dbLocation = dbLocation;
        migrate();

    }

    /**
     * Only upgrades files that already exist. A stored version other than 6, including the -1 that
     * getVersion returns when the version table cannot be read, triggers addMissingColumns and
     * then records 6. A file created later by openDatabase is already stamped 6 and is left alone.
     */
    public void migrate() {
        if (dbFileExists()) {
            int actualVersion = getVersion();
            int targetVersion = 6;
            if (targetVersion != actualVersion) {
                addMissingColumns();
                setVersion(targetVersion);
            }
        }

    }

    /**
     * Keeps the version table at a single row by deleting every row before inserting the new
     * value. Errors are swallowed, so a failed write simply makes migrate run again on the next
     * construction.
     */
    private void setVersion(int version) {
        try {
            openDatabase();
            ContentValues v = new ContentValues();
            v.put("_id", version);
            database.delete("version", null, null);
            database.insert("version", null, v);
        } catch (Exception e) {

        } finally {
            release();
        }

    }

    /**
     * Reads the first column of the first version row. An empty table, a missing table or any
     * other error leaves the result at -1.
     */
    private int getVersion() {
        int result = -1;
        try {
            openDatabase();
            Cursor cVersion = database.query("version", null, null, null, null, null, null);
            cVersion.moveToNext();
            result = cVersion.getInt(0);

        } catch (Exception e) {

        } finally {
            release();
        }
        return result;

    }

    /**
     * MISRUTAS, RUTAS_CLUB, RUTAS_CLUBS_AW and RUTASAW each map to one shared instance created on
     * first request. TO_JOIN returns a new instance on every call, so each call reruns migrate on
     * that file. RUTAS_AMIGOS and NONE reach the default branch and throw.
     */
    public static TrackDatabase getInstance(DbLocation dbType) {
        TrackDatabase db;
        switch (dbType) {
            case MISRUTAS:
                if (instanceMisRutas == null) {
                    instanceMisRutas = new TrackDatabase(dbType);
                }
                db = instanceMisRutas;
                break;
            case RUTAS_CLUB:
                if (instanceRutasClub == null) {
                    instanceRutasClub = new TrackDatabase(dbType);
                }
                db = instanceRutasClub;
                break;
            case RUTAS_CLUBS_AW:
                if (instanceRutasClubsAw == null) {
                    instanceRutasClubsAw = new TrackDatabase(dbType);
                }
                db = instanceRutasClubsAw;
                break;
            case RUTASAW:
                if (instanceRutasAw == null) {
                    instanceRutasAw = new TrackDatabase(dbType);
                }
                db = instanceRutasAw;
                break;
            case TO_JOIN:
                db = new TrackDatabase(dbType);
                break;
            default:
                throw new RuntimeException("BD erronea");
        }
        return db;
    }



    /**
     * Only checks that the path exists; it neither opens the file nor checks that it holds a
     * database.
     */
    public boolean dbFileExists() {
        File dbFile = new File(dbLocation.getPath());
        return dbFile.exists();
    }

    /**
     * Decrements without going below zero and closes the connection once the count is zero.
     * Closing only at zero keeps nested callers working on the same open connection.
     */
    private synchronized void release() {
        if (openCount > 0)
            openCount--;
        if (openCount == 0) {
            if (database != null) {
                database.close();
            }
        }

    }

    /**
     * Opens the file read-write (flags 0) only on the outermost call; nested calls just increment
     * openCount. A failed open is rethrown, except for MISRUTAS when its file does not exist, in
     * which case the file is created and given the full schema.
     */
    private synchronized void openDatabase() throws SQLiteException {

        if (openCount == 0) {
            try {
                database = SQLiteDatabase.openDatabase(dbLocation.getPath(), null, 0);
            } catch (SQLiteException sqle) {

                // Only the primary location is ever created from scratch. For any other location,
                // or for a MISRUTAS file that exists but cannot be opened, the exception
                // propagates and openCount is not incremented.
                if (dbLocation != DbLocation.MISRUTAS || new File(dbLocation.getPath()).exists()) {
                    throw sqle;
                } else {

                    try {
                        database = SQLiteDatabase.openOrCreateDatabase(dbLocation.getPath(), null);
                        // Dropping each table first means the create statements below cannot fail
                        // on a name that is already present.
                        database.execSQL("DROP TABLE IF EXISTS tracks");
                        database.execSQL("DROP TABLE IF EXISTS segments");
                        database.execSQL("DROP TABLE IF EXISTS trackpoints");
                        database.execSQL("DROP TABLE IF EXISTS pois");
                        database.execSQL("DROP TABLE IF EXISTS ext");
                        database.execSQL("DROP TABLE IF EXISTS heart");
                        database.execSQL("DROP TABLE IF EXISTS tracks_wpts");
                        database.execSQL("DROP TABLE IF EXISTS fotos");
                        database.execSQL("DROP TABLE IF EXISTS version");
                        database.execSQL("DROP TABLE IF EXISTS poi_subtipos");
                        // Coordinates default to 999 and trackidserver to -1 when an insert leaves
                        // them out.
                        database.execSQL("create table tracks (_id integer primary key autoincrement, trackname text, trackdescr text, trackfechaini integer, "
                                + "trackestado integer, tracktipo integer, trackdir text, trackciudad text, "
                                + "trackdescr_c text, trackclub text, tracklat real default 999, tracklon real default 999, trackpais text, trackidserver integer default -1, trackdificultad integer, trackuser text, trackpriv integer "
                                + ");");
                        database.execSQL("create table segments (_id integer primary key autoincrement, segname text, segdescr text, " +
                                "segfechaini integer, segfechafin integer, segtimeup integer, " +
                                "segtimedown integer, segmaxalt real, segminalt real, " +
                                "segavgspeed real, segupalt real, segdownalt real, " +
                                "segdist real, segtimemov integer, segtrack integer, " +
                                "segmaxspeed real, segpen integer, segpav integer" +
                                ");");
                        database.execSQL("create table trackpoints (_id integer primary key autoincrement, trkptlat real, trkptlon real, "
                                + "trkptalt real, trkpttime integer, trkpttrack integer, trkptseg integer"
                                + ");");
                        database.execSQL("create table pois (_id integer primary key autoincrement, poiname text, poidescr text, "
                                + "poilat real, poilon real, poialt real, poitime integer, "
                                + "poitipo integer, poiuri text, poitrack integer, poicache text, "
                                + "poifounddate integer, poinotes text, poiurl text, poiurlname text, "
                                + "poiciudad text, poidireccion text, poidesc_c text, poiuid text, "
                                + "poiprio integer, poiord integer, poiclub text, poisubtipo text"
                                + ", poipais text, poiidserver integer, poiuser text"
                                + ");");
                        database.execSQL("create table ext (_id integer primary key autoincrement, extpoi integer, "
                                + "exttipo integer, extsubtipo integer, extdata text ,exttrack integer"
                                + ");");
                        database.execSQL("create table heart (_id integer primary key autoincrement, hrtrack integer, "
                                + "hrbpm integer, hrposi integer, hrresp integer, hrtemp integer, hrdate integer"
                                + ");");
                        // The composite key lets a POI be linked to a given track only once;
                        // linkPoisToTracks depends on this to turn a repeated link into a failed
                        // insert.
                        database.execSQL("create table tracks_wpts (trk integer, wpt integer, ord integer, PRIMARY KEY (trk,wpt));");
                        database.execSQL("create table fotos (_id integer primary key autoincrement, fotopoi integer, fotofoto blob, fotothum blob);");
                        // Each row pairs a POI id with one of its subtype codes. The column is
                        // named like pois.poitipo so that getPoisByTypes can run the same where
                        // clause on both tables.
                        database.execSQL("create table poi_subtipos (_id integer, poitipo integer, PRIMARY KEY (_id,poitipo));");
                        database.execSQL("create table version (_id integer primary key);");
                        // A freshly created file is stamped version 6, which stops migrate from
                        // altering it again.
                        ContentValues v = new ContentValues();
                        v.put("_id", 6);
                        database.delete("version", null, null);
                        database.insert("version", null, v);

                    } catch (SQLiteException sqflin) {
                        // Clearing the field stops a half-created connection from being reused.
                        // openCount stays as it was because the throw skips the increment below.
                        database = null;
                        throw sqflin;
                    }
                }
            }
        }
        // Reached on the first open and on every nested open alike; each increment needs exactly
        // one matching release.
        openCount++;
    }

    /**
     * Migración de la BD. Se añaden las columnas nuevas en caso de no existir
     */
    public void addMissingColumns() {
        // Each ALTER runs in its own try, so a column that already exists only logs an error and
        // the remaining columns are still tried. No transaction is used, so columns added before a
        // failure stay added.
        try {
            openDatabase();
            //TRACKS
            try {
                database.execSQL("ALTER TABLE " + "tracks" + " ADD COLUMN " + "trackpais" + " text");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "tracks" + " ADD COLUMN " + "trackuser" + " text");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "tracks" + " ADD COLUMN " + "trackidserver" + " integer default -1");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "tracks" + " ADD COLUMN " + "trackdificultad" + " integer");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "tracks" + " ADD COLUMN " + "trackpriv" + " integer");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            //POIS
            try {
                database.execSQL("ALTER TABLE " + "pois" + " ADD COLUMN " + "poiidserver" + " integer default -1");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "pois" + " ADD COLUMN " + "poipais" + " text");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
            try {
                database.execSQL("ALTER TABLE " + "pois" + " ADD COLUMN " + "poiuser" + " text");
            } catch (Exception e) {
                Log.e(logTag, "error insertando columna");
            }
        } catch (Exception e) {
        } finally {
            release();
        }
    }

    /**
     * session.savedCount is the index of the first value not yet written. Only values from there on
     * are inserted, and then the marker moves to the end. For example, with 10 values and
     * savedCount 7, indexes 7 to 9 are written and savedCount becomes 10. Readings of zero or below
     * are skipped but still count as written.
     */
    public synchronized void saveHeartRate(RouteTrack session) {

        // A session not yet tied to a stored track (routeId -1) is left unsaved with savedCount
        // unchanged, so its readings are written by a later call once routeId is set.
        if (session.routeId != -1) {
            openDatabase();
            try {

                ContentValues v = new ContentValues();
                // When saveTrack or insertTrack calls this method, this transaction nests inside
                // the caller's connection, and the readings are committed together with the outer
                // transaction when one is open.
                database.beginTransaction();
                for (int index = session.savedCount; index < session.values.size(); index++) {
                    int heart = session.values.get(index);
                    if (heart > 0) {
                        v.put("hrtrack", session.routeId);
                        v.put("hrbpm", heart);
                        v.put("hrdate", session.timestamps.get(index));
                        database.insert("heart", null, v);
                        v.clear();
                    }


                }
                database.setTransactionSuccessful();
                database.endTransaction();
                // Moves the marker past every value, including readings skipped as zero or below,
                // so they are not examined again.
                session.savedCount = session.values.size();

            } finally {
                release();
            }
        }
    }

    /**
     * Heart readings are only read from the MISRUTAS file. Other locations, and tracks without
     * heart rows, give null.
     */
    public synchronized RouteTrack loadHeartRate(long trackId) {

        RouteTrack session = null;
        if (dbLocation != DbLocation.MISRUTAS)
            return session;
        openDatabase();
        try {
            Cursor c = database.query("heart", new String[]{"hrbpm", "hrresp", "hrdate"}, "hrtrack=" + trackId, null, null, null, null);
            int length = c.getCount();
            if (length > 0) {
                session = new RouteTrack();
                session.routeId = trackId;
                // maxPulse ends as the highest bpm, minPulse as the lowest, and meanPulse as the
                // mean of the positive readings. For readings 100, 120, 0 and 140, the zero is
                // skipped, maxPulse becomes 140 and meanPulse becomes 360 / 3 = 120.
                int fixed = 0;
                for (int i = 0; i < length; i++) {
                    c.moveToNext();
                    int bpm = c.getInt(0);
                    long time = c.getLong(2);
                    if (bpm > 0) {
                        session.values.add(bpm);
                        session.timestamps.add(time);
                        if (bpm > session.maxPulse)
                            session.maxPulse = bpm;
                        if(bpm < session.minPulse)
                            session.minPulse = bpm;
                        session.meanPulse += bpm;
                        fixed++;
                    }

                }
                if (fixed > 0)
                    session.meanPulse /= (float) fixed;
                // Marks every loaded value as already stored, so a later saveHeartRate on this
                // session writes only readings appended after the load.
                session.savedCount = session.values.size();
            }
            c.close();
        } finally {
            release();
        }

        return session;
    }

    /**
     * Track fields are stored under columns with different names (date in trackname, category in
     * trackdescr, author in trackpais, name in trackuser, creationTime in trackidserver,
     * colorIndex in trackdificultad, and so on). readTrack reads them back with the same pairing,
     * so both places must change together. trackestado is reset to 0 on every update, and
     * trackfechaini and trackdir are not written here.
     */
    public synchronized void updateTrack(Track track) throws SQLException {
        openDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put("trackname", track.date);
            v.put("trackdescr", track.category);
            v.put("tracktipo", track.pointTotal);
            v.put("trackdescr_c", track.device);
            v.put("trackciudad", track.location);
            v.put("trackpais", track.author);
            v.put("trackuser", track.name);
            v.put("trackpriv", track.lineStyle);
            v.put("trackidserver", track.creationTime);
            v.put("trackdificultad", track.colorIndex);
            v.put("trackclub", track.comments);
            v.put("tracklat", track.latitude);
            v.put("tracklon", track.longitude);
            v.put("trackestado", 0);

            database.update("tracks", v, "_id=" + track.databaseId, null);
            /**
             * Actualizar los POIs
             */
            v.clear();
            v.put("poiciudad", track.location);
            v.put("poipais", track.author);
            // Copies the track's location and author to every POI it owns through poitrack, but
            // not to POIs that are only linked through tracks_wpts.
            database.update("pois", v, "poitrack=" + track.databaseId, null);

            // Marks the in-memory track as stored in this location.
            track.storage = dbLocation;


        } finally {
            release();
        }


    }

    /**
     * Does nothing when the current segment was never stored. Otherwise it removes the segment's
     * points and row, resets its counters and runs saveTrack. If the segment still holds points in
     * memory, saveTrack writes it again as a new row, starting from its first point.
     */
    public synchronized void deleteSegment(Track track) throws SQLException {

        if (track.currentSegment.dbId != -1) {
            openDatabase();
            try {
                database.delete("trackpoints", "trkptseg=" + track.currentSegment.dbId, null);
                database.delete("segments", "_id=" + track.currentSegment.dbId, null);

            } finally {
                release();
            }
            track.currentSegment.pointCount = 0;
            track.currentSegment.dbId = -1;
            saveTrack(track);
        }


    }

    /**
     * Returns -1 when the database cannot be opened and 0 otherwise. Callers learn the outcome
     * from track.databaseId, which goes back to -1 for a new track whose save was rolled back. An
     * existing track's header row is not rewritten here; only its segments, newly attached
     * waypoints and heart readings are written.
     */
    public synchronized int saveTrack(Track track) {
        int i = -1;
        boolean newTrack = track.databaseId == -1;

        try {
            openDatabase();
        } catch (Exception e) {
            return i;
        }

        try {
            ContentValues v = new ContentValues();
            database.beginTransaction();
            // Only a track without a row gets its header inserted, and the id returned by the
            // insert is what the segment, waypoint and heart rows below refer to.
            if (track.databaseId == -1) {
                v.put("trackname", track.date);
                v.put("trackdescr", track.category);
                if (track.createdAt != null)
                    v.put("trackfechaini", track.createdAt.getTime());
                v.put("trackestado", 0);
                v.put("tracktipo", track.pointTotal);
                v.put("trackciudad", track.location);
                v.put("trackpais", track.author);
                v.put("trackuser", track.name);
                v.put("trackpriv", track.lineStyle);
                v.put("trackidserver", track.creationTime);
                v.put("trackdificultad", track.colorIndex);
                v.put("trackclub", track.comments);
                v.put("tracklat", track.latitude);
                v.put("tracklon", track.longitude);
                track.databaseId = database.insert("tracks", null, v);

            }

            // Segments are written only once the track has an id; a failed header insert leaves
            // databaseId at -1 and skips them.
            if (track.databaseId != -1 && track.currentSegment != null) {

                try {
                    track.segmentLock.readLock().lock();
                    for (Track.Segment segment : track.segments) {
                        // Every segment is written: one closed since the last save may have had
                        // points and statistics added while that save ran. Points are appended
                        // from pointCount on, so stored ones are not written twice.
                        insertSegment(track, segment, database);
                    }
                } finally {
                    track.segmentLock.readLock().unlock();
                }


            }
            try {
                track.pointLock.readLock().lock();
                for (Waypoint waypoint : track.waypoints) {
                    // Waypoints not yet owned by this track move to it: their address takes the
                    // track's location, and updatePoi rewrites the row on the same connection and
                    // transaction.
                    if (waypoint.parentId != track.databaseId) {
                        waypoint.address = track.location;
                        waypoint.parentId = track.databaseId;
                        updatePoi(waypoint, false);
                    }
                }
            } finally {
                track.pointLock.readLock().unlock();
            }

            // Heart readings are saved with the track's id, and their inserts nest inside this
            // transaction.
            RouteTrack session = track.getSession();
            if (session != null) {
                session.routeId = track.databaseId;
                saveHeartRate(session);

            }

            track.storage = dbLocation;
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            // Ending the transaction without marking it successful rolls back every row written in
            // this call. A new track also has its id reset to -1, so the next save inserts its
            // header again.
            if (database.inTransaction()) {
                database.endTransaction();
                if (newTrack)
                    track.databaseId = -1;
            }
        } finally {
            release();
        }
        return 0;
    }

    /**
     * Writes one segment inside the caller's transaction. Empty segments are skipped, the row is
     * inserted when dbId is -1 and updated otherwise, and only points from pointCount on are
     * appended, so repeated saves of a growing segment store each point once.
     */
    private void insertSegment(Track track, Track.Segment segment, SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        if (segment.points.size() > 0) {
            v.clear();
            if (segment.name != null) {
                v.put("segname", segment.name);
            }
            if (segment.comment != null) {
                v.put("segdescr", segment.comment);
            }
            v.put("segpen", segment.strokeColor);
            v.put("segpav", segment.fillColor);
            v.put("segfechaini", segment.startTime);
            // Stores the end time rather than the duration; readTrack turns it back into a
            // duration by subtracting segfechaini from segfechafin.
            v.put("segfechafin", segment.startTime + segment.duration);
            v.put("segtimeup", segment.movingTime);
            v.put("segtimedown", segment.stoppedTime);
            v.put("segmaxalt", segment.maxAltitude);
            v.put("segminalt", segment.minAltitude);
            v.put("segavgspeed", segment.speed);
            v.put("segupalt", segment.ascent);
            v.put("segdownalt", segment.descent);
            v.put("segdist", segment.distance);
            v.put("segtimemov", segment.pausedTime);
            v.put("segtrack", track.databaseId);
            v.put("segmaxspeed", segment.maxSpeed);
            if (segment.dbId == -1) {
                segment.dbId = db.insert("segments", null, v);

            } else {
                db.update("segments", v, "_id=" + segment.dbId, null)
                ;
            }
            track.storage = dbLocation;
            try {
                track.segmentLock.readLock().lock();
                int segSize = segment.points.size();
                long lastTime = 0;
                // pointCount can exceed the list size when a loaded segment was thinned after
                // readTrack set its count; clamping keeps the loop below within the list.
                if (segment.pointCount > segSize) {
                    Log.e(logTag, "error puntos de más!");
                    segment.pointCount = segSize;
                }
                // lastTime starts from the last point already stored, so the first new point is
                // compared with it.
                if (segment.pointCount > 0) {
                    lastTime = segment.points.get(segment.pointCount - 1).time;
                }
                for (int j = segment.pointCount; j < segSize; j++) {
                    TrackPoint punto = segment.points.get(j);
                    // A point older than the previous one is removed from the segment itself, and
                    // the index and size step back so the following point takes its place.
                    // Example: stored points end at time 100 and the new points have times 90 and
                    // 110; 90 is removed, 110 is written and pointCount grows by one.
                    if (punto.time < lastTime) {
                        segment.points.remove(punto);
                        segSize--;
                        j--;
                        continue;
                    }
                    lastTime = punto.time;
                    v.clear();
                    v.put("trkptlat", punto.latitude);
                    v.put("trkptlon", punto.longitude);
                    v.put("trkptalt", punto.altitude);
                    // A time of 0 leaves trkpttime null in the row.
                    if (punto.time != 0)
                        v.put("trkpttime", punto.time);
                    v.put("trkptseg", segment.dbId);

                    db.insert("trackpoints", null, v);
                    // Counting each written point keeps pointCount equal to the number of points
                    // stored for this segment.
                    segment.pointCount++;
                }
            } finally {
                track.segmentLock.readLock().unlock();
            }
        }


    }


    //INSERTAR RUTA//////////////////////////////////
    public synchronized long insertTrack(Track track, boolean joiningOldDb) {
        // Inserts the track as a new row whatever databaseId it had, with all its non-empty
        // segments and every point. A waypoint whose uid is already in pois is reused and linked
        // instead of copied. Returns the new id, or -1 when the header insert or any later step
        // fails; in the second case the whole insert is rolled back.
        try {
            openDatabase();
            ContentValues v = new ContentValues();
            v.put("trackname", track.date);
            v.put("trackdescr", track.category);
            if (track.createdAt != null)
                v.put("trackfechaini", track.createdAt.getTime());
            v.put("trackestado", 0);
            v.put("tracktipo", track.pointTotal);
            v.put("trackdir", track.description);
            v.put("trackciudad", track.location);
            v.put("trackpais", track.author);
            v.put("trackidserver", track.creationTime);
            v.put("trackdificultad", track.colorIndex);
            v.put("trackuser", track.name);
            v.put("trackpriv", track.lineStyle);
            v.put("trackclub", track.comments);
            v.put("tracklat", track.latitude);
            v.put("tracklon", track.longitude);
            v.put("trackdescr_c", track.device);


            database.beginTransaction();
            track.databaseId = database.insert("tracks", null, v);
            // A failed header insert returns -1 at once, and ending the transaction without
            // success leaves nothing written.
            if (track.databaseId == -1) {
                database.endTransaction();
                return track.databaseId;
            }


            try {
                track.segmentLock.readLock().lock();
                // Unlike insertSegment, this loop writes every point without checking their order,
                // then sets pointCount to the full list size so that a later saveTrack appends
                // only new points.
                for (Track.Segment segment : track.segments) {
                    if (segment.points.size() == 0)
                        continue;

                    v.clear();
                    if (segment.name != null) {
                        v.put("segname", segment.name);
                    }
                    if (segment.comment != null) {
                        v.put("segdescr", segment.comment);
                    }
                    v.put("segpen", segment.strokeColor);
                    v.put("segpav", segment.fillColor);
                    v.put("segfechaini", segment.startTime);
                    v.put("segfechafin", segment.startTime + segment.duration);
                    v.put("segtimeup", segment.movingTime);
                    v.put("segtimedown", segment.stoppedTime);
                    v.put("segmaxalt", segment.maxAltitude);
                    v.put("segminalt", segment.minAltitude);
                    v.put("segavgspeed", segment.speed);
                    v.put("segupalt", segment.ascent);
                    v.put("segdownalt", segment.descent);
                    v.put("segdist", segment.distance);
                    v.put("segtimemov", segment.pausedTime);
                    v.put("segtrack", track.databaseId);
                    v.put("segmaxspeed", segment.maxSpeed);

                    segment.dbId = database.insert("segments", null, v);
                    for (TrackPoint punto : segment.points) {

                        v.clear();
                        v.put("trkptlat", punto.latitude);
                        v.put("trkptlon", punto.longitude);
                        v.put("trkptalt", punto.altitude);
                        if (punto.time != 0)
                            v.put("trkpttime", punto.time);
                        v.put("trkptseg", segment.dbId);

                        database.insert("trackpoints", null, v);
                    }

                    segment.pointCount = segment.points.size();
                }
            } finally {
                track.segmentLock.readLock().unlock();
            }


            try {
                track.pointLock.readLock().lock();
                ArrayList<Long> trkIds = new ArrayList<>(1);
                ArrayList<Waypoint> dtwpt = new ArrayList<>(1);
                trkIds.add(track.databaseId);
                for (Waypoint waypoint : track.waypoints) {
                    // Set before the uid lookup so that a new row gets this track as owner; a
                    // matched POI replaces it with its stored owner below.
                    waypoint.parentId = track.databaseId;

                    boolean joined = false;
                    if (waypoint.uid != null && waypoint.uid.length() > 0) {
                        // Looks up an existing POI by uid; only the first match is used.
                        Cursor c = database.query(true, "pois", new String[]{"_id", "poiuid", "poitrack", "poiord"}, "poiuid=?", new String[]{waypoint.uid}, null, null, null, null);
                        int length = c.getCount();
                        if (length > 0) {
                            c.moveToNext();
                            long id = c.getLong(0);
                            long idt = c.getLong(2);
                            int order = c.getInt(3);
                            joined = true;
                            // The caller's sortOrder is swapped for the stored poiord while
                            // updatePoi runs, so the existing row keeps its order, and is then
                            // restored; linkPoisToTracks later writes the caller's order into the
                            // link row.
                            int opord = waypoint.sortOrder;
                            waypoint.dbId = id;
                            waypoint.parentId = idt;
                            waypoint.sortOrder = order;
                            updatePoi(waypoint, joiningOldDb);
                            waypoint.sortOrder = opord;
                            // Matched POIs are collected and linked in one batch after the loop;
                            // linkPoisToTracks skips any POI whose stored owner is this track.
                            if (track.databaseId > -1)
                                dtwpt.add(waypoint);

                        }
                        c.close();

                    }

                    if (!joined) {
                        ContentValues vv = new ContentValues();
                        vv.clear();
                        vv.put("poiname", waypoint.label);
                        vv.put("poidescr", waypoint.note);
                        vv.put("poiciudad", waypoint.address);
                        vv.put("poipais", waypoint.email);
                        vv.put("poiidserver", waypoint.routeId);
                        vv.put("poiuser", waypoint.phone);

                        vv.put("poiclub", waypoint.comment);
                        vv.put("poidesc_c", waypoint.name);
                        vv.put("poidireccion", waypoint.website);
                        vv.put("poilat", waypoint.latitude);
                        vv.put("poilon", waypoint.longitude);
                        vv.put("poialt", waypoint.altitude);
                        if (waypoint.date != null)
                            vv.put("poitime", waypoint.date.getTime());
                        // Subtype codes are joined with commas and the trailing comma removed,
                        // e.g. codes 12 and 40 give "12,40"; readPoi splits the same string.
                        if (waypoint.typeIcons != null && waypoint.typeIcons.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (Waypoint.TypeRegistry.WptType subtype : waypoint.typeIcons) {
                                sb.append(subtype.code).append(",");
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            vv.put("poisubtipo", sb.toString());
                        }
                        vv.put("poitipo", waypoint.type.code);
                        vv.put("poiuid", waypoint.uid);
                        // Both zoom limits share one column as minZoom + maxZoom × 100, e.g.
                        // minZoom 5 and maxZoom 17 give 1705; readPoi decodes the value with % 100
                        // and / 100.
                        vv.put("poiprio", waypoint.minZoom + (waypoint.maxZoom * 100));
                        vv.put("poiord", waypoint.sortOrder);
                        vv.put("poitrack", waypoint.parentId);
                        waypoint.dbId = database.insert("pois", null, vv);
                        if (waypoint.typeIcons != null && waypoint.typeIcons.length > 0) {

                            for (Waypoint.TypeRegistry.WptType subtype : waypoint.typeIcons) {
                                ContentValues vtmp = new ContentValues();
                                vtmp.put("_id", waypoint.dbId);
                                vtmp.put("poitipo", subtype.code);
                                // Ignoring conflicts keeps an existing (id, subtype) pair instead
                                // of failing on the composite key.
                                database.insertWithOnConflict("poi_subtipos", null, vtmp, SQLiteDatabase.CONFLICT_IGNORE);
                            }
                        }
                        // Passes the outer ContentValues as scratch space; saveExtensions clears
                        // it before each attachment row.
                        saveExtensions(waypoint, v, database, joiningOldDb);

                    }


                }
                if (dtwpt.size() > 0)
                    linkPoisToTracks(dtwpt, trkIds);

            } finally {
                track.pointLock.readLock().unlock();
            }


            // The commit happens before the heart readings are saved, so those readings are
            // written in their own transaction once the track row exists.
            database.setTransactionSuccessful();
            database.endTransaction();

            track.storage = dbLocation;
            RouteTrack session = track.getSession();
            if (session != null) {
                session.routeId = track.databaseId;
                saveHeartRate(session);

            }
            return track.databaseId;
        } catch (Exception e) {
            Log.e(logTag, "error insertando ruta", e);
            // The connection may already be closed or the transaction already ended, so both are
            // checked before rolling back. The id is then reset to -1, which is what the method
            // returns.
            if (database != null && database.isOpen() && database.inTransaction()) {
                database.endTransaction();
                track.databaseId = -1;
            }
        } finally {
            release();
        }
        return track.databaseId;
    }

    //ELIMNAR RUTAS//////////////////////////////////
    public synchronized void deleteTracksByUser(String user, boolean exclude) {

        // Matches user against the track's location field (the trackciudad column) and against the
        // POI's address (poiciudad). With exclude false, tracks and POIs equal to user are
        // deleted; with exclude true, all the others are. Everything runs in one transaction, and
        // any exception is swallowed.
        try {
            openDatabase();
            try {
                database.beginTransaction();
                // Loads only track headers, without points or POIs, which is enough to get the
                // ids; queryTracks reuses the connection already opened here.
                ArrayList<Track> list = queryTracks(new ArrayList<Track>(), false, true, false, true);
                Track tr;
                int len;

                Iterator<Track> it = list.iterator();
                while (it.hasNext()) {
                    tr = it.next();
                    if (exclude) {
                        if (user.equals(tr.location))
                            it.remove();
                    } else {
                        if (!user.equals(tr.location))
                            it.remove();
                    }
                }
                // For each selected track this deletes its link rows, points, segments and header.
                // Heart readings and owned POIs are not deleted in this loop.
                for (Track track : list) {
                    database.delete("tracks_wpts", "trk=" + track.databaseId, null);
                    Cursor c = database.query(true, "segments", new String[]{"_id"}, "segtrack=" + track.databaseId, null, null, null, null, null);
                    len = c.getCount();
                    for (int i = 0; i < len; i++) {
                        c.moveToNext();
                        database.delete("trackpoints", "trkptseg=" + c.getLong(0), null);

                    }
                    c.close();

                    database.delete("segments", "segtrack=" + track.databaseId, null);
                    database.delete("tracks", "_id=" + track.databaseId, null);
                }


                // POIs are filtered by their own address, not by the tracks removed above.
                // matchFotos true skips reading their attachments.
                ArrayList<Waypoint> wpts = queryPois(null, true);

                for (Waypoint wpt : wpts) {
                    if (exclude) {
                        if (!user.equals(wpt.address)) {
                            database.delete("pois", "_id=" + wpt.dbId, null);
                            database.delete("poi_subtipos", "_id=" + wpt.dbId, null);
                            database.delete("ext", "extpoi=" + wpt.dbId, null);
                            database.delete("fotos", "fotopoi=" + wpt.dbId, null);
                        }
                    } else {
                        if (user.equals(wpt.address)) {
                            database.delete("pois", "_id=" + wpt.dbId, null);
                            database.delete("poi_subtipos", "_id=" + wpt.dbId, null);
                            database.delete("ext", "extpoi=" + wpt.dbId, null);
                            database.delete("fotos", "fotopoi=" + wpt.dbId, null);
                        }

                    }
                }

                database.setTransactionSuccessful();
                database.endTransaction();
            } finally {
                release();
            }
        } catch (Exception e) {

        }

    }

    //ELIMNAR RUTAS//////////////////////////////////
    public synchronized boolean deleteTrack(Track track, boolean waipoints) {
        // Returns true only when the tracks row was removed. Any failure, including a failed open,
        // gives false.
        boolean deleted = false;

        try {
            openDatabase();
            try {

                deleted = removeTrack(track, waipoints);

            } finally {
                release();
            }
        } catch (Exception e) {

        }
        return deleted;

    }

    /**
     * Expects the connection to be open already; the caller handles open and release. When
     * waipoints is true, each POI owned by the track is deleted unless another track still links
     * to it.
     */
    private synchronized boolean removeTrack(Track track, boolean waipoints) throws SQLException {

        database.beginTransaction();
        if (waipoints) {
            // Removing this track's link rows first means getPoisOfTrack below returns only the
            // POIs the track owns, not those merely linked to it.
            database.delete("tracks_wpts", "trk=" + track.databaseId, null);
            for (Waypoint wp : getPoisOfTrack(track, true)) {
                Cursor c = database.query(true, "tracks_wpts", new String[]{"trk", "wpt"}, "wpt=" + wp.dbId, null, null, null, null, null);
                // A POI still linked from another track keeps its row and its subtype, extension
                // and photo rows.
                if (c.getCount() == 0) {
                    database.delete("pois", "_id=" + wp.dbId, null);
                    database.delete("poi_subtipos", "_id=" + wp.dbId, null);
                    database.delete("ext", "extpoi=" + wp.dbId, null);
                    database.delete("fotos", "fotopoi=" + wp.dbId, null);


                }
                c.close();

            }
        }
        Cursor c = database.query(true, "segments", new String[]{"_id"}, "segtrack=" + track.databaseId, null, null, null, null, null);
        int len = c.getCount();
        for (int i = 0; i < len; i++) {
            c.moveToNext();
            database.delete("trackpoints", "trkptseg=" + c.getLong(0), null);

        }
        c.close();
        database.delete("segments", "segtrack=" + track.databaseId, null);
        try {
            database.delete("heart", "hrtrack=" + track.databaseId, null);
        } catch (Exception e) {
            //si no existe la tabla no borra
        }
        // The number of header rows removed decides the result.
        len = database.delete("tracks", "_id=" + track.databaseId, null);
        database.setTransactionSuccessful();
        database.endTransaction();


        return len > 0;
    }



    //QUERY//////////////////////////////////

    public synchronized ArrayList<Track> queryTracks(ArrayList<Track> result, boolean points, boolean thin, boolean pois, boolean fotos) throws SQLException {

        // Reads every track and, as the flags choose, its points, heart readings and POIs,
        // recalculating statistics for each track. On any exception the caller's list is replaced
        // by a new empty one, so callers must use the returned list rather than the one they
        // passed in.
        try {
            openDatabase();
            try {
                Cursor c = database.query("tracks", new String[]{"_id", "trackname", "trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir", "trackciudad", "trackdescr_c", "trackclub", "tracklat", "tracklon", "trackpais", "trackidserver", "trackdificultad", "trackuser", "trackpriv"}, null, null, null, null, null);

                int len = c.getCount();
                Track track;
                for (int i = 0; i < len; i++) {
                    c.moveToNext();
                    track = readTrack(c, points, thin, pois, fotos);
                    if (track != null) {
                        track.recalculateStats(false);
                        result.add(track);
                    }

                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {
            result = new ArrayList<Track>(0);
        }


        return result;

    }

    /**
     * Keeps tracks without a positive trackidserver, plus those whose trackuser equals the
     * account e-mail (multitrackSettings.user, which trackuser stores).
     */
    public synchronized ArrayList<Track> queryOtherTracks(ArrayList<Track> result, boolean points, boolean thin, boolean pois, boolean fotos) throws SQLException {

        queryTracks(result, points, thin, pois, fotos);
        Iterator<Track> it = result.iterator();
        while (it.hasNext()) {
            Track track = it.next();
            if (track.creationTime > 0 && (track.name == null || !track.name.equals(Aplicacion.instance.multitrackSettings.user))) {
                it.remove();
            }
        }
        return result;

    }
    /**
     * Keeps only tracks with a positive trackidserver whose trackuser is in
     * FriendManager.friendNames; tracks without a user or without a server id are dropped.
     */
    public synchronized ArrayList<Track> queryTracksInGroup(ArrayList<Track> result, boolean points, boolean thin, boolean pois, boolean fotos) throws SQLException {

        queryTracks(result, points, thin, pois, fotos);
        Iterator<Track> it = result.iterator();
        while (it.hasNext()) {
            Track track = it.next();
            if (track.creationTime <= 0 ||  track.name == null || !FriendManager.friendNames.contains(track.name)) {
                it.remove();
            }
        }
        return result;

    }

    /**
     * Keeps only tracks with a positive trackidserver and a non-null trackuser other than the
     * account e-mail (multitrackSettings.user).
     */
    public synchronized ArrayList<Track> queryUserTracks(ArrayList<Track> result, boolean points, boolean thin, boolean pois, boolean fotos) throws SQLException {

        queryTracks(result, points, thin, pois, fotos);
        Iterator<Track> it = result.iterator();
        while (it.hasNext()) {
            Track track = it.next();
            if (track.creationTime > 0 && track.name != null && !track.name.equals(Aplicacion.instance.multitrackSettings.user)) {
                continue;
            }
            it.remove();
        }
        return result;

    }







    //QUERY//////////////////////////////////

    public synchronized Track loadTrack(long id, boolean thin, boolean points, boolean pois, boolean fotos) {

        // The flags come in the order thin then points here, while readTrack takes points then
        // thin; each value is passed to the matching parameter. Returns null when no row has this
        // id or when any error occurs.
        Track track = null;
        try {
            openDatabase();
            try {
                Cursor c = database.query(true, "tracks", new String[]{"_id", "trackname", "trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir", "trackciudad", "trackdescr_c", "trackclub", "tracklat", "tracklon", "trackpais", "trackidserver", "trackdificultad", "trackuser", "trackpriv"}, "_id=" + id, null, null, null, null, null);
                int len = c.getCount();

                if (len > 0) {
                    c.moveToNext();
                    track = readTrack(c, points, thin, pois, fotos);
                    if (track != null)
                        track.recalculateStats(false);
                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return track;

    }

    /**
     * Column indexes follow the projection used by queryTracks and loadTrack, so that array and
     * these reads must change together. Points, heart readings and POIs are loaded only when their
     * flags are set.
     */
    private synchronized Track readTrack(Cursor c, boolean points, boolean thin, boolean pois, boolean fotos) {
        Track track = new Track();
        track.storage = dbLocation;
        track.databaseId = c.getLong(0);
        track.date = c.getString(1);
        track.category = c.getString(2);
        track.createdAt = new Date(c.getLong(3));
        track.description = c.getString(6);
        track.pointTotal = c.getInt(5);
        track.location = c.getString(7);
        track.name = c.getString(15);
        //---------NUEVAS-----------------
        track.lineStyle = c.getInt(16);
        track.author = c.getString(12);
        track.creationTime = c.getLong(13);
        track.colorIndex = c.getInt(14);
        track.comments = c.getString(9);
        track.latitude = c.getDouble(10);
        track.longitude = c.getDouble(11);
        track.device = c.getString(8);

        /********SEGMENTOS Y TRACKPOINTS********/
        Cursor c2 = database.query(true, "segments", new String[]{"_id", "segname", "segdescr", "segfechaini", "segfechafin", "segtimeup", "segtimedown", "segmaxalt", "segminalt", "segavgspeed", "segupalt", "segdownalt", "segdist", "segtimemov", "segtrack", "segmaxspeed", "segpen", "segpav"}, "segtrack=" + track.databaseId, null, null, null, null, null);
        int len2 = c2.getCount();
        for (int j = 0; j < len2; j++) {
            c2.moveToNext();
            String name = c2.getString(1);
            Track.Segment segment = track.new Segment();
            track.segments.add(segment);
            // After the loop, currentSegment refers to the last segment read, which saveTrack and
            // deleteSegment then use.
            track.currentSegment = segment;
            segment.dbId = c2.getLong(0);
            segment.name = name;
            segment.comment = c2.getString(2);
            segment.speed = c2.getDouble(9);
            segment.distance = c2.getFloat(12);


            segment.descent = c2.getDouble(11);

            segment.maxAltitude = c2.getDouble(7);
            segment.minAltitude = c2.getDouble(8);


            segment.stoppedTime = c2.getLong(6);
            segment.pausedTime = c2.getLong(13);
            segment.startTime = c2.getLong(3);
            // The stored end time minus the start time gives the duration, reversing what
            // insertSegment stores.
            segment.duration = c2.getLong(4) - segment.startTime;

            segment.movingTime = c2.getLong(5);
            //--------NUEVAS -------------

            segment.ascent = c2.getDouble(10);
            segment.maxSpeed = c2.getDouble(15);
            segment.strokeColor = c2.getInt(16);
            segment.fillColor = c2.getInt(17);


            if (points) {
                Cursor c3 = database.query(true, "trackpoints", new String[]{"_id", "trkptlat", "trkptlon", "trkptalt", "trkpttime"}, "trkptseg=" + c2.getLong(0), null, null, null, null, null);
                int len3 = c3.getCount();
                for (int k = 0; k < len3; k++) {
                    c3.moveToNext();
                    // The longitude column is passed first and the latitude column second.
                    TrackPoint point = new TrackPoint(c3.getDouble(2), c3.getDouble(1), (float) c3.getDouble(3), c3.getLong(4));
                    segment.points.add(point);

                    // Track ranges are collected per point.
                    if(point.latitude>track.maxLatitude)
                        track.maxLatitude = point.latitude;
                    if(point.latitude<track.minLatitude)
                        track.minLatitude = point.latitude;
                    if(point.longitude>track.maxLongitude)
                        track.maxLongitude = point.longitude;
                    if(point.longitude<track.minLongitude)
                        track.minLongitude = point.longitude;

                }
                // pointCount is set to the number of points read, before any thinning, so stored
                // points are not written again; insertSegment clamps the count if thinning leaves
                // fewer points.
                segment.pointCount = len3;
                c3.close();


                if (thin) {
                    // Calls thinSegment with a target of 2000 until the segment holds at most 2000
                    // points.
                    while (segment.points.size() > 2000) {
                        track.thinSegment(segment, 2000);

                    }
                }
            }

        }

        if(points) {
            // Heart data depends on the points flag, and loadHeartRate gives null outside MISRUTAS
            // or when a track has no readings.
            track.setSession(loadHeartRate(track.databaseId));
        }
        c2.close();
        if (pois) {
            track.waypoints = getPoisOfTrack(track, fotos);

        }
        return track;
    }








    //INSERTAR WAYPOINTS


    public synchronized void updatePoi(Waypoint w, boolean joiningOldDb) {

        // Rewrites an existing POI row by dbId. Subtype pairs are added with conflicts ignored,
        // the POI's extension and photo rows are deleted, and saveExtensions rebuilds them from
        // the attachments, reloading photo bytes for image sources. Errors are swallowed.
        try {
            openDatabase();
            try {
                ContentValues v = new ContentValues();

                v.put("poiname", w.label);
                v.put("poidescr", w.note);
                v.put("poilat", w.latitude);
                v.put("poilon", w.longitude);
                v.put("poialt", w.altitude);
                if (w.date != null)
                    v.put("poitime", w.date.getTime());

                if (w.typeIcons != null && w.typeIcons.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (Waypoint.TypeRegistry.WptType subtype : w.typeIcons) {
                        sb.append(subtype.code).append(",");
                        ContentValues vtmp = new ContentValues();
                        vtmp.put("_id", w.dbId);
                        vtmp.put("poitipo", subtype.code);
                        // Each pair is inserted with conflicts ignored, so pairs already stored
                        // stay as they are; this loop only ever adds pairs.
                        database.insertWithOnConflict("poi_subtipos", null, vtmp, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    v.put("poisubtipo", sb.toString());
                }

                v.put("poiciudad", w.address);
                v.put("poipais", w.email);
                v.put("poiidserver", w.routeId);
                v.put("poiuser", w.phone);
                v.put("poiclub", w.comment);
                v.put("poidesc_c", w.name);
                v.put("poidireccion", w.website);
                v.put("poitipo", w.type.code);
                v.put("poitrack", w.parentId);
                v.put("poiuid", w.uid);
                v.put("poiprio", w.minZoom + (w.maxZoom * 100));
                v.put("poiord", w.sortOrder);

                // Deleting the ext and fotos rows first prevents duplicates, because
                // saveExtensions inserts one ext row per attachment and new photo rows on every
                // call.
                database.delete("ext", "extpoi=" + w.dbId, null);
                database.update("pois", v, "_id=" + w.dbId, null);
                database.delete("fotos", "fotopoi=" + w.dbId, null);

                // v is only scratch space here; saveExtensions clears it before each use.
                saveExtensions(w, v, database, joiningOldDb);

            } finally {
                release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the POI together with its subtype pairs, extensions, link rows and photos, without a
     * transaction; errors are swallowed.
     */
    public synchronized void deletePoi(long poiId) {
        try {
            openDatabase();
            try {
                database.delete("pois", "_id=" + poiId, null);
                database.delete("poi_subtipos", "_id=" + poiId, null);
                database.delete("ext", "extpoi=" + poiId, null);

                database.delete("tracks_wpts", "wpt=" + poiId, null);
                database.delete("fotos", "fotopoi=" + poiId, null);


            } finally {
                release();
            }
        } catch (Exception e) {

        }
    }



    /**
     * Saves each waypoint through savePoi inside one transaction, and the nested opens share the
     * connection. The count includes every waypoint handed to savePoi, since savePoi handles its
     * own errors.
     */
    public synchronized int savePois(ArrayList<? extends Waypoint> selected, boolean joiningOldDb) {
        int result = 0;

        try {
            openDatabase();
            try {
                database.beginTransaction();
                for (Waypoint waypoint : selected) {


                    savePoi(waypoint, joiningOldDb);
                    result++;
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } finally {
                release();
            }
        } catch (Exception e) {

        }
        return result;

    }



    /**
     * A waypoint whose uid matches a stored POI updates that row and keeps the stored owner; if
     * the caller had set parentId above -1, the POI is also linked to that track. Otherwise a new
     * row is inserted with its subtypes and attachments. Returns the waypoint's dbId, which keeps
     * its earlier value if an error is swallowed.
     */
    public synchronized long savePoi(Waypoint w, boolean joiningOldDb) throws SQLException {

        try {
            openDatabase();
            try {

                ContentValues v = new ContentValues();

                long parentId = -1;
                boolean joined = false;
                if (w.uid != null && w.uid.length() > 0) {
                    Cursor c = database.query(true, "pois", new String[]{"_id", "poiuid", "poitrack"}, "poiuid=?", new String[]{w.uid}, null, null, null, null);
                    int length = c.getCount();

                    if (length > 0) {
                        c.moveToNext();
                        long id = c.getLong(0);
                        long idt = c.getLong(2);
                        joined = true;
                        parentId = w.parentId;
                        w.dbId = id;
                        w.parentId = idt;
                        updatePoi(w, joiningOldDb);
                        // linkPoisToTracks skips the link when that track is already the stored
                        // owner.
                        if(parentId>-1) {
                            ArrayList<Waypoint> dtwpt = new ArrayList<>(1);
                            dtwpt.add(w);
                            ArrayList<Long> trkIds = new ArrayList<>(1);
                            trkIds.add(parentId);
                            linkPoisToTracks(dtwpt, trkIds);
                        }


                    }
                    c.close();

                }

                if (!joined) {

                    v.put("poiname", w.label);
                    v.put("poidescr", w.note);
                    v.put("poiciudad", w.address);
                    v.put("poipais", w.email);
                    v.put("poiidserver", w.routeId);
                    v.put("poiuser", w.phone);

                    v.put("poiclub", w.comment);
                    v.put("poidesc_c", w.name);
                    v.put("poidireccion", w.website);
                    v.put("poilat", w.latitude);
                    v.put("poilon", w.longitude);
                    v.put("poialt", w.altitude);
                    if (w.date != null)
                        v.put("poitime", w.date.getTime());
                    if (w.typeIcons != null && w.typeIcons.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (Waypoint.TypeRegistry.WptType subtype : w.typeIcons) {
                            sb.append(subtype.code).append(",");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        v.put("poisubtipo", sb.toString());
                    }

                    v.put("poitipo", w.type.code);
                    v.put("poitrack", w.parentId);
                    v.put("poiuid", w.uid);
                    v.put("poiprio", w.minZoom + (w.maxZoom * 100));
                    v.put("poiord", w.sortOrder);
                    w.dbId = database.insert("pois", null, v);
                    if (w.typeIcons != null && w.typeIcons.length > 0) {

                        for (Waypoint.TypeRegistry.WptType subtype : w.typeIcons) {
                            ContentValues vtmp = new ContentValues();
                            vtmp.put("_id", w.dbId);
                            vtmp.put("poitipo", subtype.code);
                            database.insertWithOnConflict("poi_subtipos", null, vtmp, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }
                    // A waypoint without a label gets its padded id as its stored name, e.g. id 42
                    // is stored as "0000042" while the in-memory label becomes "WPT_0000042". The
                    // update reuses v, so every column is written again along with the new name.
                    if (w.label == null) {

                        String id = idFormat.format(w.dbId);

                        w.label = id;
                        v.put("poiname", w.label);
                        w.label = "WPT_" + w.label;

                        database.update("pois", v, "_id=" + w.dbId, null);
                    }
                    saveExtensions(w, v, database, joiningOldDb);

                }

            } finally {
                release();
            }
        } catch (Exception e) {

        }
        return w.dbId;
    }

    /**
     * Adds one ext row per attachment for a POI whose dbId is already set; callers that update a
     * POI delete its old ext rows first. The ContentValues and database are the caller's, so the
     * rows join the caller's transaction.
     */
    private void saveExtensions(Waypoint w, ContentValues v, SQLiteDatabase database, boolean joiningOldDb) {
        if (!(w.attachments.size() > 0))
            return;

        for (MediaAttachment attachement : w.attachments) {
            v.clear();
            // extpoi and exttrack take the waypoint's current ids, which must already be set by
            // the caller's insert or lookup.
            v.put("extpoi", w.dbId);
            v.put("exttipo", attachement.type.ordinal());
            v.put("extsubtipo", attachement.getSource());
            v.put("exttrack", w.parentId);
            byte[][] buffer = null;
            // los orígenes 2 y 3 guardan la imagen en la tabla fotos
            if (attachement.source == 2 || attachement.source == 3) {
                if (joiningOldDb) {
                    // When importing, the image bytes come from the TO_JOIN file's photo row named
                    // by the attachment key. Otherwise they are read from the attachment path,
                    // with 240 and 240 passed and the last flag set for source 3.
                    buffer = TrackDatabase.getInstance(DbLocation.TO_JOIN).loadImageBytes(String.valueOf(attachement.getKey()), true, true);

                } else {
                    buffer = MediaAttachment.loadJpegPair(attachement.getPath(), 240, 240, true, attachement.source == 3);

                }
                if (buffer != null) {
                    long dbId = insertPhoto(w, buffer[0], buffer[1]);
                    // The new photo row id becomes the attachment key, so extdata below records it
                    // after a '#' and loadBitmaps can find the row.
                    if (dbId > -1) attachement.setKey(String.valueOf(dbId));
                }


            }

            // extdata is the path, then '#', then the key when a key exists, e.g. path p with
            // photo row 15 gives "p#15"; without a key it is just the path.
            if (attachement.getKey() != null && attachement.getKey().length() > 0)
                v.put("extdata", attachement.getPath() + "#" + attachement.getKey());
            else
                v.put("extdata", attachement.getPath());
            database.insert("ext", null, v);


        }

    }


    /**
     * Takes its own open reference, so it works inside the caller's connection. xorBytes changes
     * the given arrays in place, so the caller's buffers hold the XORed bytes afterwards. Returns
     * the new row id, or -1 from a failed insert.
     */
    private long insertPhoto(Waypoint w, byte[] thumb, byte[] foto) throws SQLException {
        openDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put("fotopoi", w.dbId);
            if (foto != null)
                v.put("fotofoto", xorBytes(foto));
            if (thumb != null)
                v.put("fotothum", xorBytes(thumb));
            long id = database.insert("fotos", null, v);
            return id;
        } finally {
            release();
        }

    }

    // Ofusca (y desofusca) en el sitio los primeros bytes con la clave
    private byte[] xorBytes(byte[] buffer) {
        // Only the first min(buffer length, key length) bytes change, and XOR with the same key
        // undoes itself, so the same method serves both writing and reading. A null buffer is
        // returned unchanged.
        if (buffer == null)
            return buffer;
        for (int i = 0; i < buffer.length && i < xorKey.length; i++) {
            buffer[i] ^= xorKey[i];
        }
        return buffer;
    }




    /**
     * Index 0 holds the thumbnail and index 1 the full photo. A slot stays null when its column is
     * null or was not requested. The key is placed in the where clause as text and is compared
     * with the _id column.
     */
    public Bitmap[] loadBitmaps(String key, boolean thumb, boolean foto) {
        Bitmap bitmaps[] = new Bitmap[2];
        try {
            openDatabase();
            try {
                String fields[];
                // The projection decides which column sits at index 1: the thumbnail when thumb is
                // set, otherwise the photo.
                if (thumb && foto)
                    fields = new String[]{"_id", "fotothum", "fotofoto"};
                else if (thumb)
                    fields = new String[]{"_id", "fotothum"};
                else
                    fields = new String[]{"_id", "fotofoto"};

                Cursor c;
                c = database.query(true, "fotos", fields, "_id=" + key, null, null, null, null, null);

                if (c.getCount() > 0) {
                    c.moveToNext();
                    byte[] buffer = xorBytes(c.getBlob(1));
                    if (buffer != null)
                        bitmaps[thumb ? 0 : 1] = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    if (thumb && foto) {
                        buffer = xorBytes(c.getBlob(2));
                        if (buffer != null)
                            bitmaps[1] = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    }
                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {

        }

        return bitmaps;

    }

    /**
     * Uses the same column and slot layout as loadBitmaps but returns the raw bytes after XOR.
     * Gives null when the row does not exist or on error; otherwise a two-slot array whose
     * unrequested or null slots stay null.
     */
    public byte[][] loadImageBytes(String key, boolean thumb, boolean foto) {

        byte[][] bytes = null;
        try {
            openDatabase();
            try {
                String fields[];
                if (thumb && foto)
                    fields = new String[]{"_id", "fotothum", "fotofoto"};
                else if (thumb)
                    fields = new String[]{"_id", "fotothum"};
                else
                    fields = new String[]{"_id", "fotofoto"};

                Cursor c;
                c = database.query(true, "fotos", fields, "_id=" + key, null, null, null, null, null);

                if (c.getCount() > 0) {
                    bytes = new byte[2][];
                    c.moveToNext();
                    byte[] buffer = xorBytes(c.getBlob(1));
                    if (buffer != null)
                        bytes[thumb ? 0 : 1] = buffer;
                    if (thumb && foto) {
                        buffer = xorBytes(c.getBlob(2));
                        if (buffer != null)
                            bytes[1] = buffer;
                    }
                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {

        }

        return bytes;

    }
    //QUERY POIS//////////////////

    public synchronized ArrayList<Waypoint> getPoisOfTrack(Track track, boolean matchFotos) {
        // Returns the track's own POIs plus those linked through tracks_wpts, with AVISO-category
        // POIs moved to the end; any error gives an empty list.
        ArrayList<Waypoint> result;
        try {
            openDatabase();
            try {
                Cursor c = database.query(true, "pois",
                        new String[]{"_id", "poiname", "poidescr", "poilat", "poilon", "poialt", "poitime", "poitipo", "poiuri", "poitrack", "poicache", "poifounddate", "poinotes", "poiurl", "poiurlname", "poiciudad", "poidireccion", "poidesc_c", "poiuid", "poiprio", "poiord", "poiclub", "poisubtipo", "poipais", "poiidserver", "poiuser"},
                        "poitrack=" + track.databaseId, null, null, null, null, null);

                result = readPois(track, c, matchFotos, database);

                // Appends the linked POIs and then reverses the whole list. Example: own rows p1
                // and p2 come back from readPois as [p2, p1]; links l1 and l2 are appended, and
                // the reversal gives [l2, l1, p1, p2].
                loadTrackWaypoints(track.databaseId, result, matchFotos);

                /*****SEPARA LOS AVISOS AL FINAL DE LA LISTA*/
                int len = result.size();
                // Two-index partition: i scans forward and endIndex backward, and each AVISO at i
                // is swapped with the nearest non-AVISO from the end. Example: [A, x, A, y]
                // becomes [y, x, A, A]. The order of swapped items is not kept.
                int endIndex = len - 1;
                for (int i = 0; i < len && i < endIndex; i++) {
                    Waypoint wpt = result.get(i);
                    if (wpt.type.category == Waypoint.Category.AVISO) {
                        for (; endIndex > i; endIndex--) {
                            Waypoint end = result.get(endIndex);
                            if (end.type.category != Waypoint.Category.AVISO) {
                                result.set(endIndex, wpt);
                                result.set(i, end);
                                break;
                            }
                        }
                    }
                }


            } finally {
                release();
            }
        } catch (Exception e) {
            result = new ArrayList<>(0);
        }

        return result;

    }

    /**
     * Adds a tracks_wpts row for each POI and track pair, except where the track already owns the
     * POI, and stores the POI's sortOrder as ord. A pair that already exists breaks the composite
     * key, and its insert fails without stopping the loop.
     */
    private synchronized void linkPoisToTracks(ArrayList<Waypoint> pois, ArrayList<Long> tracks) {
        if (pois.size() > 0) {
            if (tracks.size() > 0) {


                try {
                    openDatabase();
                    try {
                        ContentValues v = new ContentValues();
                        for (Waypoint w : pois) {
                            for (long trk : tracks) {
                                if (trk != w.parentId) {

                                            v.clear();
                                            v.put("trk", trk);
                                            v.put("wpt", w.dbId);
                                            v.put("ord", w.sortOrder);
                                            try {
                                                // insert reports a failed row through its -1 return
                                                // rather than by throwing, so the catch only covers
                                                // other errors.
                                                database.insert("tracks_wpts", null, v);

                                            } catch (Exception e2) {
                                                //Está repe

                                            }
                                        }
                            }
                        }
                    }finally {
                        release();
                    }
                } catch (SQLException sqle) {

                }
            }
        }
    }

    /**
     * Uses the connection that is already open, so it must only run between openDatabase and
     * release. Each linked POI takes ord from its link row, and links whose POI row is gone are
     * skipped.
     */
    private void loadTrackWaypoints(long parentId, ArrayList<Waypoint> result, boolean matchFotos) {

        Cursor c = database.query(true, "tracks_wpts", new String[]{"trk", "wpt", "ord"}, "trk=" + parentId, null, null, null, null, null);
        int len = c.getCount();
        for (int i = 0; i < len; i++) {
            c.moveToNext();
            Waypoint wpt = loadPoi(c.getLong(1), matchFotos);
            if (wpt == null)
                continue;
            wpt.sortOrder = c.getInt(2);
            result.add(wpt);
        }
        Collections.reverse(result);
        c.close();

    }

    public synchronized ArrayList<Waypoint> getPoisByTypes(int[] types,
                                                           boolean matchFotos) {
        // Builds an OR clause from the codes, e.g. {3, 7} gives "poitipo=3 OR poitipo=7" once the
        // last four characters remove the trailing " OR ". The same clause runs on poi_subtipos,
        // so POIs tagged with one of the codes as a subtype are added too.
        StringBuilder sb = new StringBuilder();
        for (int t : types) {
            sb.append("poitipo").append("=").append(t).append(" OR ");
        }
        int len = sb.length();
        if (len > 0) sb.delete(len - 4, len);
        String where = sb.toString();
        ArrayList<Waypoint> result = queryPois(where, matchFotos);

        addPoisBySubtype(result, where, matchFotos);


        return result;
    }

    /**
     * Adds each POI id found in poi_subtipos that is not already in result, comparing by dbId and
     * scanning result for every row. The transaction wraps reads only and ends without being
     * marked successful.
     */
    private void addPoisBySubtype(ArrayList<Waypoint> result, String where, boolean matchFotos) {
        try {
            openDatabase();
            database.beginTransaction();

            Cursor c = database.query(true, "poi_subtipos", new String[]{
                    "_id"}, where, null, null, null, null, null);
            boolean repe;
            int len = c.getCount();
            for (int k = 0; k < len; k++) {
                c.moveToNext();
                int id = c.getInt(0);
                repe = false;
                for (Waypoint interno : result) {
                    if (id == interno.dbId) {
                        repe = true;
                        break;
                    }

                }
                if (!repe) {
                    Waypoint w = loadPoi(id, matchFotos);
                    if (w != null)
                        result.add(w);
                }

            }
            c.close();
            database.endTransaction();
        } catch (Exception e) {

        } finally {
            release();
        }
    }

    public synchronized ArrayList<Waypoint> getRoutePois(boolean matchFotos) {
        ArrayList<Waypoint> result = queryPois("poitipo>=1300 AND poitipo<10000", matchFotos);

        // Applies the same range to subtype codes, so POIs with a subtype in range are included as
        // well.
        addPoisBySubtype(result, "poitipo>=1300 AND poitipo<10000", matchFotos);
        return result;

    }

    public synchronized ArrayList<Waypoint> getSpecialPois(boolean matchFotos) {
        ArrayList<Waypoint> result = queryPois("poitipo>=30300 AND poitipo<40000", matchFotos);

        addPoisBySubtype(result, "poitipo>=30300 AND poitipo<40000", matchFotos);
        return result;

    }

    public synchronized ArrayList<Waypoint> getAllPois(boolean matchFotos) {
        return queryPois(null, matchFotos);

    }

    public synchronized ArrayList<Waypoint> getUserPois(boolean matchFotos) {
        // With no account user, only POIs without poiuser count as the user's; otherwise POIs
        // owned by the account user are added. sqlEscapeString quotes the value before it goes
        // into the clause.
        if (Aplicacion.instance.multitrackSettings.user == null || Aplicacion.instance.multitrackSettings.user.length() == 0)
            return queryPois("poiuser IS NULL", matchFotos);
        return queryPois("poiuser IS NULL OR poiuser=" + DatabaseUtils.sqlEscapeString(Aplicacion.instance.multitrackSettings.user), matchFotos);

    }

    public synchronized ArrayList<Waypoint> getClubUserPois(boolean matchFotos) {
        ArrayList<Waypoint> data;
        // Starts from POIs owned by someone other than the account user and keeps those whose
        // owner (phone, read from poiuser) is in FriendManager.friendNames.
        if (Aplicacion.instance.multitrackSettings.user == null || Aplicacion.instance.multitrackSettings.user.length() == 0)
            data = queryPois("poiuser IS NOT NULL", matchFotos);
        else
            data = queryPois("poiuser IS NOT NULL AND poiuser<>" + DatabaseUtils.sqlEscapeString(Aplicacion.instance.multitrackSettings.user), matchFotos);
        Iterator<Waypoint> it = data.iterator();
        while (it.hasNext()) {
            Waypoint wpt = it.next();
            if (wpt.phone == null || !FriendManager.friendNames.contains(wpt.phone)) {
                it.remove();
            }
        }
        return data;

    }

    public synchronized ArrayList<Waypoint> getNonClubUserPois(boolean matchFotos) {
        ArrayList<Waypoint> data;
        // Same base query as getClubUserPois but keeps the complement, owners not in friendNames,
        // so the two methods split the same set.
        if (Aplicacion.instance.multitrackSettings.user == null || Aplicacion.instance.multitrackSettings.user.length() == 0)
            data = queryPois("poiuser IS NOT NULL", matchFotos);
        else
            data = queryPois("poiuser IS NOT NULL AND poiuser<>" + DatabaseUtils.sqlEscapeString(Aplicacion.instance.multitrackSettings.user), matchFotos);
        Iterator<Waypoint> it = data.iterator();
        while (it.hasNext()) {
            Waypoint wpt = it.next();
            if (wpt.phone != null && FriendManager.friendNames.contains(wpt.phone)) {
                it.remove();
            }
        }
        return data;

    }

    private synchronized ArrayList<Waypoint> queryPois(String where, boolean matchFotos) {
        ArrayList<Waypoint> result;
        // Reads every POI matching where, or every POI when where is null. Only SQLiteException
        // becomes an empty list; other errors reach the caller. The column list must keep the
        // order that readPoi reads by index.
        try {
            openDatabase();
            try {
                Cursor c = database.query(true, "pois", new String[]{"_id", "poiname", "poidescr", "poilat", "poilon", "poialt", "poitime", "poitipo", "poiuri", "poitrack", "poicache", "poifounddate", "poinotes", "poiurl", "poiurlname", "poiciudad", "poidireccion", "poidesc_c", "poiuid", "poiprio", "poiord", "poiclub", "poisubtipo", "poipais", "poiidserver", "poiuser"}, where, null, null, null, null, null);

                result = readPois(null, c, matchFotos, database);
            } finally {
                release();
            }
        } catch (SQLiteException sqle) {

            result = new ArrayList<Waypoint>(0);
        }


        return result;
    }

    /**
     * Returns null when no row has this id or on any error; the nested open makes it usable while
     * a caller's connection is open.
     */
    private synchronized Waypoint loadPoi(long id, boolean matchFotos) {
        Waypoint result = null;
        try {
            openDatabase();
            try {
                Cursor c = database.query(true, "pois",
                        new String[]{"_id", "poiname", "poidescr", "poilat", "poilon", "poialt", "poitime", "poitipo", "poiuri", "poitrack", "poicache", "poifounddate", "poinotes", "poiurl", "poiurlname", "poiciudad", "poidireccion", "poidesc_c", "poiuid", "poiprio", "poiord", "poiclub", "poisubtipo", "poipais", "poiidserver", "poiuser"},
                        "_id=" + id, null, null, null, null, null);

                int len = c.getCount();
                if (len > 0) {
                    c.moveToNext();
                    result = readPoi(null, c, matchFotos, database);
                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {
        }

        return result;

    }


    /**
     * Reads every row, returns them in reverse cursor order and closes the cursor.
     */
    private synchronized ArrayList<Waypoint> readPois(Track track, Cursor c, boolean matchFotos, SQLiteDatabase dataBase) {


        int len = c.getCount();
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(len);

        for (int i = 0; i < len; i++) {
            c.moveToNext();
            Waypoint w = readPoi(track, c, matchFotos, dataBase);
            waypoints.add(w);
        }
        Collections.reverse(waypoints);
        c.close();

        return waypoints;
    }

    private synchronized Waypoint readPoi(Track track, Cursor c, boolean matchFotos, SQLiteDatabase database) {
        // Reads by fixed column index from the projection shared by queryPois, loadPoi and
        // getPoisOfTrack. The Waypoint constructor receives longitude before latitude. When
        // matchFotos is true the ext table is not read and the attachments stay empty.
        int type = c.getInt(7);
        String user = c.getString(25);

        Waypoint w = new Waypoint(track, 0, 0, c.getDouble(4)/*LON*/, c.getDouble(3)/*LAT*/, (float) c.getDouble(5)/*ALT*/, new Date(c
                .getLong(6)), type, c.getString(1)/*NAME*/, c.getString(2)/*DESCR*/);

        // Records which file the POI was read from.
        w.source = dbLocation;
        w.description = w.type.extra;
        w.dbId = c.getLong(0);
        w.parentId = c.getLong(9);

        w.address = c.getString(15);
        w.email = c.getString(23);
        w.routeId = c.getLong(24);
        w.phone = user;
        w.comment = c.getString(21);
        w.name = c.getString(17);
        w.website = c.getString(16);
        w.uid = c.getString(18);
        int prio = c.getInt(19);
        // Decodes poiprio, e.g. 1705 gives minZoom 5 and maxZoom 17; below 100 only minZoom is set
        // and maxZoom keeps its earlier value.
        w.minZoom = prio % 100;
        if (prio >= 100)
            w.maxZoom = prio / 100;
        w.sortOrder = c.getInt(20);
        String types = c.getString(22);
        if (types != null && types.length() > 0) {
            String[] subtypes = types.split(",");
            w.typeIcons = new Waypoint.TypeRegistry.WptType[subtypes.length];
            for (int j = 0; j < subtypes.length; j++) {
                // A non-numeric code leaves a null entry at that index.
                try {
                    w.typeIcons[j] = Waypoint.TYPES.getTypeByCode(Integer.parseInt(subtypes[j]));
                } catch (NumberFormatException nfe) {

                }
            }
        }

        if (matchFotos)
            return w;

        Cursor c2 = database.query(true, "ext",
                new String[]{"_id", "extpoi", "exttipo", "extsubtipo", "extdata", "exttrack"},
                "extpoi=" + w.dbId, null, null, null, null, null);
        int len2 = c2.getCount();
        for (int j = 0; j < len2; j++) {
            c2.moveToNext();

            // exttipo holds the MediaType ordinal written by saveExtensions, so reordering
            // MediaType changes how stored rows are read.
            MediaAttachment m = new MediaAttachment(MediaAttachment.MediaType.values()[c2.getInt(2)], c2.getString(4), c2.getInt(3));

            w.attachments.add(m);

        }
        c2.close();

        return w;
    }



    /**
     * A negative id returns null without touching the database. The flag is passed as loadPoi's
     * matchFotos, so true skips reading attachments.
     */
    public Waypoint getPoi(long poiId, boolean allAttachments) {
        Waypoint result = null;
        try {
            if (poiId > -1)
                result = loadPoi(poiId, allAttachments);
        } catch (SQLException e) {
        }
        return result;

    }

    /**
     * A null list gives 0.
     */
    public int savePoisQuietly(ArrayList<? extends Waypoint> extQuick, boolean joiningOldDb) {
        int result = 0;
        try {
            if (extQuick != null)
                result = savePois(extQuick, joiningOldDb);

        } catch (SQLException e) {

        }
        return result;

    }

    /**
     * Returns the local id of the first track with this trackidserver, or -1 when none matches or
     * on error.
     */
    public int getTrackIdByServerId(long idserver) {
        int result = -1;
        try {
            openDatabase();
            try {
                Cursor c = database.query(true, "tracks", new String[]{"_id"}, "trackidserver=" + idserver, null, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToNext();
                    result = c.getInt(0);
                }
                c.close();
            } finally {
                release();
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Replaces this file's tracks and POIs for user, matched by location and address as in
     * deleteTracksByUser, with the contents of the TO_JOIN file. POIs not owned by any track there
     * are saved on their own, and then each track is inserted with its points and POIs.
     * joiningOldDb true makes photos come from the TO_JOIN file.
     */
    public void transferUserData(String user) {
        deleteTracksByUser(user, false);
        TrackDatabase oldDb = TrackDatabase.getInstance(DbLocation.TO_JOIN);
        // Loads points and POIs with their attachments (fotos false) and without thinning, so
        // every point is copied.
        ArrayList<Track> oldTracks = oldDb.queryTracks(new ArrayList<Track>(), true, false, true, false);
        // matchFotos false reads the attachments of each POI too.
        ArrayList<Waypoint> oldWaypoints = oldDb.queryPois(null, false);
        ArrayList<Waypoint> strayWpts = new ArrayList<Waypoint>();
        boolean joined;
        // A POI is stray when no old track has its parentId; POIs owned by a track are copied
        // along with that track.
        for (Waypoint w : oldWaypoints) {
            joined = false;
            for (Track tr : oldTracks) {
                if (tr.databaseId == w.parentId) {
                    joined = true;
                    break;
                }
            }
            if (!joined) {
                w.dbId = -1;
                w.parentId = -1;
                strayWpts.add(w);
            }
        }
        // Clearing ids detaches the objects from the old file; insertTrack and savePoi assign new
        // ones from the rows they insert here.
        for (Track tr : oldTracks) {
            tr.databaseId = -1;
            for (Waypoint w : tr.waypoints) {
                w.dbId = -1;
                w.parentId = -1;
            }

        }
        // Stray POIs go in with parentId -1, and any whose uid already exists here update that row
        // instead of adding another.
        savePois(strayWpts, true);
        for (Track tr : oldTracks) {
            insertTrack(tr, true);
        }

    }

    /**
     * Each constant fixes its file path when the enum is first used, taken from the application's
     * storage path or its private files directory. MISRUTAS and RUTAS_AMIGOS point to the same
     * file, and NONE has no path.
     */
    public enum DbLocation {
        /**
         * The only location that openDatabase creates when missing, and the only one whose heart
         * readings loadHeartRate reads.
         */
        MISRUTAS(Aplicacion.instance.storagePath + "/aswings/tracklogs/aswingsdata.ecw"),
        RUTAS_AMIGOS(Aplicacion.instance.storagePath + "/aswings/tracklogs/aswingsdata.ecw"),
        RUTASAW(Aplicacion.instance.getFilesDir().getAbsolutePath() + File.separator + "megamap_aw.ecw"),
        RUTAS_CLUB(Aplicacion.instance.getFilesDir().getAbsolutePath() + File.separator + "megamap_aw2.ecw"),
        RUTAS_CLUBS_AW(Aplicacion.instance.getFilesDir().getAbsolutePath() + File.separator + "megamap_aw3.ecw"),
        TO_JOIN(Aplicacion.instance.getFilesDir().getAbsolutePath() + File.separator + "aswingsdata_aw4.ecw"),
        NONE(null);

        private final String path;

        DbLocation(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

}
