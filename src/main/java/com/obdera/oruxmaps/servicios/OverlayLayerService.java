/*
 * Keeps one shared overlay that draws loaded tracks, their segments as paths and their bitmap
 * waypoints as markers. addTrack groups a track's segments by label and its markers by cache key
 * into a TrackLayer, then calls updateScreenPoints. That method projects a clone of the layer list
 * on a background thread and, if no newer run replaced it, publishes the clone and sets ready
 * through the app handler. draw paints segment paths on layer 1 and markers on layer 2. When
 * persistence is enabled, saveState stores the track descriptions in a bundle, and
 * onVisibilityChanged reloads them through RutaTracker.loadRoute and adds them again.
 */
package com.obdera.oruxmaps.servicios;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.BaseModule;
import unnamed.BitmapPoint;
import unnamed.LifecycleListener;
import unnamed.MapConfig;
import unnamed.MapProjection;
import unnamed.OverlayItem;
import unnamed.Prefs;
import unnamed.RefreshEvent;
import unnamed.StoppableThread;
import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Waypoint;

public class OverlayLayerService extends BaseModule implements OverlayItem {

	private static OverlayLayerService instance;

	private ArrayList<Track> tracks = new ArrayList<Track>();
	private ArrayList<TrackLayer> trackLayers = new ArrayList<TrackLayer>();
	/**
	 * False from the start of a projection run until its result is published; draw paints nothing
	 * meanwhile.
	 */
	private boolean ready;
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MapConfig mapView;
	private int mapIndex;
	private boolean persistEnabled;
	private StoppableThread drawThread;
	private float zoomScale = 1.0f;


	@Override
	public int compareTo(OverlayItem obj) {
		return comparePriority(obj);
	}

	private OverlayLayerService() {
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		onRelease();
	}

	@Override
	public void setNivelZoom(float zoom) {
		zoomScale = zoom;
	}

	public static OverlayLayerService getInstance() {
		if (instance == null) {
			instance = new OverlayLayerService();
		}
		return instance;
	}

	@Override
	public void onRelease() {
	}

	/**
	 * A track already held is ignored; start2 runs only when the first track is added, before the
	 * list grows.
	 */
	public void addTrack(Track track) {
		if (tracks.contains(track)) { return; }
		if (tracks.size() == 0) {
			start2();
		}

		tracks.add(track);

		TrackLayer layer = new TrackLayer();
		layer.track = track;
		trackLayers.add(layer);

		for (Track.Segment seg : track.segments) {
			if (seg.points.size() > 0) {
				// Segments with no points get no path, so every SegmentPath holds at least one
				// point.
				SegmentPath segPath = new SegmentPath(seg, track.databaseId, new Path(), seg.visible, seg.elevationGain, seg.colorValue, seg.fillColor);
				// Segments with a null or empty label share the group "---".
				String segKey = (seg.label == null || seg.label.length() == 0) ? "---" : seg.label;
				SegmentGroup segGroup = layer.segmentGroups.get(segKey);
				if (segGroup == null) {
					segGroup = new SegmentGroup();
					segGroup.name = segKey;
					layer.segmentGroups.put(segGroup.name, segGroup);
				}
				segGroup.segments.add(segPath);
				layer.segments.add(segPath);
			}
		}

		for (Waypoint marker : track.waypoints) {
			// Only BitmapPoint waypoints are drawn by this layer; plain ones are skipped.
			if (!(marker instanceof BitmapPoint)) continue;
			BitmapPoint bmp = (BitmapPoint) marker;
			String groupKey = bmp.cacheKey;
			if (groupKey == null || groupKey.length() == 0) {
				groupKey = "---";
			}
			MarkerGroup markerGroup = layer.markerGroups.get(groupKey);
			if (markerGroup == null) {
				markerGroup = new MarkerGroup();
				markerGroup.name = groupKey;
				layer.markerGroups.put(markerGroup.name, markerGroup);
				// A new group goes into both the map, for lookup by key, and the list, which sets
				// drawing and hit-test order.
				layer.markerGroupList.add(markerGroup);
			}
			markerGroup.markers.add(bmp);
		}
		updateScreenPoints(mapView, mapIndex);
	}

	@Override
	public void updateScreenPoints(MapConfig mapConfig, int mapIndex) {
		if (mapConfig != null && mapConfig.levels[mapIndex].getProjection() != null) {
			this.mapView = mapConfig;
			this.mapIndex = mapIndex;
		}

		// Without a cached map that has a projection, nothing is projected and ready keeps its
		// value.
		if (this.mapView == null || this.mapView.levels[this.mapIndex].getProjection() == null) return;

		final MapProjection projection = this.mapView.levels[this.mapIndex].getProjection();
		ready = false;
		if (drawThread != null) {
			drawThread.requestStop();
		}

		// The thread works on a copy, so later addTrack calls on trackLayers cannot disturb its
		// loop; each addTrack starts a new run whose copy includes the new layer.
		final ArrayList<TrackLayer> layers = (ArrayList<TrackLayer>) trackLayers.clone();
		drawThread = new StoppableThread() {
			@Override
			public void run() {
				for (TrackLayer trackLayer : layers) {
					if (stopped) { break; }
					for (SegmentPath segment : trackLayer.segments) {
						if (segment.visible) {
							buildSegmentPath(projection, segment);
						}
					}
				}

				for (TrackLayer trackLayer : layers) {
					if (stopped) { break; }
					projectTrack(projection, trackLayer);
				}

				app.postOnHandler(new Runnable() {
					@Override
					public void run() {
						// Only a thread that was not superseded publishes its list, sets the flag
						// and posts the refresh.
						if (! stopped) {
							// The published list is the copy the thread projected, so draw always
							// sees layers whose paths and markers match one projection.
							trackLayers = layers;
							ready = true;
							app.getTrackStore().post(new RefreshEvent());
						}
					}
				});
			}
		};
		drawThread.start();

	}

	/**
	 * Builds a fresh Path each run, moveTo on the first point and lineTo on each later one; a
	 * segment with one point gives a path with a single moveTo.
	 */
	private void buildSegmentPath(MapProjection projection, SegmentPath outSegment) {
		int[] out = new int[2];
		int numPoints = outSegment.segment.points.size();
		if (numPoints > 0) {
			outSegment.path = new Path();
			TrackPoint loc = outSegment.segment.points.get(0);
			projection.latLonToPixelsInt(loc.longitude, loc.latitude, out);
			outSegment.path.moveTo(out[0], out[1]);
		}

		for (int i = 1; i < numPoints; i++) {
			TrackPoint loc = outSegment.segment.points.get(i);
			projection.latLonToPixelsInt(loc.longitude, loc.latitude, out);
			outSegment.path.lineTo(out[0], out[1]);
		}
	}

	private void projectTrack(MapProjection projection, TrackLayer trackLayer) {
		int[] out = new int[2];

		// Only markers in visible groups get new pixel positions; markers in hidden groups keep
		// their earlier ones.
		for (MarkerGroup markerGroup : trackLayer.markerGroupList) {
			if (markerGroup.visible) {
				for (BitmapPoint marker : markerGroup.markers) {
					projection.latLonToPixelsInt(marker.latitude, marker.longitude, out);
					marker.pixelX = out[0];
					marker.pixelY = out[1];
				}
			}
		}
	}

	private boolean quickRejectEnabled = true;
	@Override
	public void draw(Canvas canvas, int layer, float ax, float ay, float bx, float by, final float angle) {
		if (! ready) { return; }
		if (tracks == null) { return; }

		switch (layer) {
		case 2:
			canvas.save();
			canvas.scale(1 / zoomScale, 1 / zoomScale);
			for (TrackLayer trackLayer : trackLayers) {
				if (trackLayer.visible) {
					for (MarkerGroup markerGroup : trackLayer.markerGroupList) {
						if (markerGroup.visible) {
							for (Waypoint marker : markerGroup.markers) {
								// Each marker's translate and rotate are undone step by step
								// rather than through save and restore, so the canvas returns to
								// the shared scaled state before the next marker.
								canvas.translate(zoomScale * (marker.pixelX - ax), zoomScale * (marker.pixelY - ay));
								canvas.rotate(angle);
								if (marker.bitmap == null) {
									marker.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
								}
								canvas.drawBitmap(marker.bitmap, marker.offsetX, marker.offsetY, null);
								canvas.rotate(-angle);
								canvas.translate(-zoomScale * (marker.pixelX - ax), -zoomScale * (marker.pixelY - ay));
							}
						}
					}
				}
			}
			canvas.restore();
			break;

		case 1:
			for (TrackLayer trackLayer : trackLayers) {
				if (trackLayer.visible) {
					int segCount = trackLayer.segments.size();
					SegmentPath nextPath, currentPath;
					for (int i = 0; i < segCount; i++) {
						currentPath = trackLayer.segments.get(i);
						if (! currentPath.visible) { continue; }

						// Paths hold map pixels; each is shifted into view coordinates for drawing
						// and shifted back at the end of the step, since the same path is reused
						// on the next frame.
						currentPath.path.offset(- ax, - ay);
						boolean drawSegment = true;
						try {
							if (quickRejectEnabled) {
								drawSegment = ! canvas.quickReject(currentPath.path, Canvas.EdgeType.BW);
							}
						} catch (Exception e) {
							// If quickReject throws once, culling is switched off for good and
							// every visible segment is drawn.
							quickRejectEnabled = false;
						}

						if (drawSegment) {
							canvas.save();
							// following connected segments are cut out of this one
							for (; i < segCount - 1; i++) {
								nextPath = trackLayer.segments.get(i + 1);
								if (! nextPath.connected) { break; }
								nextPath.path.offset(- ax, - ay);
								canvas.clipPath(nextPath.path, Region.Op.DIFFERENCE);
								nextPath.path.offset(ax, ay);
							}
							// Fill and stroke are drawn only when their colour or width is
							// positive.
							if (currentPath.fillColor > 0) {
								fillPaint.setColor(currentPath.fillColor);
								canvas.drawPath(currentPath.path, fillPaint);
							}
							if (currentPath.strokeWidth > 0) {
								// The width is divided by zoomScale, so a width of 4 at zoomScale
								// 2 gives 2.
								strokePaint.setStrokeWidth(currentPath.strokeWidth / zoomScale);
								strokePaint.setColor(currentPath.strokeColor);
								canvas.drawPath(currentPath.path, strokePaint);
							}
							canvas.restore();
						}
						currentPath.path.offset(ax, ay);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void setXYMapa(Location location, int[] xy) {
	}

	public int comparePriority(OverlayItem obj) {
		// Against the news layer at 50 this returns 350; equal priorities give 0.
		return 
				400 -
				obj.getPrioridadPintado();
	}

	@Override
	public int getPrioridadPintado() {
		return 400;
	}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> aciertos, int x, int y, float precision) {
		// precision is inverted into the tolerance passed to containsPoint; a precision of 0.5
		// gives 2.
		float delta = 1 / precision;
		int layerCount = trackLayers.size();
		int markerGroupCount, markerCount;
		MarkerGroup markerGroup;
		Waypoint marker;
		// Layers, groups and markers are all scanned from last to first, and every hit is added,
		// not just the first.
		for (int i = layerCount - 1; i >= 0; i--) {
			TrackLayer layer = trackLayers.get(i);
			markerGroupCount = layer.markerGroupList.size();
			for (int group = markerGroupCount - 1; group >= 0; group--) {
				markerGroup = layer.markerGroupList.get(group);
				if (markerGroup.visible) {
					markerCount = markerGroup.markers.size();
					for (int m = markerCount - 1; m >= 0; m--) {
						marker = markerGroup.markers.get(m);
						if (
								marker.containsPoint(x, y, delta)) {
							aciertos.add(marker);
						}
					}
				}
			}
		}
		return aciertos;
	}

	@Override
	public void onStart() {
		// When the state is STARTED, the track list is saved or its saved copy removed, and the
		// state becomes PAUSED.
		if (state == LifecycleListener.LifecycleState.STARTED) {
			saveState();
			state = LifecycleListener.LifecycleState.PAUSED;
		}
	}

	@Override
	public void onPause() {
		if (state == LifecycleListener.LifecycleState.PAUSED) {
			state = LifecycleListener.LifecycleState.STARTED;
		}
	}

	@Override
	public void onStop() {
		// Read here and used by saveState to decide whether the track list is kept.
		persistEnabled = Prefs.getPreferences().getBoolean("persiste_ovelay", false);
	}

	@Override
	public void onVisibilityChanged(boolean hidden) {
		Bundle savedState = tasks.loadBundle("ESTADO_OverlayLayerService", null);
		if (savedState != null) {
			String[] trackFiles = savedState.getStringArray("tracks");
			Track track;
			if (trackFiles != null && trackFiles.length > 0) {
				for (String fullPath : trackFiles) {
					if (fullPath != null) {
						// The last three characters of the stored path are passed as the third
						// argument, so "/a/b.gpx" gives "gpx".
						track = RutaTracker.loadRoute(fullPath, null, fullPath.substring(fullPath.length() - 3), false);
						if (track != null) {
							addTrack(track);
						}
					}
				}
			}
			// These run whenever a saved bundle exists, even if no track could be loaded from it.
			start2();
			onStart();
		}
	}

	public void saveState() {
		// The bundle is written only when persistence is on and at least one track is held;
		// otherwise any earlier bundle is deleted.
		if (persistEnabled && getTrackCount() == 1) {
			Bundle state = new Bundle();
			String[] trackFiles = new String[tracks.size()];
			int i = 0;
			for (Track track : tracks) {
				// The description is stored because onVisibilityChanged reads it back as the file
				// path for loadRoute.
				trackFiles[i] = track.description;
				i++;
			}
			state.putStringArray("tracks", trackFiles);
			tasks.saveBundle(state, "ESTADO_OverlayLayerService");
		} else {
			tasks.deleteFile("ESTADO_OverlayLayerService");
		}
	}

	public int getTrackCount() {
		// Returns 1 when any track is held and 0 otherwise, not the number of tracks.
		return tracks.size() > 0 ? 1 : 0;
	}

	@Override
	public void afterUpdate(MapConfig mapView, int mapIndex) {

	}

	/**
	 * All views of one track: segments in load order for drawing, segments grouped by label, and
	 * marker groups by key plus in insertion order.
	 */
	public class TrackLayer {
		public Track track;
		public boolean visible = true;
		public ArrayList<SegmentPath> segments = new ArrayList<SegmentPath>();
		public HashMap<String, SegmentGroup> segmentGroups = new HashMap<String, SegmentGroup>();
		public HashMap<String, MarkerGroup> markerGroups = new HashMap<String, MarkerGroup>();
		public ArrayList<MarkerGroup> markerGroupList = new ArrayList<MarkerGroup>();
	}

	public class SegmentGroup {
		public String name = "---";
		public boolean visible = true;
		public ArrayList<SegmentPath> segments = new ArrayList<SegmentPath>();
	}

	public class MarkerGroup {
		public String name = "---";
		public boolean visible = true;
		public ArrayList<BitmapPoint> markers = new ArrayList<BitmapPoint>();
	}

	/**
	 * One segment's projected path with its drawing settings; connected means the path is cut out
	 * of the drawn segment before it.
	 */
	public class SegmentPath {
		public Track.Segment segment;
		public long time;
		public Path path;
		public boolean connected;
		public boolean visible = true;
		public float strokeWidth;
		public int strokeColor;
		public int fillColor;

		public SegmentPath(Track.Segment segment, long time, Path path, boolean connected, float strokeWidth, int strokeColor, int fillColor) {
			this.segment = segment;
			this.time = time;
			this.path = path;
			this.connected = connected;
			this.strokeWidth = strokeWidth;
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
		}
	}
}
