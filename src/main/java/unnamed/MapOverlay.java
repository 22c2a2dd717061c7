/*
 * Base for overlays built from two geographic points: addPoint fills the start first and then
 * overwrites the end on every later call, and updateScreenPoints projects both into pixel
 * coordinates of the given map level. init runs from this constructor, before any subclass field
 * initializers, so subclasses must create their resources there.
 */
package unnamed;

import android.location.Location;

public abstract class MapOverlay implements OverlayItem{

	protected GeoPoint endPoint;
	protected GeoPoint startPoint;
	protected float zoomLevel = 1f;
	protected boolean visible;

	public MapOverlay(){
		init();
	}

	protected abstract void init();

	public GeoPoint getEndPoint() {
		return endPoint;
	}

	public GeoPoint getStartPoint() {
		return startPoint;
	}

	public void clear(){
		startPoint = null;
		endPoint = null;		
	}

	/**
	 * A third or later point replaces the end point; the start is only reset by clear.
	 */
	public void addPoint(GeoPoint point){
		if (startPoint == null){
			startPoint = point;
		}else{
			endPoint = point;
		}
	}

	@Override
	public void setXYMapa(Location loc, int[] coords) {		
	}

	@Override
	public void updateScreenPoints(MapConfig mapa, int level) {		
		if (mapa!=null){
			// One coords buffer is reused for both points, so each point's pixels are copied out
			// right after its projection.
			int [] coords = new int[2];
			MapProjection mp = mapa.levels[level].getProjection();
			if (startPoint!=null){
				mp.latLonToPixelsInt(startPoint.latitude, startPoint.longitude, coords);
				startPoint.pixelX = coords[0];
				startPoint.pixelY = coords[1];
			}
			if (endPoint!=null){
				mp.latLonToPixelsInt(endPoint.latitude, endPoint.longitude, coords);
				endPoint.pixelX = coords[0];
				endPoint.pixelY = coords[1];
			}
		}

	}	

	@Override
	public void setNivelZoom(float zoomLevel) {
		this.zoomLevel = zoomLevel;		
	}	

	public void setVisible(boolean visible){
		this.visible = visible;
	}

}
