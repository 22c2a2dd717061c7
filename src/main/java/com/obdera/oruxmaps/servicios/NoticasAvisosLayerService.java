/*
 * Keeps one shared map layer that shows news items as pins and records in preferences whether
 * unseen news exist. Each item array, whether fetched by the timer or passed to applyNews, goes
 * through loadCallback, which updates the stored flag and latest date, swaps in the array and
 * calls updateScreenPoints. That method projects every item on a background thread, storing pixel
 * x and y in the item's priority and level fields, and then sets ready through the app handler, so
 * draw can paint pins on layer 2. onPause starts the periodic refetch timer and onStart cancels
 * it.
 */
package com.obdera.oruxmaps.servicios;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.BaseModule;
import unnamed.BitmapPoint;
import unnamed.LifecycleListener;
import unnamed.MapConfig;
import unnamed.MapProjection;
import unnamed.NewsManager;
import unnamed.OverlayItem;
import unnamed.Prefs;
import unnamed.RefreshEvent;
import unnamed.StoppableThread;
import unnamed.Waypoint;

public class NoticasAvisosLayerService extends BaseModule implements OverlayItem {

	private static NoticasAvisosLayerService instance;

	private int zoom;

	/**
	 * Always replaced as a whole array and never edited in place, so each reader that copies the
	 * reference once sees one consistent set.
	 */
	private volatile NewsManager.NewsItem[] news = new NewsManager.NewsItem[0];
	private StoppableThread drawThread;
	private long refreshInterval = 7200000; ///2 hours
	/**
	 * Zero until the first load, so the first startRefreshTimer finds the interval long past and
	 * fetches at once.
	 */
	private long lastFetchTime;
	private Timer refreshTimer;
	private MapConfig mapView;
	private int mapIndex;

	private float zoomScale = 1.0f;
	private boolean disabled;
	private RectF iconBounds;

	private int pinLeft;
	private int pinCenterX;
	private int pinTop;

	private int labelOffsetY;
	private int labelOffsetX;

	private Bitmap pinIcon;

	/**
	 * Cleared while pixel positions are being recomputed, so draw paints nothing until a
	 * projection thread that was not stopped posts true.
	 */
	private volatile boolean ready = true;
	
	/**
	 * With a stored date of 1000 and items dated 900 and 1500, the flag is set and 1500 is stored;
	 * if no item is newer, neither preference changes. An empty array changes no preference and
	 * empties the layer.
	 */
	NewsManager.NewsListener loadCallback = new NewsManager.NewsListener() {
		@Override
		public void onNewsLoaded(NewsManager.NewsItem[] noticias) {
			long lastNews = getLastNewsTime();
			boolean ok = true;
			long latestNews = 0, dateNews;

			for (NewsManager.NewsItem news : noticias) {
				dateNews = news.getDate().getTime();
				if (ok && dateNews > lastNews) {
					setHasNews(true);
					ok = false;
				}
				if (dateNews > latestNews) {
					latestNews = dateNews;
				}
			}
			if (!ok) {
				setLastNewsTime(latestNews);
			}

			ready = false;
			NoticasAvisosLayerService.this.news = noticias;
			lastFetchTime = System.currentTimeMillis();
			// items of a periodic refresh get pixel positions on the last map seen too
			updateScreenPoints(mapView, mapIndex);
		}
	};

	@Override
	public int compareTo(OverlayItem obj) {
		return comparePriority(obj);
	}

	private NoticasAvisosLayerService() {
		// Square box that the item's own bitmap is scaled into, 41.5 dp wide; at density 2 that is
		// 83 by 83 pixels.
		iconBounds = new RectF(0, 0, 41.5f * Aplicacion.instance.settings.density, 41.5f * Aplicacion.instance.settings.density);
		onRelease();
		pinIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.aw_pincho_noticias);
		// Negative offsets put the pin's bottom centre on the item's point; a 40 by 60 pin gives
		// pinCenterX -20 and pinTop -60.
		pinLeft = -pinIcon.getWidth();
		pinCenterX = pinLeft / 2;
		pinTop = -pinIcon.getHeight();
		labelOffsetY = (int) (6.25f * app.settings.density);
		labelOffsetX = (int) (46f * app.settings.density);
	}

	public NewsManager.NewsItem[] getNews() {
		return news;
	}

	/**
	 * The read flag is cleared after the callback, so a caller marking news as read overrides the
	 * flag the callback may just have set.
	 */
	public void applyNews(NewsManager.NewsItem[] news, boolean markAsRead) {
		loadCallback.onNewsLoaded(news);
		if (markAsRead) {
			setHasNews(false);
		}
		updateScreenPoints(this.mapView, this.mapIndex);
	}

	@Override
	public void setNivelZoom(float zoom) {
		zoomScale = zoom;
	}

	public boolean hasNews() {
		return Prefs.getPreferences().getBoolean("hay_noticias", false);
	}

	private void setHasNews(boolean hayNoticias) {
		Prefs.getPreferences()
				.edit()
				.putBoolean("hay_noticias", hayNoticias)
				.commit();
	}

	private long getLastNewsTime() {
		return Prefs.getPreferences()
				.getLong("ultima_noticia", 0);
	}

	private void setLastNewsTime(long lastNews) {
		Prefs.getPreferences()
				.edit()
				.putLong("ultima_noticia", lastNews)
				.commit();
	}

	public static NoticasAvisosLayerService getInstance() {
		if (instance == null) {
			instance = new NoticasAvisosLayerService();
		}
		return instance;
	}


	@Override
	public void onRelease() {

	}

	/**
	 * Any earlier timer is cancelled first, so repeated calls leave one running schedule.
	 */
	private void startRefreshTimer() {
		stopRefreshTimer();
		refreshTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				new NewsManager().fetchNews(loadCallback, Aplicacion.instance.multitrackSettings.club, false);
			}
		};
		// With a two-hour interval and a fetch 30 minutes ago, the first run waits 5,400,000 ms,
		// then repeats every two hours.
		long sinceLastRefresh = System.currentTimeMillis() - lastFetchTime;
		if (sinceLastRefresh > refreshInterval) {
			refreshTimer.schedule(task, 0, refreshInterval);
		} else {
			refreshTimer.schedule(task, refreshInterval - sinceLastRefresh, refreshInterval);
		}
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
	}

	@Override
	public void updateScreenPoints(MapConfig mapView, int mapIndex) {
		// A map with a projection replaces the cached map and index; otherwise the last map seen
		// is reused, and with none the call does nothing.
		if (mapView != null && mapView.levels[mapIndex].getProjection() != null) {
			this.mapView = mapView;
			this.mapIndex = mapIndex;
			this.zoom = this.mapView.levels[this.mapIndex].zoom;
		}

		if (this.mapView == null || this.mapView.levels[this.mapIndex].getProjection() == null) return;

		final MapProjection projection = this.mapView.levels[this.mapIndex].getProjection();

		// A projection run still in flight is told to stop, so only the newest run can publish
		// ready.
		if (drawThread != null) {
			drawThread.requestStop();
		}

		// Snapshot of the array, so a load during the run cannot change the items being projected.
		final NewsManager.NewsItem[] items = this.news;

		// With no items no thread starts and ready stays as it was.
		if (items != null && items.length > 0) {
			ready = false;
			drawThread = new StoppableThread() {
				@Override
				public void run() {
					int[] out = new int[]{0, 0};
					for (NewsManager.NewsItem item : items) {
						if (stopped) {
							break;
						}
						projection.latLonToPixelsInt(item.getLatitude(), item.getLongitude(), out);
						// priority and level hold the projected pixel x and y.
						item.priority = out[0];
						item.level = out[1];
					}
					app.postOnHandler(new Runnable() {
						@Override
						public void run() {
							if (stopped) {
								return;
							}
							ready = true;
							app.getTrackStore().post(new RefreshEvent());
						}
					});
				}
			};
			drawThread.start();
		}
	}

	@Override
	public void draw(Canvas canvas, int layer, float ax, float ay, float bx, float by, final float angle) {
		// Pins appear only above zoom 11, when the preference has not disabled them, and only on
		// layer 2.
		if (!ready) return;

		if (zoom > 11
				&& ! disabled
				&& layer == 2)
		{
			canvas.save();
			// The canvas is shrunk by zoomScale and each offset is multiplied by it, so the pin
			// bitmaps keep their pixel size while their positions follow the zoom.
			canvas.scale(1 / zoomScale, 1 / zoomScale);
			for (NewsManager.NewsItem news : this.news) {
				if (news.getMode() == NewsManager.NewsDisplayMode.LISTADO) {
					continue;
				}
				float x = zoomScale * (news.priority - ax);
				float y = zoomScale * (news.level - ay);
				// Items more than 2500 scaled pixels from the view origin on either axis are
				// skipped.
				if (x < 2500 && x > -2500) {
					if (y < 2500 && y > -2500) {
						final BitmapPoint item = news.getFirstTrack();
						if (item != null) {
							// The item's first point gets the same pixel position, so filterPoints
							// can hit-test it.
							item.pixelX = news.priority;
							item.pixelY = news.level;
						} else {
							continue;
						}

						canvas.save();
						canvas.translate(zoomScale * (news.priority - ax), zoomScale * (news.level - ay));
						canvas.rotate(angle);
						if (item.bitmap == null) {
							item.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
						}
						canvas.drawBitmap(pinIcon, pinCenterX, pinTop, null);
						// Moves from the pin's anchor toward its top right so the icon sits beside
						// the pin; with pinCenterX -20 and labelOffsetX 92, the icon's left edge
						// lands 72 pixels right of the point.
						canvas.translate(pinCenterX + labelOffsetX, pinTop + labelOffsetY);
						canvas.drawBitmap(item.bitmap, null, iconBounds, null);
						canvas.restore();
					}
				}
			}
			canvas.restore();
		}

	}

	@Override
	public void setXYMapa(Location location, int[] xy) {
	}

	public int comparePriority(OverlayItem obj) {
		// Against an item of priority 400 this returns -350, and against another layer of 50 it
		// returns 0.
		return
				50 -
				obj.getPrioridadPintado();
	}

	@Override
	public int getPrioridadPintado() {
		return 50;
	}

	@Override
	public List<Waypoint> filterPoints(List<Waypoint> aciertos, int x, int y, float precision) {
		if (disabled) return aciertos;

		float delta = 1 / precision;
		int size = news.length - 1;
		// Searches from the last item back and adds at most one hit, the first it finds.
		for (int i = size; i >= 0; i--) {
			final BitmapPoint item = news[i].getFirstTrack();
			if (item != null && item.containsPoint(x, y, delta)) {
				aciertos.add(item);
				break;
			}
		}
		return aciertos;
	}

	@Override
	public void onStart() {
		// When the state is STARTED, cleanup runs and the state becomes PAUSED; the refetch timer
		// is cancelled either way.
		if (state == LifecycleListener.LifecycleState.STARTED) {
			cleanup();
			state = LifecycleListener.LifecycleState.PAUSED;
		}
		stopRefreshTimer();
	}

	@Override
	public void onPause() {
		if (state == LifecycleListener.LifecycleState.PAUSED) {
			state = LifecycleListener.LifecycleState.STARTED;
		}
		startRefreshTimer();
	}

	@Override
	public void onStop() {
		// Re-reads the preference that hides the pins and disables hit testing.
		disabled = Prefs.getPreferences()
				.getBoolean("noticias_disable", false);
	}

	public void cleanup() {
	}

	@Override
	public void onVisibilityChanged(boolean hidden) {
		
	}

	@Override
	public void afterUpdate(MapConfig mapView, int mapIndex) {
		updateScreenPoints(mapView, mapIndex);
	}
}
