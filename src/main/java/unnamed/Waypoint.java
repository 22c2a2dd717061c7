/*
 * Models a map point of interest with position, text fields, media attachments and a type from a
 * shared registry, plus the icon bitmaps, draw offsets and touch box used to place and hit it on
 * screen. The nested registry lazily builds the known types from Android resource arrays on first
 * use, sorts them by numeric code and serves lookups by code, name or icon URL, falling back to a
 * default type. Each type decodes its icons by drawable name and caches them weakly. prepareBitmap
 * or setBitmap sizes the touch box from the icon; before either is called containsPoint uses the
 * constructor's default square.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Waypoint extends GeoPoint {
    public static enum Category { MIS_RUTAS, RUTA_AW, RUTA_AM, RUTA_CLUBS, RUTA_CLUBS_AW, AVISO, MULTITRACK, INICIO_RUTA, NOTICIA, CIUDAD }
    public static final TypeRegistry TYPES = new TypeRegistry();
    public static enum Anchor { CENTRO, CENTRO_ABAJO, CENTRO_ARRIBA }

    /**
     * Read once when the class is initialized, so the application instance and its settings must
     * exist before Waypoint is first used; it scales the default touch box to screen pixels.
     */
    private static float density = Aplicacion.instance.settings.density;
    public TypeRegistry.WptType type;
    public String name;
    public String label;
    public String note;
    public String extraInfo;
    public String comment;
    public String phone;
    public String address;
    public String email;
    public String website;
    public int sortOrder;
    public Date date;
    public ArrayList<MediaAttachment> attachments;
    public String description;
    public Track parentTrack;
    /**
     * Half-width and half-height of the touch box in unscaled pixels; containsPoint multiplies
     * them by the scale.
     */
    protected float hitWidth;
    protected float hitHeight;
    /**
     * Unscaled distance from pixelY up to the centre of the touch box, so a tap on an icon drawn
     * above its point still counts; negative values move the box below the point.
     */
    protected float anchorOffset;
    /**
     * Draw offsets from the point to the icon's top-left corner for the normal and alternate
     * bitmaps, filled by prepareBitmap or setBitmap; the centerY fields hold half of the vertical
     * offset.
     */
    public int offsetX;
    public int offsetY;
    public int altOffsetX;
    public int altOffsetY;
    public int centerY;
    public int altCenterY;
    public TypeRegistry.WptType[] typeIcons;

    public Bitmap bitmap;
    public Bitmap altBitmap;
    public long dbId = -1;
    /** Global id (pois.poiuid) that matches the same point across databases when merging. */
    public String uid;
    public long parentId = -1;
    public long routeId = -1;
    public TrackDatabase.DbLocation source = TrackDatabase.DbLocation.MISRUTAS;
    public int minZoom = 5;
    public int maxZoom = 30;
    private Anchor anchor = Anchor.CENTRO_ABAJO;


    public Waypoint(Track track, int x, int y, double lon, double lat, float altitude, Date date, int typeCode, String label, String note) {
        super(x, y, lon, lat, altitude);
        // Until a bitmap is set, both half-extents are 25 density-scaled pixels, e.g. 50 at
        // density 2, giving a 100-pixel-wide box at scale 1.
        this.hitWidth = 25.0F * density;
        this.hitHeight = this.hitWidth;
        this.attachments = new ArrayList(0);
        this.date = date;
        // The first call loads the whole registry, and an unknown code resolves to the registry's
        // default type.
        this.type = TYPES.getTypeByCode(typeCode);
        this.label = label;
        this.note = note;
        if (track != null)
            this.parentId = track.databaseId;
        this.parentTrack = track;
    }

    public boolean containsPoint(int x, int y, float scale) {
        // With hitWidth 20, hitHeight 30, anchorOffset 30 and scale 1, a point at pixel (100, 200)
        // accepts x in 81..119 and y in 141..199, the area above the point where a bottom-anchored
        // icon sits.
        return ((Math.abs(this.pixelX - x) < this.hitWidth * scale) && (Math.abs(this.pixelY - anchorOffset * scale - y) < this.hitHeight * scale));
    }

    public String getTypeName() {
        return this.type.name;
    }

    public Bitmap prepareBitmap(Waypoint.Anchor anchor){
        // Icons come from the type's weak cache, so waypoints of the same type may share one
        // bitmap.
        bitmap= this.type.getIcon();
        altBitmap= this.type.getSelectedIcon();
        // Offsets put the icon's bottom edge centred on the point; Java division truncates, so a
        // 25-pixel-wide icon gets offsetX -12 and a 60-pixel-tall one centerY -30.
        this.offsetY =-bitmap.getHeight();
        this.centerY= offsetY /2;
        this.offsetX =-bitmap.getWidth()/2;

        this.altOffsetY =-altBitmap.getHeight();
        this.altCenterY= altOffsetY /2;
        this.altOffsetX =-altBitmap.getWidth()/2;

        // The touch area and vertical shift depend on where the icon is anchored
        if(anchor==Anchor.CENTRO){
            // Centred anchor: a 40x60 icon gives a box reaching 20 pixels left and right and 30 up
            // and down from the point, with no vertical shift.
            hitWidth =-offsetX;
            hitHeight =-centerY;
            anchorOffset =0;
        } else if(anchor==Anchor.CENTRO_ARRIBA){
            // Top-centre anchor: anchorOffset turns negative, so the box centre moves below the
            // point by half the normal icon's height.
            hitWidth =-altOffsetX;
            hitHeight =-centerY;
            anchorOffset =-hitHeight;
        }else{
            // Any other anchor, including null, lands here: the box is sized from the alternate
            // bitmap and raised by its half-height, so a 40x60 alternate icon gives a box centred
            // 30 pixels above the point.
            hitWidth =-altOffsetX;
            hitHeight =-altCenterY;
            anchorOffset =hitHeight;
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap, Waypoint.Anchor anchor){
        // One caller-supplied bitmap serves as both normal and alternate image, so every anchor
        // branch yields the same box size and only anchorOffset differs.
        this.bitmap= bitmap;
        this.altBitmap= bitmap;
        this.offsetY =-bitmap.getHeight();
        this.centerY= offsetY /2;
        this.offsetX =-bitmap.getWidth()/2;
        this.altOffsetY = offsetY;
        this.altCenterY= centerY;
        this.altOffsetX = offsetX;
        anchorOffset =0;
        if(anchor== Anchor.CENTRO){
            hitWidth =-offsetX;
            hitHeight =-centerY;
            anchorOffset =0;
        } else if(anchor==Anchor.CENTRO_ARRIBA){
            hitWidth =-altOffsetX;
            hitHeight =-centerY;
            anchorOffset =-hitHeight;
        }else{
            hitWidth =-altOffsetX;
            hitHeight =-altCenterY;
            anchorOffset =hitHeight;
        }
    }

    /**
     * Registry shared through the static TYPES field; each public method is synchronized and calls
     * loadTypes while the list is still empty, so loading runs under the same lock as the lookups.
     */
    public static class TypeRegistry {
        private ArrayList<WptType> types = new ArrayList<WptType>();
        /**
         * Fallback types held outside the list, each with code 0 and created inside loadTypes.
         */
        private WptType defaultType;
        private WptType ciudadType;
        private WptType noticiaType;
        private WptType inicioRutaType;
        private WptType multitrackType;

        public synchronized ArrayList<WptType> getTypes() {
            if(types.size() == 0) loadTypes();
            return types;
        }

        // Builds the list of waypoint types from the resource arrays
        private synchronized void loadTypes() {
            Context ctx = Aplicacion.instance;
            // Each group is read as four parallel arrays indexed together, so names and both icon
            // arrays must be at least as long as codes; an empty first group would also fail at
            // names[0] below.
            int[] codes = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i);
            String[] names = ctx.getResources().getStringArray(R.array.entries_tipos_wpt);
            String[] icons = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt);
            String[] iconsp = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt_p);
            for(int i=0; i<codes.length; i++) {
                // Each type gets a remote icon URL built from its icon name, plus the drawable
                // names for its normal and selected icons.
                WptType t = new WptType(codes[i], Category.MIS_RUTAS, names[i], null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + icons[i] + ".png", icons[i], iconsp[i], false);
                types.add(t);
            }
            // These fallbacks take index 0 of the first group's names and icon names, with the
            // undefined icon URL.
            defaultType = new WptType(0, Category.MIS_RUTAS, names[0], null, "http://www.icon-host.example/MAP APP/sitios-tipos/aw_filtro_mr_indefinido.png", icons[0], iconsp[0], false);
            multitrackType = new WptType(0, Category.MULTITRACK, names[0], null, "http://www.icon-host.example/MAP APP/sitios-tipos/aw_filtro_mr_indefinido.png", icons[0], iconsp[0], false);
            noticiaType = new WptType(0, Category.INICIO_RUTA, names[0], null, "http://www.icon-host.example/MAP APP/sitios-tipos/aw_filtro_mr_indefinido.png", icons[0], iconsp[0], false);
            ciudadType = new WptType(0, Category.NOTICIA, names[0], null, "http://www.icon-host.example/MAP APP/sitios-tipos/aw_filtro_mr_indefinido.png", icons[0], iconsp[0], false);

            codes = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i2);
            names = ctx.getResources().getStringArray(R.array.entries_tipos_wpt2);
            icons = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt2);
            iconsp = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt2_p);
            if(codes != null && names != null) {
                for(int i=0; i<codes.length; i++) {
                    WptType t = new WptType(codes[i], Category.RUTA_AW, names[i], null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + icons[i] + ".png", icons[i], iconsp[i], false);
                    types.add(t);
                }
            }

            // Three city types share one label and icon under codes 200, 1200 and 30200, and they
            // are the only types created with showInFilter true.
            String texto = ctx.getString(R.string.aw_ciudad_);
            WptType t = new WptType(200, Category.CIUDAD, texto, null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + "aw_filtro_ciudades" + ".png", "aw_filtro_ciudades", "aw_filtro_ciudades" + "_p", true);
            types.add(t);
            t = new WptType(1200, Category.CIUDAD, texto, null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + "aw_filtro_ciudades" + ".png", "aw_filtro_ciudades", "aw_filtro_ciudades" + "_p", true);
            types.add(t);
            t = new WptType(30200, Category.CIUDAD, texto, null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + "aw_filtro_ciudades" + ".png", "aw_filtro_ciudades", "aw_filtro_ciudades" + "_p", true);
            types.add(t);
            // Built after names and icons were replaced, so it takes index 0 of the second group's
            // arrays.
            inicioRutaType = new WptType(0, Category.RUTA_AW, names[0], null, "http://www.icon-host.example/MAP APP/sitios-tipos/aw_filtro_aw_indefinido.png", icons[0], iconsp[0], false);

            codes = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i3);
            names = ctx.getResources().getStringArray(R.array.entries_tipos_wpt3);
            icons = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt3);
            iconsp = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt3_p);
            if(codes != null && names != null) {
                for(int i=0; i<codes.length; i++) {
                    WptType ta = new WptType(codes[i], Category.RUTA_AM, names[i], null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + icons[i] + ".png", icons[i], iconsp[i], false);
                    types.add(ta);
                }
            }

            codes = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i5);
            names = ctx.getResources().getStringArray(R.array.entries_tipos_wpt5);
            icons = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt5);
            iconsp = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt5_p);
            if(codes != null && names != null) {
                for(int i=0; i<codes.length; i++) {
                    WptType ta = new WptType(codes[i], Category.RUTA_CLUBS, names[i], null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + icons[i] + ".png", icons[i], iconsp[i], false);
                    types.add(ta);
                }
            }

            codes = ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i4);
            names = ctx.getResources().getStringArray(R.array.entries_tipos_wpt4);
            icons = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt4);
            iconsp = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt4);
            if(codes != null && names != null) {
                for(int i=0; i<codes.length; i++) {
                    WptType ta = new WptType(codes[i], Category.AVISO, names[i], null, "http://www.icon-host.example/MAP APP/sitios-tipos/" + icons[i] + ".png", icons[i], iconsp[i], false);
                    types.add(ta);
                }
            }

            // Sorts ascending by code; the sort is stable, so types with equal codes keep their
            // load order and getTypeByCode returns the first of them.
            Collections.sort(types);
        }

        public synchronized TypeRegistry.WptType getTypeByCode(int code) {
            if(types.size() == 0) loadTypes();
            for(WptType t : types) if(t.code == code) return t;
            return defaultType;
        }

        public synchronized TypeRegistry.WptType getDefaultType() {
            if(types.size() == 0) loadTypes();
            return defaultType;
        }

        public synchronized TypeRegistry.WptType getInicioRutaType() {
            if(types.size() == 0) loadTypes();
            return noticiaType;
        }

        public synchronized TypeRegistry.WptType getNoticiaType() {
            if(types.size() == 0) loadTypes();
            return ciudadType;
        }

        public synchronized TypeRegistry.WptType getMultitrackType() {
            if(types.size() == 0) loadTypes();
            return multitrackType;
        }

        public synchronized TypeRegistry.WptType findByName(String name) {
            if(types.size() == 0) loadTypes();
            // Exact, case-sensitive match; the three city types share a name, so the lowest code
            // among the matches wins.
            for(WptType t : types) if(t.name.equals(name)) return t;
            return defaultType;
        }

        public synchronized TypeRegistry.WptType findByIcon(String icon) {
            if(types.size() == 0) loadTypes();
            // Compares against the full icon URL, not the drawable name, so the argument must be
            // in the form built in loadTypes.
            for(WptType t : types) if(t.iconUrl.equals(icon)) return t;
            return defaultType;
        }

        /**
         * A type's identity is its code alone: equals, hashCode and ordering all use it. As an
         * inner class, each instance is tied to the registry that created it.
         */
        public class WptType implements Comparable {
            public final int code;
            public final Category category;
            public final String name;
            public final String extra;
            public final String iconUrl;
            public final String iconResName;
            public final String selectedIconResName;
            public final boolean showInFilter;
            /**
             * Weak references let decoded icons be reclaimed; the getters decode them again when
             * that happens.
             */
            private WeakReference<Bitmap> cachedIcon;
            private WeakReference<Bitmap> cachedSelectedIcon;

            public WptType(int code, Category category, String name, String extra, String iconUrl, String iconResName, String selectedIconResName, boolean showInFilter) {
                this.code = code;
                this.category = category;
                this.name = name;
                this.extra = extra;
                this.iconUrl = iconUrl;
                this.iconResName = iconResName;
                this.selectedIconResName = selectedIconResName;
                this.showInFilter = showInFilter;
            }

            public Bitmap getIcon() {
                Bitmap b;
                if(cachedIcon != null) {
                    b = cachedIcon.get();
                    // A recycled bitmap counts as gone, so the icon is decoded afresh.
                    if(b != null && !b.isRecycled()) return b;
                }
                b = loadIcon(code);
                cachedIcon = new WeakReference<Bitmap>(b);
                return b;
            }

            public Bitmap getSelectedIcon() {
                Bitmap b;
                if(cachedSelectedIcon != null) {
                    b = cachedSelectedIcon.get();
                    if(b != null && !b.isRecycled()) return b;
                }
                b = loadSelectedIcon(code);
                cachedSelectedIcon = new WeakReference<Bitmap>(b);
                return b;
            }

            // Looks up the drawable id by its resource name, falling back to the undefined icon
            private Bitmap loadIcon(int code) {
                Context ctx = Aplicacion.instance;
                int resId = R.drawable.aw_filtro_mr_indefinido_p;
                try {
                    // Reflection resolves the drawable constant by name; a missing field or any
                    // other failure leaves the undefined-icon id in place.
                    Field f = R.drawable.class.getField(iconResName);
                    resId = f.getInt(null);
                } catch(Exception e) {}
                return decodeIcon(ctx, resId);
            }

            private Bitmap loadSelectedIcon(int code) {
                Context ctx = Aplicacion.instance;
                int resId = R.drawable.aw_filtro_mr_indefinido_p;
                try {
                    Field f = R.drawable.class.getField(selectedIconResName);
                    resId = f.getInt(null);
                } catch(Exception e) {}
                return decodeIcon(ctx, resId);
            }

            private Bitmap decodeIcon(Context ctx, int resId) {
                Bitmap b;
                try {
                    // If decoding throws, the undefined icon is decoded instead.
                    b = BitmapFactory.decodeResource(ctx.getResources(), resId);
                } catch(Exception e) {
                    b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.aw_filtro_mr_indefinido_p);
                }
                return b;
            }

            public int compareCode(WptType other) {
                // Subtraction yields the ascending order by code, e.g. 200 against 1200 gives
                // -1000.
                return this.code - other.code;
            }

            @Override
            public int compareTo(Object other) {
                return this.compareCode((WptType)other);
            }

            @Override
            public String toString() {
                // Shows only the code, e.g. #1200.
                return "#" + String.valueOf(this.code);
            }

            @Override
            public boolean equals(Object other) {
                if(other == null) return false;
                if(!(other instanceof WptType)) return false;
                return this.code == ((WptType)other).code;
            }

            @Override
            public int hashCode() {
                return this.code;
            }
        }
    }

    public void save() {
        try {
            // The database is picked by source, which defaults to the MISRUTAS location;
            // SQLException is caught here and not passed to the caller.
            TrackDatabase db = TrackDatabase.getInstance(source);
            db.savePoi(this, false);
        } catch(SQLException e) {}
    }

    public void delete(){
        try {
            TrackDatabase db = TrackDatabase.getInstance(source);
            // The row is chosen by dbId alone.
            db.deletePoi(this.dbId);
        } catch(SQLException e) {}
    }

    public void insert() {
        try {
            TrackDatabase db = TrackDatabase.getInstance(source);
            db.updatePoi(this, false);
        } catch(SQLException e) {}
    }
}
