package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The datums known to the app (Datum.db, filled from the datums.txt asset), plus the aliases the
 * user assigns to unknown datum names of map files.
 */
public class Datums {

    public static final Datum WGS84 = new Datum("WGS 1984", "Global Definition", EllipsoidFactory.DEFAULT, 0, 0, 0, 0, 0, 0, 0);

    private static final String ALIASES = "datum_aliases";

    private static Datum[] datums;

    /**
     * Every datum, WGS84 first.
     */
    public static synchronized Datum[] getDatums() {
        if (datums == null) {
            Datum[] loaded = null;
            DatumDatabase db = null;
            try {
                db = new DatumDatabase();
                db.open2();
                loaded = db.loadDatums();
            } catch (Exception e) {
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (loaded == null) {
                return new Datum[]{WGS84};
            }
            datums = loaded;
        }
        return datums;
    }

    /**
     * The datum named by key: "name:description", a bare name, "WGS84", or a name the user has
     * assigned a datum to. Null when unknown.
     */
    public static Datum getDatum(String key) {
        if (key == null) {
            return null;
        }
        key = key.trim();
        if (key.equalsIgnoreCase("WGS84") || key.equalsIgnoreCase("WGS 84") || key.equals(WGS84.name)
                || key.equals(WGS84.toString())) {
            return WGS84;
        }
        Datum d = find(key);
        if (d == null) {
            SharedPreferences aliases = aliases();
            String target = aliases != null ? aliases.getString(key, null) : null;
            if (target == null && aliases != null && key.indexOf(':') > 0) {
                target = aliases.getString(key.substring(0, key.indexOf(':')), null);
            }
            if (target != null && !target.equals(key)) {
                d = find(target);
            }
        }
        return d;
    }

    private static Datum find(String key) {
        Datum[] all = getDatums();
        for (Datum d : all) {
            if (d != null && key.equals(d.toString())) {
                return d;
            }
        }
        for (Datum d : all) {
            if (d != null && key.equals(d.name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Remembers that the datum name found in a map file means the datum with key datumKey.
     */
    public static void saveDatum(String unknownName, String datumKey) {
        SharedPreferences aliases = aliases();
        if (aliases != null) {
            aliases.edit().putString(unknownName, datumKey).commit();
        }
    }

    private static SharedPreferences aliases() {
        Aplicacion app = Aplicacion.instance;
        return app == null ? null : app.getSharedPreferences(ALIASES, Context.MODE_PRIVATE);
    }
}
