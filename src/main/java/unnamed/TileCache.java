package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * Disk cache of online map tiles, shared by every tile loader: one SQLite file,
 * &lt;storage&gt;/aswings/mapfiles/AsWingsCacheImages.db, with one row per source uid (MapConfig.imageFormat),
 * x, y and zoom. Users call open() before use and release() after; the file closes when the last
 * user releases it.
 */
public class TileCache {

    public static final String FILE_NAME = "AsWingsCacheImages.db";

    private static TileCache instance;

    private SQLiteDatabase db;
    private int users;

    public static synchronized TileCache getInstance() {
        if (instance == null) {
            instance = new TileCache();
        }
        return instance;
    }

    public static String getPath() {
        return Aplicacion.instance.storagePath + "/aswings/mapfiles/" + FILE_NAME;
    }

    public synchronized void open() {
        if (db == null || !db.isOpen()) {
            File file = new File(getPath());
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (uid INTEGER, x INTEGER, y INTEGER, z INTEGER, "
                    + "time INTEGER, image BLOB, PRIMARY KEY (uid, x, y, z))");
            db.execSQL("CREATE INDEX IF NOT EXISTS tiles_time ON tiles (time)");
            users = 0;
        }
        users++;
    }

    public synchronized void release() {
        if (users > 0) {
            users--;
        }
        if (users == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    private SQLiteDatabase db() {
        SQLiteDatabase d = db;
        if (d == null) {
            throw new IllegalStateException("TileCache not open");
        }
        return d;
    }

    public byte[] loadTileBytes(int uid, int x, int y, int z) {
        Cursor c = db().rawQuery("SELECT image FROM tiles WHERE uid=? AND x=? AND y=? AND z=?",
                new String[]{String.valueOf(uid), String.valueOf(x), String.valueOf(y), String.valueOf(z)});
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    public Bitmap loadTile(int uid, int x, int y, int z) {
        byte[] data = loadTileBytes(uid, x, y, z);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void saveTileFile(int uid, int x, int y, int z, long time, byte[] data) {
        SQLiteStatement st = db().compileStatement("INSERT OR REPLACE INTO tiles (uid, x, y, z, time, image) VALUES (?,?,?,?,?,?)");
        try {
            st.bindLong(1, uid);
            st.bindLong(2, x);
            st.bindLong(3, y);
            st.bindLong(4, z);
            st.bindLong(5, time);
            st.bindBlob(6, data);
            st.executeInsert();
        } finally {
            st.close();
        }
    }

    /**
     * Deletes the cached tiles of source uid at zoom z within radius tiles of (x, y), so they are
     * fetched again. Returns how many were deleted.
     */
    public int deleteArea(int uid, int x, int y, int z, int radius) {
        return db().delete("tiles", "uid=? AND z=? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ?",
                new String[]{String.valueOf(uid), String.valueOf(z), String.valueOf(x - radius), String.valueOf(x + radius),
                        String.valueOf(y - radius), String.valueOf(y + radius)});
    }

    /** Deletes every cached tile of source uid. */
    public void deleteZoom(int uid) {
        db().delete("tiles", "uid=?", new String[]{String.valueOf(uid)});
    }

    /**
     * Deletes the least recently stored tiles until about fileSize - targetSize bytes of images are
     * gone, then compacts the file.
     */
    public void deleteOldest(long fileSize, long targetSize) {
        long toFree = fileSize - targetSize;
        if (toFree <= 0) {
            return;
        }
        long freed = 0, lastTime = -1;
        Cursor c = db().rawQuery("SELECT time, length(image) FROM tiles ORDER BY time", null);
        try {
            while (freed < toFree && c.moveToNext()) {
                lastTime = c.getLong(0);
                freed += c.getLong(1);
            }
        } finally {
            c.close();
        }
        if (lastTime >= 0) {
            db().delete("tiles", "time<=?", new String[]{String.valueOf(lastTime)});
            db().execSQL("VACUUM");
        }
    }

    public void clearAll() {
        db().delete("tiles", null, null);
        db().execSQL("VACUUM");
    }
}
