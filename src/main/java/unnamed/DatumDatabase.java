/*
 * Keeps a local SQLite table of geodetic datums, seeded from the datums.txt asset when the
 * database is created and read back as an array with WGS84 at index 0. The constructor only builds
 * the helper. open2 must run before loadDatums, which returns null while no database is open, and
 * close drops the handle so that open2 can fetch it again. The helper's onCreate parses the asset
 * through readDefaultDatums and stores each entry through insertDatum. onUpgrade reruns onCreate,
 * which drops the table, so any upgrade replaces every row with whatever the asset yields.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DatumDatabase {

    private DatumOpenHelper helper;
    private SQLiteDatabase database;

    public DatumDatabase() {
        // Version 4 is the schema version passed to SQLiteOpenHelper; raising it makes the next
        // open call onUpgrade, which rebuilds the table from the asset.
        helper = new DatumOpenHelper(Aplicacion.instance, "Datum.db", null, 4);
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void open2() throws SQLiteException {
        try {
            // Any SQLiteException is swallowed and database stays null, so callers see a failed
            // open only as a null result from loadDatums.
            database = helper.getReadableDatabase();
        } catch (SQLiteException ex) {
        }
    }

    class DatumOpenHelper extends SQLiteOpenHelper {

        public DatumOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // read default datums from file.
            Datum[] datums = DatumDatabase.readDefaultDatums(Aplicacion.instance);
            // The drop lets onUpgrade reuse onCreate; without it, the CREATE IF NOT EXISTS below
            // would keep the old table and its rows.
            db.execSQL("DROP TABLE IF EXISTS datums");

            StringBuilder sql = new StringBuilder(200);
            sql.append("CREATE TABLE IF NOT EXISTS datums (");
            sql.append("_id integer primary key autoincrement, ");
            sql.append("datum_name text, datum_reg text, datum_ell text, ");
            sql.append("datum_dx real, datum_dy real, datum_dz real, ");
            sql.append("datum_rx real, datum_ry real, datum_rz real, ");
            sql.append("datum_e real ");
            sql.append(");");

            db.execSQL(sql.toString());

            // insert datums
            for (Datum datum : datums) {
                insertDatum(db, datum);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            onCreate(db);
        }

    }


    /**
     * Column order here must match the indices loadDatums reads: _id at 0, name at 1, through
     * scale at 10. The ellipsoid is stored by its id string and is resolved again through
     * EllipsoidFactory on load. insertOrThrow raises an exception instead of returning -1, so a
     * failed row aborts onCreate rather than being skipped.
     */
    public boolean insertDatum(SQLiteDatabase dba, Datum datum) throws SQLiteException {

        ContentValues initialValues = new ContentValues();
        initialValues.put("datum_name", datum.name);
        initialValues.put("datum_reg", datum.description);
        initialValues.put("datum_ell", datum.ellipsoid.getId());
        initialValues.put("datum_dx", datum.dx);
        initialValues.put("datum_dy", datum.dy);
        initialValues.put("datum_dz", datum.dz);
        initialValues.put("datum_rx", datum.rx);
        initialValues.put("datum_ry", datum.ry);
        initialValues.put("datum_rz", datum.rz);
        initialValues.put("datum_e", datum.scale);
        return (dba.insertOrThrow("datums", null, initialValues) > -1);

    }

    public Datum[] loadDatums() {
        int count;
        Datum[] myDatums = null;
        if (database == null)
            return myDatums;

        try {
            Cursor cursor = database.query("datums", null, null, null, null, null, null);
            count = cursor.getCount();

            // One extra slot holds the built-in WGS84 at index 0; for example, 3 rows give an
            // array of length 4 with the rows at 1 to 3. If a read throws after this point, the
            // exception is swallowed and the remaining slots stay null.
            myDatums = new Datum[count + 1];
            myDatums[0] = Datums.WGS84;
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    cursor.moveToNext();
                    Datum datum = new Datum();
                    myDatums[i] = datum;
                    datum.name = cursor.getString(1);
                    datum.description = cursor.getString(2);
                    datum.ellipsoid = EllipsoidFactory.getEllipsoid(cursor.getString(3));
                    datum.dx = cursor.getDouble(4);
                    datum.dy = cursor.getDouble(5);
                    datum.dz = cursor.getDouble(6);
                    datum.rx = cursor.getDouble(7);
                    datum.ry = cursor.getDouble(8);
                    datum.rz = cursor.getDouble(9);
                    datum.scale = cursor.getDouble(10);
                }
            }
            cursor.close();
        } catch (Exception ex) {
        }
        return myDatums;
    }

    private static Datum[] readDefaultDatums(Context context) {
        String line;
        String[] args;
        ArrayList<Datum> datums = new ArrayList<Datum>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open("datums.txt")));
            line = in.readLine().trim();
            // Lines starting with # are skipped, and only lines with exactly ten pipe-separated
            // fields become datums; other lines are dropped silently. Any exception, such as a
            // number that fails to parse or an empty asset, stops reading but keeps the datums
            // gathered so far.
            while (line != null) {
                if (!line.startsWith("#")) {
                    Datum datum = new Datum();
                    args = line.trim().split("\\|");
                    if (args.length == 10) {
                        datum.name = args[0].trim();
                        datum.description = args[1].trim();
                        datum.ellipsoid = EllipsoidFactory.getEllipsoid(args[2].trim());
                        datum.dx = Double.parseDouble(args[3].trim());
                        datum.dy = Double.parseDouble(args[4].trim());
                        datum.dz = Double.parseDouble(args[5].trim());
                        // Rotations are converted from arc-seconds to radians: divide by 3600 to
                        // get degrees, then multiply by π/180. For example, 1.0 becomes about
                        // 4.848e-6.
                        datum.rx = Double.parseDouble(args[6].trim()) * Math.PI / 3600 / 180;
                        datum.ry = Double.parseDouble(args[7].trim()) * Math.PI / 3600 / 180;
                        datum.rz = Double.parseDouble(args[8].trim()) * Math.PI / 3600 / 180;
                        // Scale is read in parts per million, so 2.5 becomes 2.5e-6.
                        datum.scale = Double.parseDouble(args[9].trim()) * 1E-6;
                        datums.add(datum);
                    }
                }
                line = in.readLine();
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        Datum[] myDatums = new Datum[datums.size()];
        datums.toArray(myDatums);
        return myDatums;
    }
}
