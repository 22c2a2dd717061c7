/*
 * Keeps one shared registry of the latest dashboard reading for each field and notifies listeners
 * about which group changed. Producers call publish or publishAll, which replace the stored value
 * for each field and then call onGroupChanged on every listener still alive. Listeners then read
 * values with getValue. Listeners are held through WeakReference, so registering one does not keep
 * it alive, and cleared references are pruned during addListener and removeListener. Nothing here
 * is synchronized.
 */
package unnamed;

import com.aswings.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DashboardStore {
    /**
     * Receives only the group, so a listener must look up the fields it shows with getValue.
     */
    public interface DashboardListener {
        void onGroupChanged(DashboardGroup group);
    }
    /**
     * One displayable reading made of label, value and unit strings, tied to a fixed field.
     * toString joins the strings with no separator, so "Alt", "120" and "m" give "Alt120m".
     */
    public static class DashboardValue {
        public int priority;
        /**
         * Used as the map key, so publishing replaces any earlier value for the same field.
         */
        public final DashboardField field;
        public String label = "---";
        public String value = "";
        public String unit = "";
        public DashboardValue(DashboardField field) {
            this.field = field;
        }
        @Override
        public String toString() {
            return label+value+unit;
        }
    }
    /**
     * Weak references let registered listeners be garbage collected without calling
     * removeListener; dead entries remain until the next add or remove scan.
     */
    private List<WeakReference<DashboardListener>> listeners = new ArrayList<WeakReference<DashboardListener>>();
    private static DashboardStore instance;
    /**
     * One entry per field; the last publish wins.
     */
    private HashMap<DashboardField, DashboardValue> values = new HashMap<DashboardField, DashboardStore.DashboardValue>();

    // private constructor for singleton
    private DashboardStore() {
    }

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static DashboardStore getInstance() {
        if (instance==null)
            instance = new DashboardStore();
        return  instance;
    }

    /**
     * The group passed in is forwarded as given and not checked against dv.field.group. A listener
     * must not add or remove listeners inside onGroupChanged, because the ArrayList is being
     * iterated and its iterator would throw ConcurrentModificationException.
     */
    public void publish(DashboardValue dv, DashboardGroup group) {
        values.put(dv.field, dv);
        for (WeakReference<DashboardListener> dlr : listeners) {
            DashboardListener dl=dlr.get();
            if (dl!=null)
                dl.onGroupChanged(group);
        }
    }

    /**
     * All values are stored before one round of notifications, so listeners see the whole batch.
     * An empty call still notifies.
     */
    public void publishAll(DashboardGroup group, DashboardValue... dvs) {
        for (DashboardValue dv : dvs) {
            values.put(dv.field, dv);
        }
        for (WeakReference<DashboardListener> dlr : listeners) {
            DashboardListener dl=dlr.get();
            if (dl!=null)
                dl.onGroupChanged(group);
        }
    }

    /**
     * Duplicates are found by identity. An early return on a match skips pruning the entries after
     * it.
     */
    public void addListener(DashboardListener listener) {
        for(Iterator<WeakReference<DashboardListener>> itr = listeners.iterator(); itr.hasNext(); ){
            DashboardListener dl=itr.next().get();
            if(dl==null)
                itr.remove();
            else if (listener==dl)
                return;
        }
        listeners.add(new WeakReference<DashboardListener>(listener));
    }

    /**
     * Removes only the first matching entry; an unregistered listener leaves the list unchanged
     * apart from pruning.
     */
    public void removeListener(DashboardListener listener) {
        for(Iterator<WeakReference<DashboardListener>> itr = listeners.iterator(); itr.hasNext(); ){
            DashboardListener dl=itr.next().get();
            if(dl==null)
                itr.remove();
            else if (listener==dl) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Returns null for a field that has never been published.
     */
    public DashboardValue getValue(DashboardField field) {
        return values.get(field);
    }

    /**
     * Each field carries a string key, a label resource id, the group its updates belong to, and a
     * visible flag. NULO is a placeholder in the DUMMY group.
     */
    public enum DashboardField {
        COORDENADAS("dashboard_coord",R.string.dc_coordenadas, DashboardGroup.MAPASCROLL,false),
        COORDENADAS_LAT("dashboard_coord_lat",R.string.dc_coordenadas_lat, DashboardGroup.MAPASCROLL,false),
        COORDENADAS_LON("dashboard_coord_lon",R.string.dc_coordenadas_lon, DashboardGroup.MAPASCROLL,false),
        ZOOM("dashboard_zoom",R.string.dc_zoomlevel, DashboardGroup.MAPA_METADATOS,true),
        DATUM("dashboard_datum",R.string.dc_datum, DashboardGroup.MAPA_METADATOS,false),
        MAPA("dashboard_name",R.string.dc_mapa, DashboardGroup.MAPA_METADATOS,false),
        RUMBO_GPS("dashboard_header",R.string.dc_rumbogps__, DashboardGroup.GPS,true),
        ALTITUD("dashboard_altitude",R.string.dc_altitud, DashboardGroup.GPS,true),
        ALTURADEM("dash_dem",R.string.dc_dem, DashboardGroup.MAPASCROLL,true),
        VELOCIDAD("dashboard_speed",R.string.dc_velocidad, DashboardGroup.GPS,true),
        VELOCIDAD_MOV("dashboard_speed_mov",R.string.dc_velocidad_mov, DashboardGroup.GPS,true),
        PRECISION("dashboard_precision",R.string.dc_precisiongps, DashboardGroup.GPS,true),
        TIEMPO_GRABANDO("dashboard_time",R.string.dc_tiempograbando, DashboardGroup.GPS,true),
        TIEMPO_GRABANDO_MOV("dashboard_time_mov",R.string.dc_tiempograbando_mov, DashboardGroup.GPS,true),
        DISTANCIA_RECORRIDA("dashboard_distance",R.string.dc_distanciarecorrida, DashboardGroup.GPS,true),
        PENDIENTE("dashboard_icl",R.string.dc_pendiente, DashboardGroup.GPS,true),
        VELOCIDAD_MEDIA("dashboard_avgspped",R.string.dc_velocidadmedia, DashboardGroup.GPS,true),
        VELOCIDAD_MAXIMA("dashboard_vmax",R.string.dc_velocidadmaxima, DashboardGroup.GPS,true),
        ALTURA_SUBIDA("dashboard_upalt",R.string.dc_altitudsubida, DashboardGroup.GPS,true),
        ALTURA_BAJADA("dashboard_downalt",R.string.dc_altitudbajada, DashboardGroup.GPS,true),
        RUTA("dashboard_route",R.string.dc_ruta, DashboardGroup.RUTA_WPT_METADATOS, false),
        ETE("dashboard_ete",R.string.dc_ete, DashboardGroup.ROUTING,true),
        ETA("dashboard_eta",R.string.dc_eta, DashboardGroup.ROUTING,true),
        RETRASO("dashboard_delay",R.string.dc_retraso, DashboardGroup.ROUTING,true),
        PORCENTAJE_RUTA("dashboard_percent",R.string.dc_completado, DashboardGroup.ROUTING,true),
        DISTANCIA_DESTINO("dashboard_distgeocache",R.string.dc_distanciaobjetivo, DashboardGroup.ROUTING,true),
        RUMBO_DESTINO("dashboard_rumbopoi",R.string.dc_rumboobjetivo__, DashboardGroup.ROUTING,true),
        PULSO("dashboard_bpm",R.string.dc_pulso, DashboardGroup.PULSOMETRO,true),
        PULSO_MIN("dashboard_bpmmin",R.string.dc_pulsomin, DashboardGroup.PULSOMETRO,true),
        PULSO_MAX("dashboard_bpmmax",R.string.dc_pulsomax, DashboardGroup.PULSOMETRO,true),
        PULSO_MED("dashboard_bpmmed",R.string.dc_pulsomed, DashboardGroup.PULSOMETRO,true),
        PULSO_BATERIA("dashboard_bpmbat",R.string.dc_pulsobat, DashboardGroup.PULSOMETRO,true),
        SALIDA_SOL("dashboard_sunrise",R.string.dc_salidasol, DashboardGroup.GPS,true),
        PUESTA_SOL("dashboard_sunset",R.string.dc_puestasol, DashboardGroup.GPS,true),
        RUMBO_BRUJULA("dashboard_compass",R.string.dc_rumboverdadero__, DashboardGroup.ORIENTACION,true),
        RUMBO_BRUJULANORTEVERDADERO("dashboard_compass_true",R.string.dc_rumbobrujula__, DashboardGroup.ORIENTACION,true),
        BAROMETRO ("gps_bar",R.string.dc_barometro, DashboardGroup.BAROMETRO,true),
        CALORIAS("heart_cal",R.string.dc_calorias,DashboardGroup.PULSOMETRO,true),
        HUMEDAD_RELATIVA("dash_humedad",R.string.dc_humedad_rel,DashboardGroup.TEMPERATURA,true),
        TEMPERATURA("dash_temp",R.string.dc_temp,DashboardGroup.TEMPERATURA,true),

        NULO("---",R.string.noData, DashboardGroup.DUMMY,true);

        public final String key;
        public final DashboardGroup group;
        public final int labelResId;
        public final boolean visible;

        /**
         * The argument order is key, label id, group, visible, which differs from the field
         * declaration order.
         */
        DashboardField(String key, int labelResId, DashboardGroup group, boolean visible) {
            this.key = key;
            this.labelResId = labelResId;
            this.group = group;
            this.visible = visible;
        }
    }
    /**
     * No field in the enum uses ALL; only NULO uses DUMMY.
     */
    public static enum DashboardGroup {
        MAPA_METADATOS,
        RUTA_WPT_METADATOS,
        ROUTING,
        MAPASCROLL,
        GPS,
        ORIENTACION,
        PULSOMETRO,
        BAROMETRO,
        TEMPERATURA,
        ALL,
        DUMMY
    }
}
