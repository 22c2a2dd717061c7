/*
 * Stores the map catalogue in SQLite: one maps row per map, with its levels in the layers table,
 * plus a set of inactive map names, per-map coordinate shifts, multi-map groups and WMS service
 * definitions. A single shared instance opens the database with a reference count, so every open()
 * needs a matching close(), and the other methods need at least one open outstanding. Each source
 * kind has its own id range: WMS uids are the row id plus 18000 and multi-map uids are the row id
 * plus 60000, and the delete methods subtract the same offset. Shifts are added to coordinates in
 * memory only, never to stored rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class MapDatabase {

    private MapOpenHelper helper;
    private SQLiteDatabase database;
    private static MapDatabase instance;
    /**
     * Counts open() calls not yet matched by close(). The database is opened when the count goes
     * from 0 to 1 and closed when it goes from 1 to 0.
     */
    private int openCount;
    /**
     * Static cache of inactive names, filled on the first getInactiveMaps call. After that,
     * deactivate and activate keep it in step rather than rereading the table.
     */
    private static HashSet<String> inactiveMaps;
    private MapDatabase(Context context) {
        helper = new MapOpenHelper(context, "oruxmapsmaps.db", null, 13);
    }

    public static MapDatabase getInstance() {
        if(instance == null) instance = new MapDatabase(Aplicacion.instance);
        return instance;
    }

    public synchronized void close() {
        if(openCount > 0) openCount--;
        // The handle is not cleared after closing; the next open() from a zero count replaces it
        // with a fresh one.
        if (database != null && openCount == 0) {
            database.close();
        }
    }

    public synchronized void open() throws SQLiteException {
        if(openCount == 0) database = helper.getWritableDatabase();
        openCount++;
    }

    public HashSet<String> getInactiveMaps(){

        // Needs an open database on the first call only; later calls return the cached set.
        // Callers receive the live set itself, so any edits they make change the cache.
        if (inactiveMaps != null ) return inactiveMaps;
        inactiveMaps=new HashSet<String>();
        Cursor cursor=database.query("inactivos", new String[] { "_id", "mapname" }, null, null, null, null, null);
        int count=cursor.getCount();
        for (int i=0; i<count; i++){
            cursor.moveToNext();
            String mapname=cursor.getString(1);
            inactiveMaps.add(mapname);
        }
        cursor.close();
        return inactiveMaps;
    }

    public void deactivate(String mapname) {
       // also delete the maps whose directory starts with this name
        HashSet<String> inm=getInactiveMaps();
        // The name goes into both the cached set and the table. Deactivating the same name twice
        // adds a second inactivos row, while the set keeps a single entry.
        inm.add(mapname);
        ContentValues datos = new ContentValues();
        datos.clear();
        datos.put("mapname", mapname);
        database.insert("inactivos", null, datos);

        // Matching is by mapdir prefix up to a separator, so deactivating "topo" leaves a map
        // stored under "topo2".
        Cursor cursor2 = database.query("maps", new String[]{"_id", "mapdir"}, null, null, null, null, null);
        int count2= cursor2 != null ? cursor2.getCount() : 0;
        for (int i=0; i<count2; i++) {
            cursor2.moveToNext();
            String src=cursor2.getString(1);

            if(src != null && src.startsWith(mapname) && (mapname.endsWith(File.separator) || src.startsWith(mapname+File.separator))){
                // Each matching map loses its maps row and all of its layers rows through
                // deleteMap.
                deleteMap(cursor2.getLong(0));
            }
        }
        cursor2.close();
    }

    public void activate(String mapname) {
        getInactiveMaps().remove(mapname);
        // Deletes every inactivos row with this name, so duplicates left by repeated deactivate
        // calls are removed too.
        database.delete("inactivos", "mapname=?", new String[]{mapname});
    }

    /**
     * Looks up the shifts row whose text key equals the given id (insertMap and readMap pass
     * mapdir) and returns {lat, lon}, or {0, 0} when there is no such row.
     */
    public double[] getShift(String curUId) {
        double[] ret= new double[2];
        ret[0]=0D;
        ret[1]=0D;

        Cursor cursor = database.query(true, "shifts", new String[]{"_id","shlat", "shlon"}, "_id=?", new String[]{curUId}, null, null, null, null);
        if (cursor.getCount()>0) {
            cursor.moveToNext();
            ret[0] = cursor.getDouble(1);
            ret[1] = cursor.getDouble(2);
        }
        cursor.close();
        return ret;
    }

    public long insertMap(MapConfig map) {
        ContentValues datos = new ContentValues();
        long rowId;
        datos.put("mapname", map.mapId);
        datos.put("mapverion", map.mapFileName);
        if (map.rotated)
            datos.put("maplayers", 1);
        else
            datos.put("maplayers", 0);
        datos.put("maplayersfirst", 0);
        datos.put("mapdir", map.mapUrl);
        datos.put("mapdatumori", map.datum.name+":"+map.datum.description);
        datos.put("mapproj", map.mapName);
        datos.put("maprojparam", map.mapPath);
        datos.put("extimg", map.imageExtension);
        datos.put("topomapa", map.mapDirectory);

        // getShift runs inside the transaction but only reads. The maps row, every layers row and
        // setTransactionSuccessful must all complete before endTransaction, or the whole insert is
        // rolled back. An exception thrown in the loop propagates after the rollback.
        database.beginTransaction();
        double mapsh[]=getShift(map.mapUrl);
        double lat=mapsh[0];
        double lon=mapsh[1];
        try {
            // map info
            rowId = database.insert("maps", null, datos);

            // levels
            for (int i = 0; i < map.levels.length; i++) {
                datos.clear();
                datos.put("layermap", rowId);
                // Each corner's longitude goes into the *lat column and its latitude into the *lon
                // column. readMap reads columns 2 to 9 back into the same fields, so the pair
                // round-trips.
                datos.put("layertllat", map.levels[i].corners[0].longitude);
                datos.put("layertllon", map.levels[i].corners[0].latitude);
                datos.put("layerbrlat", map.levels[i].corners[1].longitude);
                datos.put("layerbrlon", map.levels[i].corners[1].latitude);
                datos.put("layertrlat", map.levels[i].corners[2].longitude);
                datos.put("layertrlon", map.levels[i].corners[2].latitude);
                datos.put("layerbllat", map.levels[i].corners[3].longitude);
                datos.put("layerbllon", map.levels[i].corners[3].latitude);
                datos.put("layerwidth", map.levels[i].mapWidth);
                datos.put("layerheight", map.levels[i].mapHeight);
                // offsetX, offsetY, padding and stride are kept in the layerimgwidth,
                // layerimgheight, layerxmax and layerymax columns, which readMap reads back at
                // indices 12 to 15.
                datos.put("layerimgwidth", map.levels[i].offsetX);
                datos.put("layerimgheight", map.levels[i].offsetY);
                datos.put("layerxmax", map.levels[i].padding);
                datos.put("layerymax", map.levels[i].stride);
                datos.put("layerlevel", map.levels[i].zoom);
                // bounds holds minlat, maxlat, minlon and maxlon at indices 0 to 3.
                datos.put("layermaxlat", map.levels[i].bounds[1]);
                datos.put("layerminlat", map.levels[i].bounds[0]);
                datos.put("layermaxlon", map.levels[i].bounds[3]);
                datos.put("layerminlon", map.levels[i].bounds[2]);
                datos.put("layerxmargin", map.levels[i].marginX);
                datos.put("layerymargin", map.levels[i].marginY);
                database.insert("layers", null, datos);
                // The shift is applied only after the row is written, so the stored rows stay
                // unshifted while the caller's in-memory levels receive it. A zero shift skips the
                // call.
                if (lat!=0d||lon!=0d) map.levels[i].shift(lat,lon);
            }
            database.setTransactionSuccessful();
        } finally {
                database.endTransaction();
        }
        // rowId is the new maps _id, or -1 if that insert failed.
        return rowId;
    }

    public boolean deleteMap(long rowId) {
        // Layers are deleted by their layermap link first. The return value reflects only whether
        // a maps row was removed.
        database.delete("layers", "layermap=" + rowId, null);
        return (database.delete("maps", "_id=" + rowId, null) > 0);
    }

    public boolean deleteAllMaps(){
        // Returns true only when at least one layers row was deleted, so a catalogue that has maps
        // but no layers reports false.
        database.delete("maps", null, null);
        return (database.delete("layers", null, null) > 0);
    }


    public ArrayList<MapConfig> loadMaps(ArrayList<MapConfig> mapas) {
        // The column order here fixes the indices that readMap uses. Maps that load with no levels
        // are left out of the result.
        Cursor cursor=database.query(true, "maps", new String[] { "_id", "mapname", "mapverion",  "maplayers", "maplayersfirst", "mapdir", "mapdatumori", "mapproj", "maprojparam", "extimg", "topomapa" }, null, null, null, null, null, null);
        int count=cursor.getCount();
        for (int i=0; i<count; i++){
            cursor.moveToNext();
            MapConfig map = readMap(cursor);
            if (map != null && map.levels != null && map.levels.length > 0) {
                mapas.add(map);
            }
        }
        cursor.close();
        return mapas;
    }

    public MapConfig readMap(Cursor cursor) {

            MapConfig map=new MapConfig();
            map.mapFileName=cursor.getString(2);
            // fileSize receives the maps row _id (column 0), the same value the layers query below
            // matches on layermap.
            map.fileSize=cursor.getLong(0);
            String oridatum=cursor.getString(6);
            // Only the text before the first @ is used as the datum lookup key. If Datums.getDatum
            // returns null, the map keeps whatever datum the new MapConfig already has.
            String name=oridatum.split("@")[0];
            Datum d = Datums.getDatum(name);
            if(d!=null) {
                map.datum = d;
            }
            map.mapUrl=cursor.getString(5);
            map.mapId=cursor.getString(1);
            map.mapName=cursor.getString(7);
            map.mapPath=cursor.getString(8);
            int rot=cursor.getInt(3);
            if (rot==0) map.rotated=false;
            else map.rotated=true;
            // maplayersfirst is added to each layerlevel to give the zoom. insertMap stores 0
            // here, so a level stored as 3 loads as zoom 3.
            int firstZoom=cursor.getInt(4);
            map.imageExtension=cursor.getString(9);
            map.mapDirectory=cursor.getString(10);

            // buscar datos para cada layer en tabla layers
            Cursor cursor1=database.query(true, "layers", new String[] { "_id", "layermap", "layertllat", "layertllon",
                            "layerbrlat", "layerbrlon", "layertrlat", "layertrlon", "layerbllat", "layerbllon",
                            "layerwidth", "layerheight",  "layerimgwidth", "layerimgheight", "layerxmax", "layerymax",
                            "layerfilename", "layerfiledir", "layerlevel", "layername",
                            "layermaxlat", "layermaxlon", "layerminlat", "layerminlon",
                            "layerxmargin", "layerymargin" },
                    "layermap="+cursor.getLong(0), null, null, null, null, null);
            int count1=cursor1.getCount();
            // One MapTile per layers row. The array is empty when the map has no layers rows,
            // which makes loadMaps skip it.
            map.levels=new MapTile[count1];
            // Get shift for this map
            double lat=0D;
            double lon=0D;
            // Same lookup as getShift. Every corner and bound below gets this shift added, as
            // MapTile.shift applies it on insert.
            Cursor cursorsh = database.query(true, "shifts", new String[]{"_id","shlat", "shlon"}, "_id=?", new String[]{map.mapUrl}, null, null, null, null);
            if (cursorsh.getCount()>0) {
                cursorsh.moveToNext();
                lat = cursorsh.getDouble(1);
                lon = cursorsh.getDouble(2);
            }
            cursorsh.close();

            for (int j=0; j<count1; j++) {
                cursor1.moveToNext();
                map.levels[j]=new MapTile(map);
                map.levels[j].offsetY=cursor1.getInt(13);
                map.levels[j].mapHeight=cursor1.getInt(11);
                map.levels[j].offsetX=cursor1.getInt(12);
                map.levels[j].mapWidth=cursor1.getInt(10);
                map.levels[j].zoom=cursor1.getInt(18)+firstZoom;
                map.levels[j].padding=cursor1.getInt(14);
                map.levels[j].stride=cursor1.getInt(15);

                map.levels[j].corners[0]=new GeoPoint();
                map.levels[j].corners[1]=new GeoPoint();
                map.levels[j].corners[2]=new GeoPoint();
                map.levels[j].corners[3]=new GeoPoint();
                map.levels[j].corners[0].longitude=cursor1.getDouble(2)+lon;
                map.levels[j].corners[0].latitude=cursor1.getDouble(3)+lat;
                map.levels[j].corners[1].longitude=cursor1.getDouble(4)+lon;
                map.levels[j].corners[1].latitude=cursor1.getDouble(5)+lat;
                map.levels[j].corners[2].longitude=cursor1.getDouble(6)+lon;
                map.levels[j].corners[2].latitude=cursor1.getDouble(7)+lat;
                map.levels[j].corners[3].longitude=cursor1.getDouble(8)+lon;
                map.levels[j].corners[3].latitude=cursor1.getDouble(9)+lat;
                map.levels[j].bounds[1]=cursor1.getDouble(20)+lat;
                map.levels[j].bounds[3]=cursor1.getDouble(21)+lon;
                map.levels[j].bounds[0]=cursor1.getDouble(22)+lat;
                map.levels[j].bounds[2]=cursor1.getDouble(23)+lon;
                map.levels[j].marginX=cursor1.getInt(24);
                map.levels[j].marginY=cursor1.getInt(25);
                // Either margin being nonzero turns useMargins on; if both are zero it stays off.
                map.levels[j].useMargins = map.levels[j].marginX != 0 || map.levels[j].marginY != 0;
                // maps stored with these versions use the bounds only

                if(map.mapFileName.startsWith("3.9")||map.mapFileName.startsWith("4.1")||map.mapFileName.startsWith("5.0")) map.levels[j].boundsOnly=true;
            }
            cursor1.close();
        return map;
    }
    // ************************************************* Multimaps *****************************

    public boolean deleteMulti(int _id) {
        // Takes the multi uid, not the row id; for example, 60005 removes row 5.
        return (database.delete("multi", "_id=" + (_id - 60000), null) > 0);
    }

    /**
     * Multi-maps as "6.0" sources: uid = row + 60000, children looked up by uid among sources
     * (rows whose children are all gone are skipped).
     */
    public ArrayList<OverlayGroup> loadMulti(ArrayList<MapConfig> sources) {
        ArrayList<OverlayGroup> groups = new ArrayList<OverlayGroup>();
        Cursor c = database.query("multi", new String[]{"_id", "maps", "names"}, null, null, null, null, null);
        while (c.moveToNext()) {
            OverlayGroup group = new OverlayGroup();
            // The group's uid is kept in imageFormat, the same field its children are matched on.
            group.imageFormat = c.getInt(0) + 60000;
            group.mapId = c.getString(2);
            group.mapFileName = "6.0";
            group.calibrated = true;
            // A null maps column splits into one empty token, which matches no source. Each uid
            // takes the first source whose imageFormat equals it, and uids with no match are
            // skipped.
            for (String uid : (c.getString(1) == null ? "" : c.getString(1)).split(",")) {
                for (MapConfig m : sources) {
                    if (uid.trim().equals(String.valueOf(m.imageFormat))) {
                        group.getChildren().add(m);
                        break;
                    }
                }
            }
            if (group.getChildren().size() > 0 && group.mapId != null) {
                // The group shares the first child's levels array rather than copying it.
                group.levels = group.getChildren().get(0).levels;
                groups.add(group);
            }
        }
        c.close();
        return groups;
    }

    public long insertMulti(OverlayGroup overlayGroup){
        ContentValues datos = new ContentValues();
        StringBuilder sb=new StringBuilder();
        for (MapConfig m:overlayGroup.getChildren()){
            sb.append(m.imageFormat).append(",");
        }
        // Drops the trailing comma. For example, children with imageFormat 101 and 205 are stored
        // as "101,205", and a group with no children stores an empty string.
        if(sb.length()>0)sb.deleteCharAt(sb.length()-1);
        datos.put("maps",sb.toString());
        datos.put("names",overlayGroup.mapId);
        return database.insert("multi", null, datos);
    }



    // ************************************************** WMS ************************************


    public ArrayList<MapSourceRegistry.WmsServiceEntry> loadWms(ArrayList<MapSourceRegistry.WmsServiceEntry> wmss) {
        Cursor c=database.query("wms", new String[] { "_id" }, null, null, null, null, null);
        int count=c.getCount();
        for (int i=0; i<count; i++){
            c.moveToNext();
            // Each row is reread by its id through readWms, one query per row.
            MapSourceRegistry.WmsServiceEntry ws=readWms(c.getLong(0));
            if(ws!=null)wmss.add(ws);
        }
        c.close();
        return wmss;
    }

    public MapSourceRegistry.WmsServiceEntry readWms(long _id) {
        MapSourceRegistry.WmsServiceEntry res=null;
        // Get wms from database
        Cursor cur=database.query(true, "wms", new String[]{"_id", "name", "descr", "url", "maxz", "minz", "addons", "format", "srs", "cache", "down", "layers", "version", "maxtiles" }, "_id=" + _id, null, null, null, null, null);
        if (cur.getCount()>0) {
            cur.moveToNext();
            res = new MapSourceRegistry.WmsServiceEntry();
            // descr maps to firstMapFile, addons to style, version to secondMapFile and maxtiles
            // to index, matching the columns insertWms writes.
            res.firstMapFile = cur.getString(2);
            res.format = cur.getString(7);
            res.layers = cur.getString(11);
            res.maxZoom = cur.getInt(4);
            res.minZoom = cur.getInt(5);
            res.name = cur.getString(1);
            // Booleans come back as 1 or 0, since ContentValues stores a Boolean as an integer in
            // SQLite. Any value other than 1 reads as false.
            res.downloadable = cur.getInt(10) == 1;
            res.cacheable = cur.getInt(9) == 1;
            res.coordinateSystem = cur.getString(8);
            res.style = cur.getString(6);
            res.index =  cur.getInt(13);
            if (res.style == null) res.style = "";
            // uid is the row id plus 18000; for example, row 7 gives 18007.
            res.uid = cur.getInt(0) + 18000;
            res.url = cur.getString(3);
            res.secondMapFile = cur.getString(12);
        }
        cur.close();
        return res;
    }

    public long insertWms(MapSourceRegistry.WmsServiceEntry ws){
        long v=-1;
        ContentValues cv = new ContentValues();
        // A uid above 18000 is turned back into its row id so the service keeps its old key; for
        // example, 18007 writes _id 7. Otherwise SQLite assigns a new id. If that _id already
        // exists, insert returns -1 and v stays -1.
        if (ws.uid>18000) cv.put("_id", ws.uid - 18000);
        cv.put("name", ws.name);
        cv.put("descr", ws.firstMapFile);
        cv.put("url", ws.url);
        cv.put("maxz", ws.maxZoom);
        cv.put("minz", ws.minZoom);
        cv.put("addons", ws.style);
        cv.put("format", ws.format);
        cv.put("srs", ws.coordinateSystem);
        cv.put("cache",ws.cacheable);
        cv.put("down",ws.downloadable);
        cv.put("layers", ws.layers);
        cv.put("version",ws.secondMapFile);
        cv.put("maxtiles",ws.index);
        try{
            v=database.insert("wms", null, cv);
        } catch (Exception ex) {Log.e("oruxmaps-->", "insertando wms");}
        return v;
    }

    public boolean deleteWms(int _id){
        // Cached tiles are cleared by the full uid before the row is deleted. A failure there is
        // ignored and release still runs, so the row is deleted either way.
        TileCache ca=TileCache.getInstance();
        try {
            ca.open();
            ca.deleteZoom(_id);
        } catch (Exception e){
        } finally {
            if (ca != null) ca.release();
        }
        return (database.delete("wms", "_id=" + (_id - 18000), null) > 0);
    }


    static class MapOpenHelper extends SQLiteOpenHelper {

        public MapOpenHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The column order in these tables fixes the cursor indices used by loadMaps, readMap
            // and readWms.
            db.execSQL("create table maps (_id integer primary key autoincrement, mapname text, mapverion text, maplayers integer, maplayersfirst integer, mapdir text, mapdatumori text, mapproj text, maprojparam text, extimg text, topomapa text );");

            db.execSQL("create table layers (_id integer primary key autoincrement, layermap integer, layertllat real, layertllon real, layerbrlat real, layerbrlon real, layertrlat real, layertrlon real, layerbllat real, layerbllon real, layerwidth integer, layerheight integer, layerimgwidth integer, layerimgheight integer, layerxmax integer, layerymax integer, layerfilename text, layerfiledir text, layerlevel integer, layername text, layermaxlat real, layermaxlon real, layerminlat real, layerminlon real, layerxmargin real, layerymargin real );");
            db.execSQL("create table inactivos (_id integer primary key autoincrement, mapname text );");
            db.execSQL("create table wms (_id integer primary key autoincrement, name text, descr text, url text, maxz integer, minz integer, addons text, format text, srs text, cache boolean, down boolean, layers text, version text, maxtiles text );");
            // These creates are wrapped because onUpgrade drops only maps, layers, inactivos and
            // wms before calling onCreate. shifts and multi survive an upgrade, and creating them
            // again would throw, which these catches absorb.
            try {db.execSQL("create table shifts (_id text primary key, shlat real, shlon real );");} catch (Exception e) {}
            try {db.execSQL("create table multi (_id integer primary key autoincrement, maps text, names text );");} catch (Exception e) {}
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS maps");
            db.execSQL("DROP TABLE IF EXISTS layers");
            db.execSQL("DROP TABLE IF EXISTS inactivos");
            db.execSQL("DROP TABLE IF EXISTS wms");
            onCreate(db);
        }
    }

}
