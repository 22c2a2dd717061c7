/*
 * Draws a route on a map layer: its segment lines, start and end flags, a numbered flag every 1000
 * distance units, the route's own waypoints, and points read from the club route databases.
 * setRoute builds the distance markers, drops stored points that repeat a route waypoint, and
 * calls updateScreenPoints. updateScreenPoints projects everything to pixels on a background
 * thread and hands the results back through app.postOnHandler, which sets ready. draw does nothing
 * until ready, then draws lines in step 1 and icons in step 2. setNivelZoom and onRelease rebuild
 * the stroke patterns, which are all sized by 1/zoomScale.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.location.Location;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay implements  OverlayItem{
	private Aplicacion app = Aplicacion.instance;
	private MapConfig mapConfig;
	private int mapLayerIndex;
	private Paint textPaint, routePaint, otherPaint, pathPaint, rutaSawPaint, solidPaint, dashPaint;
	/**
	 * Cleared for good the first time Canvas.quickReject throws, after which every path is drawn
	 * without the visibility test.
	 */
	private boolean quickRejectEnabled = true;
	/**
	 * Per segment: true unless the segment name splits on "|" into exactly two parts and the
	 * second ends with "-", which selects the dashed border.
	 */
	private boolean[] solidFlags;
	/**
	 * Segment paths in global map pixels; the worker replaces this array as a whole and draw
	 * shifts each path only for the time it is drawn.
	 */
	private Path[] paths;
	private int zoom;
	private int[] segmentColors, borderColors;
	private Bitmap flagBitmap, flagStartBitmap, flagEndBitmap;
	private float bannerOffsetX, bannerOffsetY, flagOffsetY, textOffsetY, labelOffsetY;
	private static final float density = Aplicacion.instance.settings.density;
	private float zoomScale = 1.0f;
	private boolean showClubRoutes;
	private StoppableThread worker;
	private Waypoint startPoint;
	private Waypoint endPoint;
	private Track route;
	/**
	 * Club route points, loaded from the databases at most once while the list is empty;
	 * hit-testing searches it and visiblePoints is drawn from it.
	 */
	private Track storedRoute = new Track().activate();
	/**
	 * Start flag, distance markers and end flag in route order, rebuilt by buildMarkers.
	 */
	private Track markerRoute = new Track().activate();
	private boolean ready;
	/**
	 * Stored points that are drawn: those of the active types, minus any point that also belongs
	 * to the current route.
	 */
	private ArrayList<Waypoint> visiblePoints = new ArrayList<Waypoint>();

	public RouteOverlay(boolean showClubRoutes) {
		this.showClubRoutes = showClubRoutes;
		textPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
		routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
		rutaSawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setStyle(Paint.Style.STROKE);
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setColor(app.getResources().getColor(R.color.aw_color_rutasaw));
		rutaSawPaint.setStyle(Paint.Style.STROKE);
		otherPaint.setStyle(Paint.Style.STROKE);
		solidPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(10f*app.settings.density);
		flagBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.aw_banderin);
		flagStartBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.aw_banderin0);
		flagEndBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.aw_banderin0_final);
		// Centres the flag bitmaps on the point horizontally; the -height offset puts the marker
		// flag's bottom edge on the point, and the label sits 0.7 of the flag's height above it.
		bannerOffsetX = -flagBitmap.getWidth()/2f;
		bannerOffsetY = -flagBitmap.getHeight();
		labelOffsetY = 0.7f*bannerOffsetY;
		flagOffsetY = 0f;
		// Start and end labels are drawn below their flags, at 0.8 of the start flag's height.
		textOffsetY = 0.8f*flagStartBitmap.getHeight();
		// Must follow the creation of every paint: sets the MISRUTAS line colour and builds all
		// path effects for the initial zoomScale of 1.
		onRelease();
	}

	public Track getRoute() {
		return route;
	}

	private void filterVisiblePoints(){
		// With no route, or a route without waypoints, the list is left unchanged.
		if (route!=null && route.waypoints.size()>0){
			ArrayList<Waypoint> filteredPoints = new ArrayList<Waypoint>();
			for (Waypoint p: visiblePoints){
				boolean storedRoutePoint = false;
				for (Waypoint rp:route.waypoints){
					// A point counts as a route point when both its type and database id match;
					// the search is a nested loop, visible points times route waypoints.
					if (p.type==rp.type && p.dbId==rp.dbId) {
						storedRoutePoint = true;
						break;
					}
				}
				if (!storedRoutePoint)
					filteredPoints.add(p);
			}
			visiblePoints = filteredPoints;
		}
	}

	public void applyFilter(ArrayList<Waypoint.TypeRegistry.WptType> activeTypes){
		// Rebuilt in the order of activeTypes; if a code appears twice there, each matching point
		// is added twice.
		visiblePoints = new ArrayList<Waypoint>();
		for (Waypoint.TypeRegistry.WptType wt:activeTypes){
			for (Waypoint p:storedRoute.waypoints){
				if (p.type.code==wt.code)
					visiblePoints.add(p);
			}
		}
		filterVisiblePoints();
	}

	@Override
	public int compareTo(OverlayItem other) {
		// For another RouteOverlay this gives 100 - 100 = 0, so two such overlays compare as
		// equal.
		return comparePriority((OverlayItem) other);
	}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> points, int pixelX, int pixelY, float refDistance) {
		// Hit test, adding at most one point to the caller's list: the start flag wins, using the
		// inverse of refDistance as its tolerance, then the current route's waypoints, then the
		// stored club points.
		if (startPoint!=null && startPoint.containsPoint(pixelX, pixelY, 1f/refDistance)){
			points.add(startPoint);
		}else {
			// Search in current route
			if (route != null) {
				Waypoint item = route.findWaypoint(pixelX, pixelY, refDistance, zoom);
				if (item != null) {
					points.add(item);
					return points;
				}
			}
			// Search in stored route
			Waypoint dbItem = storedRoute.findWaypoint(pixelX, pixelY, refDistance, zoom);
			if (dbItem != null) {
				points.add(dbItem);
			}
		}
		return points;
	}


    public void setRoute(Track track){
    	// A null track only clears the route reference: markers, flags and paths stay as they
    	// were, but draw skips the lines while route is null; clearRoute resets all of them.
    	if (track!=null){
    		route = track;
    		buildMarkers();
    		filterVisiblePoints();
    		// Uses the map configuration kept from an earlier call; if none with a projection has
    		// been seen yet, nothing is projected and ready stays as it was.
    		updateScreenPoints(mapConfig,mapLayerIndex);
    	}
    	route = track;
    }

	public boolean clearRoute() {
		route = null;
		paths = null;
		startPoint = null;
		endPoint = null;
		markerRoute.waypoints.clear();
		storedRoute.waypoints.clear();
		visiblePoints.clear();
		return true;
	}

	@Override
	public void setNivelZoom(float newLevel) {
		this.zoomScale = newLevel;
        // The stroke width shrinks as the level grows, e.g. unitY 3 at level 2 gives 2*3/2 = 3.
        otherPaint.setStrokeWidth(2f*app.settings.unitY/newLevel);
        // Every stamp size and spacing depends on zoomScale, so the effects must be rebuilt on
        // each change.
        updatePathEffects();
	}

	private void buildMarkers(){
		// Points of all segments are joined into one list, so distance also counts across the gap
		// between one segment and the next.
		ArrayList<TrackPoint> trkpoints = new ArrayList<TrackPoint>();
		int totalPoints = 0;
		for (Track.Segment s:route.segments){
			totalPoints += s.points.size();
			trkpoints.addAll(s.points);
		}
		markerRoute.waypoints.clear();
		int numMarkers=1;
		// Distance, as returned by GeoUtils.distance, at which the next marker is due; it rises by
		// 1000 after each marker.
		double nextDistance = 1000;
		int nPts = trkpoints.size();
		TrackPoint tPrevious = route.firstTrackPoint();
		if (tPrevious!=null) {
			startPoint=new Waypoint(markerRoute, 0, 0, tPrevious.longitude, tPrevious.latitude, 0f , null, 0, Aplicacion.instance.getString(R.string.aw_ruta_start), "0");
			startPoint.source = TrackDatabase.DbLocation.NONE;
			startPoint.type = Waypoint.TYPES.getInicioRutaType();
			startPoint.setBitmap(flagStartBitmap, Waypoint.Anchor.CENTRO_ARRIBA);
			markerRoute.waypoints.add(startPoint);
			// Resolve the address of the start point
			AddressLookup.lookupAddress(startPoint);
		}
		int i = 1;
		// When false, the current step was already added to totalDistance on the previous pass, so
		// it is not counted again.
		boolean sapiente = true;
		double totalDistance=0;
		double lastDistance = 0;
		while (i<nPts){
			TrackPoint t = trkpoints.get(i);
			if (sapiente) {
				lastDistance = GeoUtils.distance(tPrevious.latitude, tPrevious.longitude, t.latitude, t.longitude);
				totalDistance += lastDistance;
			}
			if(totalDistance>=nextDistance && lastDistance>0){
				// Place marker
				double fracPartialDistance = (nextDistance-totalDistance+lastDistance) / lastDistance;
				if (Math.abs(t.latitude-tPrevious.latitude)>0) {
					// Longitude follows from the interpolated latitude along the line's slope,
					// which places the marker at the same fraction in both coordinates.
					double slope = (t.longitude - tPrevious.longitude) / (t.latitude - tPrevious.latitude);
					double pLatitude = tPrevious.latitude + (t.latitude-tPrevious.latitude)*fracPartialDistance;
					double pLongitude = tPrevious.longitude + (pLatitude-tPrevious.latitude)*slope;
					Waypoint wpt = new Waypoint(markerRoute, 0, 0, pLongitude, pLatitude, 0f, null,0, String.valueOf(numMarkers), null);
					wpt.source = TrackDatabase.DbLocation.NONE;
					markerRoute.waypoints.add(wpt);
				}else {
					double pDx = (t.longitude - tPrevious.longitude)*fracPartialDistance;
					double pLatitude = tPrevious.latitude;
					double pLongitude = tPrevious.longitude + pDx;
					Waypoint wpt = new Waypoint(markerRoute, 0, 0, pLongitude, pLatitude, 0f, null,0, String.valueOf(numMarkers), null);
					wpt.source = TrackDatabase.DbLocation.NONE;
					markerRoute.waypoints.add(wpt);
				}
				numMarkers++;
				nextDistance+=1000d;
			}
			if (totalDistance<nextDistance) {
				sapiente = true;
			}else {
				// The next marker also lies before this point: stay on the same stretch
				i--;
				sapiente = false;
				t = tPrevious;
			}
			i++;
			tPrevious = t;
		}
		TrackPoint tLast = route.lastTrackPoint();
		if (tLast!=null){
			// The end flag carries the total route distance divided by 1000 with one decimal, e.g.
			// 12345 gives "12.3"; the decimal separator follows the default locale.
			endPoint = new Waypoint(markerRoute, 0, 0, tLast.longitude, tLast.latitude, 0f , null, 0, "", String.format("%.1f",route.distance/1000.0));
			endPoint.source = TrackDatabase.DbLocation.NONE;
			// Start and end flags share the same waypoint type; they differ only by bitmap.
			endPoint.type = Waypoint.TYPES.getInicioRutaType();
			endPoint.setBitmap(flagEndBitmap, Waypoint.Anchor.CENTRO_ARRIBA);
			markerRoute.waypoints.add(endPoint);
		}
	}

    @Override
	public void updateScreenPoints(final MapConfig mapConfig, final int mapLayerIndex) {
		// A new configuration is taken only when its current level has a projection; otherwise the
		// previous one stays in use.
		if (mapConfig!=null && mapConfig.levels[mapLayerIndex].getProjection()!=null){
			this.mapConfig = mapConfig;
			this.mapLayerIndex = mapLayerIndex;
			this.zoom = this.mapConfig.levels[this.mapLayerIndex].zoom;
		}
		if (this.mapConfig==null || this.mapConfig.levels[this.mapLayerIndex].getProjection()==null) return;
		// Asks any worker still running to stop; its posted results are dropped because they check
		// stopped before being applied.
		if (worker!=null) worker.requestStop();
		final MapProjection projection = this.mapConfig.levels[this.mapLayerIndex].getProjection();
		// Local copies pin the tracks the worker reads, so a later setRoute or clearRoute does not
		// change what this run projects.
		final Track route = this.route;
		final Track storedRoute = this.storedRoute; 
		final Track markerRoute = this.markerRoute;
		// Keeps draw from using paths and pixel positions while they are being recomputed.
		ready = false;
		worker = new StoppableThread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				int[] xy = new int[2];
				int[] lW = new int[2];
				final int nSegments = route!=null? route.segments.size():0;
				final Path[] paths = new Path[nSegments];
				final int[] fillColors = new int[nSegments];
				final int[] borderColors = new int[nSegments];
				final boolean[] solidFlags = new boolean[nSegments];
				if (route!=null) {
					for (int i=0; i<nSegments; i++){
						Track.Segment segment = route.segments.get(i);
						paths[i] = new Path();
						fillColors[i] = segment.fillColor;
						borderColors[i] = segment.strokeColor;
						solidFlags[i] = true;
						//split overlay string
						if (segment.name!=null){
							String[] sNameExt = segment.name.split("\\|");
							if (sNameExt.length==2){
								solidFlags[i] = !sNameExt[1].endsWith("-");
							}
						}
						final int nPoints = segment.points.size();
						if(nPoints>1){
							// Sampling step that keeps a path to about 2000 vertices: 5000 points
							// give 5000/2000 + 1 = 3, so every third point is used, and the last
							// point is always added after the loop.
							final int nDisc = nPoints / 2000 + 1;
							TrackPoint t = segment.points.get(0);
							projection.latLonToPixelsInt(t.latitude, t.longitude, xy);
							paths[i].moveTo(xy[0], xy[1]);
							lW[0]=xy[0];
							lW[1]=xy[1];
							for (int j = nDisc; j<nPoints; j+=nDisc){
								t = segment.points.get(j);
								projection.latLonToPixelsInt(t.latitude, t.longitude, xy);
								// Consecutive points that land on the same pixel add no vertex; a
								// segment with fewer than two points keeps an empty path.
								if (xy[0]!=lW[0] || xy[1]!=lW[1]) {
									paths[i].lineTo(xy[0], xy[1]);
									lW[0]=xy[0];
									lW[1]=xy[1];
								}
							}
							t = segment.points.get(nPoints - 1); 
							projection.latLonToPixelsInt(t.latitude, t.longitude, xy);
							paths[i].lineTo(xy[0], xy[1]);
						}
					}
					// stopped is checked between phases so that a superseded worker quits early.
					if (stopped) return;
					for (Waypoint p:route.waypoints) {
						projection.latLonToPixelsInt(p.latitude, p.longitude, xy);
						p.pixelX = xy[0];
						p.pixelY = xy[1];
					}
				}
				if (stopped) return;
				// Load club route points once, when enabled
				if (showClubRoutes && storedRoute.waypoints.size()==0){ // Read routes from DB
					final ArrayList<Waypoint> list = new ArrayList<Waypoint>();
					// Each database is read only if its file exists; an exception in any read ends
					// the loading but keeps the points gathered so far.
					try {
						TrackDatabase trackDb =TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTASAW);
						if (trackDb.dbFileExists()) {
							list.addAll(trackDb.getRoutePois(true));
						}
						trackDb = TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTAS_CLUB);
						if (trackDb.dbFileExists()){
							list.addAll(trackDb.getSpecialPois(true));
						}
						trackDb = TrackDatabase.getInstance(TrackDatabase.DbLocation.RUTAS_CLUBS_AW);
						if (trackDb.dbFileExists()){
							list.addAll(trackDb.getSpecialPois(true));
						}
					} catch (Exception e) {
					}
					for (Waypoint p:list) {
						projection.latLonToPixelsInt(p.latitude, p.longitude, xy);
						p.pixelX = xy[0];
						p.pixelY = xy[1];
					}
					if (stopped) return;
					RouteOverlay.this.app.postOnHandler(new Runnable(){
						@Override
						public void run() {
							if (!stopped) {
								// Applied on the handler only if this worker was not stopped;
								// visiblePoints is reset to every loaded point, so type filters
								// applied earlier are replaced.
								RouteOverlay.this.storedRoute.waypoints = list;
								RouteOverlay.this.visiblePoints = (ArrayList<Waypoint>)list.clone();
								RouteOverlay.this.filterVisiblePoints();
							}
						}
					});
				}else {
					// Iterates over a copy of the list, so the loop does not see changes made to
					// the list while it runs; the waypoint objects themselves are shared and
					// updated in place.
					for (Waypoint p:(ArrayList<Waypoint>)storedRoute.waypoints.clone()) {
						projection.latLonToPixelsInt(p.latitude, p.longitude, xy);
						p.pixelX = xy[0];
						p.pixelY = xy[1];
					}
				}
				if (stopped) return;
				for (Waypoint p:(ArrayList<Waypoint>)markerRoute.waypoints.clone()) {
					projection.latLonToPixelsInt(p.latitude, p.longitude, xy);
					p.pixelX = xy[0];
					p.pixelY = xy[1];
				}
				if (stopped) return;
				RouteOverlay.this.app.postOnHandler(new Runnable() {
					@Override
					public void run() {
						// Paths, colours and flags are published together, then ready is set and a
						// RefreshEvent is posted on the track store.
						if (!stopped) {
							RouteOverlay.this.paths = paths;
							RouteOverlay.this.segmentColors = fillColors;
							RouteOverlay.this.borderColors = borderColors;
							RouteOverlay.this.solidFlags = solidFlags;
							RouteOverlay.this.ready = true;
							RouteOverlay.this.app.getTrackStore().post(new RefreshEvent());
						}
					}
				});
			}
		}; 
		worker.start();
	}

    @Override
	public void draw(Canvas canvas, int step, float canvasGlobalX, float canvasGlobalY, float width, float height, float rotation) {
		if (!ready) return;
		switch(step){
		case 0x02: // iconos
			canvas.save();
			// The canvas is scaled by 1/zoomScale and every offset multiplied by zoomScale, so
			// icons land on their pixel positions while being drawn at 1/zoomScale of their bitmap
			// size.
			canvas.scale(1f/zoomScale, 1f/zoomScale);
			if (startPoint!=null){
				canvas.save();
				canvas.translate(zoomScale*(startPoint.pixelX-canvasGlobalX),zoomScale*(startPoint.pixelY-canvasGlobalY));
				// Rotating after the translation turns each icon around its own anchor point.
				canvas.rotate(rotation);
		        canvas.drawBitmap(flagStartBitmap, bannerOffsetX, flagOffsetY, null);
				if (startPoint.note!=null){
					float offsetLabel = -textPaint.measureText(startPoint.note)/2f;
					canvas.drawText(startPoint.note, offsetLabel, textOffsetY, textPaint);
				}
				canvas.restore();
			}
			if (endPoint!=null){
				canvas.save();
				canvas.translate(zoomScale*(endPoint.pixelX-canvasGlobalX),zoomScale*(endPoint.pixelY-canvasGlobalY));
				canvas.rotate(rotation);
		        canvas.drawBitmap(flagEndBitmap, bannerOffsetX, flagOffsetY, null);
				if (endPoint.note!=null){
					float offsetLabel = -textPaint.measureText(endPoint.note)/2f;
					canvas.drawText(endPoint.note, offsetLabel, textOffsetY, textPaint);
				}
				canvas.restore();
			}
			if (zoom>7){
				// Distance markers, thinned out at lower zoom levels
				int nwpts = markerRoute.waypoints.size()-1;
				// Index 0 holds the start flag and the last index the end flag when both exist, so
				// the loop skips both. Zoom above 13 shows every marker, 11 to 13 every fifth, 8
				// to 10 every tenth.
				int skip = (zoom>13)?1:(zoom>10)?5:10;
				for (int i=skip; i<nwpts;i+=skip) {
					Waypoint marker = markerRoute.waypoints.get(i);
					canvas.save();
					canvas.translate(zoomScale*(marker.pixelX-canvasGlobalX), zoomScale*(marker.pixelY-canvasGlobalY));
					canvas.rotate(rotation);
			        canvas.drawBitmap(flagBitmap, bannerOffsetX, bannerOffsetY, null);
					if (marker.label!=null){
						float offsetLabel = -textPaint.measureText(marker.label)/2f;
						canvas.drawText(marker.label, offsetLabel, labelOffsetY, textPaint);
					}
					canvas.restore();
				}
			}
			// Visible stored points
			for (Waypoint p:visiblePoints){
	        	// Filter visualization by zoom level
	        	if (zoom>p.maxZoom || zoom<p.minZoom) continue;
	        	// Points in the AVISO category are never drawn here.
	        	if (p.type.category==Waypoint.Category.AVISO) continue;
	        	canvas.save();
				canvas.translate(zoomScale*(p.pixelX-canvasGlobalX), zoomScale*(p.pixelY-canvasGlobalY));
				canvas.rotate(rotation);
				if (p.bitmap == null) {
					// Bitmaps are prepared only when first drawn.
					p.prepareBitmap(Waypoint.Anchor.CENTRO);
				}
				canvas.drawBitmap(p.bitmap, p.offsetX, p.centerY, null);
		        canvas.restore();
			}
	        // Waypoints of the current route
			if (route!=null) {			
				// Drawn from last to first so that earlier waypoints end up on top.
				for (int i=route.waypoints.size()-1; i>=0; i--) { // Reverse order
					Waypoint p = route.waypoints.get(i);
		        	// Filter waypoints by zoom level
		        	if (showClubRoutes && (zoom>p.maxZoom || zoom<p.minZoom)) continue;
		        	canvas.save();
					canvas.translate(zoomScale*(p.pixelX-canvasGlobalX), zoomScale*(p.pixelY-canvasGlobalY));
					canvas.rotate(rotation);
					if (p.altBitmap == null) {
						p.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
					}
					canvas.drawBitmap(p.altBitmap, p.altOffsetX, p.altOffsetY, null);
			        canvas.restore();
				}
			}
			canvas.restore();
			break;
		case 0x01: // path
       		// The paths, colour and flag arrays come from the same worker result and have one
       		// entry per segment.
       		if (paths==null || route==null) break;	
       		for (int i=0; i<paths.length; i++){
       			// Moves the path from global pixels into canvas coordinates; the reverse offset
       			// below must run even when the path is not drawn, or the stored path would drift.
       			paths[i].offset(-canvasGlobalX, -canvasGlobalY);
                boolean drawThis = true;
                try{
                    if(quickRejectEnabled) drawThis = !canvas.quickReject(paths[i], Canvas.EdgeType.BW);
                }catch(Exception e){
                    // Stop using quick reject once it has failed
                    quickRejectEnabled = false;
                }
                if(drawThis){
    	       		// RUTASAW routes are drawn in three layers: flags in the fill colour, a border
    	       		// in the border colour (solid or dashed per solidFlags), then small dots in
    	       		// the fixed route colour.
    	       		if (route.storage==TrackDatabase.DbLocation.RUTASAW){
    	            	rutaSawPaint.setColor(segmentColors[i]);
    	            	solidPaint.setColor(borderColors[i]);
    	            	dashPaint.setColor(borderColors[i]);
                        canvas.drawPath(paths[i], rutaSawPaint);
                        canvas.drawPath(paths[i], solidFlags[i]?solidPaint:dashPaint);
                        canvas.drawPath(paths[i], routePaint);
    	       		}else if (route.storage==TrackDatabase.DbLocation.MISRUTAS){
        				// MISRUTAS routes use the day or night colour chosen in onRelease, not the
        				// segment colours.
        				canvas.drawPath(paths[i], pathPaint);
    	       		}else {
    	       			otherPaint.setColor(segmentColors[i]);
                        canvas.drawPath(paths[i], otherPaint);
    	       		}
                }
	        	paths[i].offset(canvasGlobalX, canvasGlobalY);
	        }
			break;
		default:
			break;
		}
	}

	public void setReady(boolean onOff){
		ready = onOff;
	}

	public float getZoomScale() {
		return this.zoomScale;
	}

    @Override
	public void afterUpdate(MapConfig mapConfig, int mapLayerIndex) {
	}

    @Override
	public void setXYMapa(Location loc, int[] localXY) {
	}

    private void updatePathEffects(){
        // Base unit for corner rounding and spacing. Example: density 2, unitY 4 and zoomScale 1
        // give ys = 8, so corners round with radius 8 and small circles of radius 8/5 = 1.6 repeat
        // every 8.
        float ys = density*Aplicacion.instance.settings.unitY/zoomScale;
        float xs = density*Aplicacion.instance.settings.unitX/zoomScale;
        CornerPathEffect cpe = new CornerPathEffect(ys);
        // With ROTATE each stamp turns with the line's direction, so the side offsets built into
        // the stamps stay on the same side of the line.
        PathDashPathEffect dashBigCircle = new PathDashPathEffect(buildLargeCirclePath(), 2f*xs, 0.0f, PathDashPathEffect.Style.ROTATE);
        ComposePathEffect pe = new ComposePathEffect(dashBigCircle, cpe);
        pathPaint.setPathEffect(pe);
        PathDashPathEffect dashSmallCircle = new PathDashPathEffect(buildSmallCirclePath(), ys, 0.0f, PathDashPathEffect.Style.ROTATE);
        pe = new ComposePathEffect(dashSmallCircle, cpe);
        routePaint.setPathEffect(pe);
        PathDashPathEffect dashSmallFlag = new PathDashPathEffect(buildFlagDownPath(), 2f*density/zoomScale, 0.0f, PathDashPathEffect.Style.ROTATE);
        pe = new ComposePathEffect(dashSmallFlag, cpe);
        rutaSawPaint.setPathEffect(pe);
        // The arrow stamp is 2 units wide and repeats every 2, forming a continuous band, while
        // the wide stamp is 8 long and repeats every 14, leaving gaps of 6 that make the dashes.
        PathDashPathEffect dashSmallArrow = new PathDashPathEffect(buildSmallArrowPath(), 2f*density/zoomScale, 0.0f, PathDashPathEffect.Style.ROTATE);
        pe = new ComposePathEffect(dashSmallArrow, cpe);
        solidPaint.setPathEffect(pe);
        PathDashPathEffect dashWide = new PathDashPathEffect(buildWidePath(), 14*density/zoomScale, 0.0f, PathDashPathEffect.Style.ROTATE);
        pe = new ComposePathEffect(dashWide, cpe);
        dashPaint.setPathEffect(pe);
    }
    
    private Path buildSmallCirclePath(){
        Path p = new Path();
        p.addCircle(0f, 0f, density*Aplicacion.instance.settings.unitY/zoomScale/5f, Path.Direction.CW);
        return p;
    }

    private Path buildSmallArrowPath(){
        Path p = new Path();
        float den = density/zoomScale;
        float dy = Aplicacion.instance.settings.unitY*den;
        // A rectangle on the positive-y side of the line, from dy/2.2 to dy away from it.
        p.moveTo(0f, dy/2.2f);
        p.lineTo(0f, dy);
        p.lineTo(2f*den, dy);
        p.lineTo(2f*den, dy/2.2f);
        p.lineTo(0f, dy/2.2f);
        return p;
    }

    private Path buildWidePath(){
        Path p = new Path();
        float den = density/zoomScale;
        float dy = Aplicacion.instance.settings.unitY*den;
        p.moveTo(0f, dy/2.2f);
        p.lineTo(0f, dy);
        p.lineTo(8f*den, dy);
        p.lineTo(8f*den, dy/2.2f);
        p.lineTo(0f, dy/2.2f);
        return p;
    }

    private Path buildFlagDownPath(){
        Path p = new Path();
        float den = density/zoomScale;
        float dy = Aplicacion.instance.settings.unitY*den;
        // Mirror of the arrow stamp on the negative-y side, so the fill layer and the border layer
        // sit on opposite sides of a RUTASAW line.
        p.moveTo(0f, -dy/2.2f);
        p.lineTo(0f, -dy);
        p.lineTo(2f*den, -dy);
        p.lineTo(2f*den, -dy/2.2f);
        p.lineTo(0f, -dy/2.2f);
        return p;
    }

    private Path buildLargeCirclePath(){
        Path p = new Path();
        // Radius uses unitX, the same unit as the 2*xs spacing set in updatePathEffects, so these
        // circles repeat one diameter apart.
        p.addCircle(0f, 0f, density*Aplicacion.instance.settings.unitX/zoomScale, Path.Direction.CW);
        return p;
    }

	public int comparePriority(OverlayItem op) {
		// Smaller for overlays with a higher drawing priority; an overlay with priority 100 gives
		// 0.
		return 100 - op.getPrioridadPintado();
	}

	@Override
	public int getPrioridadPintado() {
		return 100;
	}

    @Override
    public void onRelease() {
        // Chooses the night colour when settings invert colours, the day colour otherwise, then
        // rebuilds the path effects.
        pathPaint.setColor(Aplicacion.instance.settings.invertColors?app.settings.nightColor:app.settings.dayColor);
        updatePathEffects();
    }
}
