/*
 * Groups several map configurations: zoom and scale lookups are answered by the first child, or 0
 * when there is none, while projection recomputation is passed to every child in list order.
 */
package unnamed;

import java.util.ArrayList;

public class OverlayGroup extends MapConfig {
    private ArrayList<MapConfig> children = new ArrayList<MapConfig>(0);

    public ArrayList<MapConfig> getChildren() {
        return children;
    }

    @Override
    public int findZoomIndex(int i, double v, double v2) {
        if(children.size() > 0) {
            return children.get(0).findZoomIndex(i, v, v2);
        }
        return 0;
    }

    @Override
    public int findLevelByScale(double v) {
        if(children.size() > 0) {
            return children.get(0).findLevelByScale(v);
        }
        return 0;
    }

    @Override
    public void recomputeProjections(boolean b) {
        for(MapConfig mc : children) {
            mc.recomputeProjections(b);
        }
    }
}
