package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Tile store of an offline map folder: the SQLite file OruxMapsImages.db with
 * tiles(x, y, z, image), x and y counted from the level's first tile, z the absolute zoom.
 */
public class OruxMapsDb {

    public static final String FILE_NAME = "OruxMapsImages.db";

    private final String path;
    private SQLiteDatabase db;

    /**
     * @param dir the map folder, ending with a separator
     */
    public OruxMapsDb(String dir) {
        this.path = dir + FILE_NAME;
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

    public Bitmap loadTile(int x, int y, int z) {
        SQLiteDatabase d = db;
        if (d == null) {
            return null;
        }
        Cursor c = d.rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=?",
                new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(z)});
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
}
