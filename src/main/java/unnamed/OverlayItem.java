/*
 * Contract for items painted over the map: each gets its screen points recomputed per map level
 * and a zoom factor, reports a paint priority, is ordered against other items through Comparable,
 * can filter waypoints, and draws itself given the view offset and size.
 */
package unnamed;

import android.graphics.Canvas;
import android.location.Location;

import java.util.List;

public interface OverlayItem extends Comparable<OverlayItem>{
	void onRelease();
	void setXYMapa(Location loc, int[] coords);
	void afterUpdate(MapConfig mapa, int index);
	void updateScreenPoints(MapConfig mapa, int level);
	void setNivelZoom(float zoomLevel);	
	int getPrioridadPintado();
	List<Waypoint> filterPoints(List<Waypoint> list, int mapX, int mapY, float zoomFactor);
	void draw(Canvas canvas, int orientation, float dx, float dy, float w, float h, float norm_pix_ant);

}
