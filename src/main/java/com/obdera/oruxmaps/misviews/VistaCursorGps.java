/*
 * Map overlay that draws the GPS cursor: a bitmap turned to the heading, optionally over a
 * translucent circle sized by the fix accuracy. While tracking is on, a location listener stores
 * each fix's latitude, longitude and accuracy. It projects them to map pixels through
 * updateScreenPoints, using the last map and level it was given. The owning map view calls
 * setNivelZoom, updateScreenPoints and draw. The view is set not to draw itself, so all painting
 * happens in pass 2 of draw.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

import unnamed.LocationEvent;
import unnamed.LocationEventListener;
import unnamed.MapConfig;
import unnamed.OverlayItem;
import unnamed.Waypoint;

public class VistaCursorGps extends ImageView implements OverlayItem{
	private final Paint fillPaint, strokePaint;
	private Bitmap arrowBitmap, cursorBitmap;
	private int halfWidth, halfHeight;
	private MapConfig currentMap;
	private int currentZoom;
	private boolean tracking;
	private boolean showAccuracy;
	private float zoomScale;
	private float direction;
	private float metersPerPixel;
	private float accuracyPx;
	
	private int[] screenPos = {0,0};
	private double[] latLon = {0,0};
	private boolean positioned;
	private boolean hasFix;
	private int frame;
	private final int frames = 3;
	
	
	public VistaCursorGps(Context context) {
		super(context);
		zoomScale = 1;
		fillPaint = new Paint();
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		init(context);
	}
	
	public VistaCursorGps(Context context, AttributeSet attrs) {
		super(context, attrs);
		zoomScale = 1;
		fillPaint = new Paint();
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		init(context);
	}
	
	public VistaCursorGps(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zoomScale = 1;
		fillPaint = new Paint();
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		init(context);
	}
	
	private void init(Context con) {
		
		this.setWillNotDraw(true);
		fillPaint.setARGB(40, 44, 88, 104);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setARGB(80, 44, 88, 104);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2 * Aplicacion.instance.settings.density);
		
		arrowBitmap = BitmapFactory.decodeResource(con.getResources(),R.drawable.aw_cursor_alas);
		cursorBitmap = BitmapFactory.decodeResource(con.getResources(),R.drawable.cursor_2);
		// Half sizes come from the winged arrow and are used to centre whichever cursor bitmap is
		// drawn.
		halfHeight = arrowBitmap.getHeight() / 2;
		halfWidth = arrowBitmap.getWidth() / 2;
		onRelease();
	}
	
	public int[] getBmSIze() {
		return new int[]{arrowBitmap.getWidth(),arrowBitmap.getHeight()};
	}
	
	public void setMetrosPixel (float metrosPixel){
		this.metersPerPixel = metrosPixel;
	}
	
	public void setPintaGps(boolean pinta) {
		this.showAccuracy = pinta;
	}
	
	public void setDireccion(float dir) {
		this.direction = dir;
	}
	
	@Override
	public void draw(Canvas canvas, int pass, float diffX, float diffY, float offsetX, float offsetY, float rotateAngle) {
		// Only pass 2 paints, and only after a fix has been projected.
		if (tracking && pass == 2 && positioned) {
			canvas.save();
			// Scaling by 1 / zoomScale undoes the canvas zoom so the cursor keeps its bitmap size.
			// The offset from the visible origin (diffX, diffY) is multiplied back by zoomScale so
			// the cursor still lands on its map point.
			canvas.scale(1 / zoomScale, 1 / zoomScale);
			canvas.translate((screenPos[0] - diffX) * zoomScale ,(screenPos[1] - diffY) * zoomScale);
			if (showAccuracy) {
				canvas.drawCircle(0, 0, accuracyPx * zoomScale, fillPaint);
				canvas.drawCircle(0, 0, accuracyPx * zoomScale, strokePaint);
			}
			// The map rotation minus the heading turns the cursor along direction on the rotated
			// map.
			canvas.rotate(rotateAngle - direction,0,0);
			canvas.drawBitmap(Aplicacion.instance.settings.useWingedCursor ? arrowBitmap : cursorBitmap  ,  -halfWidth  , -halfHeight , null);
			canvas.restore();
		}
	}
	

	
	@Override
	public int compareTo(OverlayItem o) {
		return comparePriority((OverlayItem) o);
	}
	
	public int comparePriority(OverlayItem another) {
		// Against an item of priority 800 this returns -100, so in a TreeSet the cursor sorts
		// ahead of it. An item of priority 600 sorts ahead of the cursor.
		return 700 - another.getPrioridadPintado();
	}
	
	@Override
	public int getPrioridadPintado() {
		return 700;
	}
	
	@Override
	public void onRelease(){}
	
	@Override
	public void setNivelZoom(float nivel) {
		zoomScale = nivel;
		
	}
	
	@Override
	public void updateScreenPoints(MapConfig mc,int nivel) {
		if (mc != null) {
			currentMap = mc;
			currentZoom = nivel;
			mc.levels[nivel].getProjection().latLonToPixelsInt(latLon[0],latLon[1],screenPos);
			float mPixSv = 0;
			// The accuracy radius is kept in metres across a scale change: 20 px at 2 m per px is
			// 40 m, which at 4 m per px becomes 10 px.
			mPixSv = accuracyPx * metersPerPixel;
			metersPerPixel = (float) (mc.levels[nivel].getScale() * Aplicacion.instance.settings.density);
			accuracyPx = mPixSv / metersPerPixel;
			// Drawing is allowed only once a fix has arrived.
			positioned = hasFix;
		}
	}
	
	public void setPintate(boolean trace) {
		tracking = trace;
		if (tracking) {
			Aplicacion.instance.getTrackStore().subscribe(LocationEvent.TYPE,locationListener);
		} else {
			Aplicacion.instance.getTrackStore().unsubscribe(LocationEvent.TYPE,locationListener);
			// Turning tracking off also clears the fix, so the cursor stays hidden until the first
			// event after it is turned on again.
			positioned = false;
			hasFix = false;
		}
		direction = 0;
	}

	@Override
	public void afterUpdate(MapConfig mc,int level) {}
	
	private final LocationEventListener locationListener = new LocationEventListener() {
		
		@Override
		public void onLocationEvent(LocationEvent event) {
			// guarda posicion
			latLon[0] = event.location.getLatitude();
			latLon[1] = event.location.getLongitude();
			
			// Accuracy in metres is converted with the current metres per pixel;
			// updateScreenPoints rescales it if the level has changed.
			accuracyPx = event.location.getAccuracy() / metersPerPixel;
			hasFix = true;
			
			// This reprojects with the last map and level. If no map has been set yet, nothing is
			// projected and positioned stays false.
			updateScreenPoints(currentMap, currentZoom);
			// frame cycles 1, 2, 0 and repeats.
			frame = ++frame % frames;
			
		}
	};

	@Override
	/** no va a ser utilizado **/
	public void setXYMapa(Location loc, int[] xyref) {}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> waypoints, int frameWidth, int frameHeight, float degrees) {
		return waypoints;
	}

	
	
}
