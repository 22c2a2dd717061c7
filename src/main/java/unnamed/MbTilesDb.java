package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader of an MBTiles file: tiles(zoom_level, tile_column, tile_row, tile_data) with TMS rows
 * (row 0 at the south), and metadata(name, value).
 */
public class MbTilesDb {

    private final String path;
    private SQLiteDatabase db;

    public MbTilesDb(String file) {
        this.path = file;
    }

    public synchronized void open() {
        if (db == null) {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * The tile at column x, row y counted from the north (XYZ scheme), zoom z.
     */
    public Bitmap loadTile(int x, int y, int z) {
        SQLiteDatabase d = db;
        if (d == null) {
            return null;
        }
        int tmsRow = (1 << z) - 1 - y;
        Cursor c = d.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsRow)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            byte[] data = c.getBlob(0);
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            c.close();
        }
    }

    /**
     * The metadata table as name to value (name, bounds, minzoom, maxzoom, ...).
     */
    public Map<String, String> getMetadata() {
        Map<String, String> meta = new HashMap<String, String>();
        SQLiteDatabase d = db;
        if (d == null) {
            return meta;
        }
        Cursor c = d.rawQuery("SELECT name, value FROM metadata", null);
        try {
            while (c.moveToNext()) {
                meta.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return meta;
    }

    /**
     * Lowest and highest zoom_level holding tiles, for files whose metadata lacks them.
     */
    public int[] getZoomRange() {
        Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
        try {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : new int[]{0, 0};
        } finally {
            c.close();
        }
    }
}
