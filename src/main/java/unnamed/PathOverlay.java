/*
 * Draws a translucent rectangle between the two chosen points, with a circle on each, in pixel
 * coordinates of the current map level. The rectangle Path is rebuilt whenever a point is added or
 * screen points are recomputed, and is drawn shifted by the view offset.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class PathOverlay extends MapOverlay{	

	private Path path;
	private Paint strokePaint;
	private Paint fillPaint;


	@Override
	public int compareTo(OverlayItem other) {
		// Gives 800 minus the other item's priority, so the result is positive when the other
		// item's priority is lower.
		return compareToPriority(other);
	}



	@Override
	public GeoPoint getEndPoint() {
		return endPoint;
	}



	@Override
	public GeoPoint getStartPoint() {
		return startPoint;
	}



	@Override
	public void clear() {
		super.clear();
		path.reset();
	}



	@Override
	protected void init() {
		fillPaint = new Paint();
		strokePaint = new Paint();
		path = new Path();

		// Translucent blue-grey fill with a 2-pixel white outline, shared by the rectangle and
		// both circles.
		fillPaint.setARGB(120, 49, 97, 115);
		strokePaint.setARGB(255, 255, 255, 255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);		
	} 



	@Override
	public void addPoint(GeoPoint point) {
		super.addPoint(point);	
		// The rectangle appears only once both points exist and uses the pixel positions last set
		// by updateScreenPoints.
		path.reset();
		if (startPoint!=null && endPoint!=null){
			path.addRect(startPoint.pixelX, startPoint.pixelY, endPoint.pixelX, endPoint.pixelY, Path.Direction.CW);
		}
	}



	@Override
	public void draw(Canvas canvas, int orientation, float dx, float dy, float w, float h, float norm_pix_ant) {
		// Nothing is drawn unless the overlay is visible and orientation is 1.
		if (visible && orientation==1){
			// The offset is undone right after drawing so the stored path stays in map pixels.
			path.offset(-dx, -dy);
			canvas.drawPath(path, fillPaint);
			canvas.drawPath(path, strokePaint);
			path.offset(dx, dy);

			canvas.save();
			// Scaling by 1/zoom and multiplying coordinates by zoom leaves positions unchanged but
			// keeps the radius at 8 on screen: at zoom 2 the radius 16 is drawn as 8.
			canvas.scale(1/zoomLevel, 1/zoomLevel);
			if (endPoint != null){			
				canvas.drawCircle((endPoint.pixelX - dx)*zoomLevel, (endPoint.pixelY - dy)*zoomLevel, 8*zoomLevel, fillPaint);
				canvas.drawCircle((endPoint.pixelX - dx)*zoomLevel, (endPoint.pixelY - dy)*zoomLevel, 8*zoomLevel, strokePaint);
			}
			if (startPoint != null){			
				canvas.drawCircle((startPoint.pixelX - dx)*zoomLevel, (startPoint.pixelY - dy)*zoomLevel, 8*zoomLevel, fillPaint);
				canvas.drawCircle((startPoint.pixelX - dx)*zoomLevel, (startPoint.pixelY - dy)*zoomLevel, 8*zoomLevel, strokePaint);
			}
			canvas.restore();
		}		
	}



	@Override
	public void updateScreenPoints(MapConfig mapa, int level) {
		super.updateScreenPoints(mapa, level);
		if (startPoint!=null && endPoint!=null){
			path.reset();
			path.addRect(startPoint.pixelX, startPoint.pixelY, endPoint.pixelX, endPoint.pixelY, Path.Direction.CW);
		}		
	}	
	

	public int compareToPriority(OverlayItem oi) {		
		return (800-oi.getPrioridadPintado());
	}
	

	@Override
	public int getPrioridadPintado() {	
		return 800;
	}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> list, int mapX, int mapY, float zoomFactor) {	
		return list;
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void afterUpdate(MapConfig mapa, int index) {	
	}

}
