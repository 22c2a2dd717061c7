/*
 * Combines several map sources into one tile stream: each requested tile is fetched from every
 * child loader whose zoom range covers it, and the parts are stacked into one bitmap once all have
 * ended or the timeout has passed. The worker thread requests the parts and hands a Combined
 * record to a separate combiner thread, which owns the pending list. The child loaders report to
 * that same thread, so each report, or the 100 ms retry, reruns combineReady. initialize must run
 * before tiles are requested, because it creates the combiner handler.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.Tile.TileState;

/**
 * Multi-map ("6.0", OverlayGroup): each tile is the same tile of every child source, drawn one
 * over the other in the order the children were picked. Each child is read by its own loader;
 * a part that fails or lies outside its source's zoom range is left out.
 */
public class ProtocolV60 extends ProtocolHandler implements PixelCombiner {
	/** A part still loading after this long is given up. */
	private static final long PART_TIMEOUT = 20000;

	/**
	 * Parallel to loaders: index i of both lists is the same child, and children without a loader
	 * are dropped from both.
	 */
	private final ArrayList<MapConfig> sources = new ArrayList<MapConfig>();
	private final ArrayList<Protocol> loaders = new ArrayList<Protocol>();
	/**
	 * Touched only on the combiner thread, so it needs no lock.
	 */
	private final ArrayList<Combined> pending = new ArrayList<Combined>();
	private HandlerThread combinerThread;
	private Handler combiner;

	private static class Combined {
		Tile tile;
		Tile[] parts;
		/**
		 * Time the parts were requested; the timeout counts from here.
		 */
		long since;
	}

	public ProtocolV60(MapConfig mapConfig) {
		super(mapConfig);
		for (MapConfig child : ((OverlayGroup) mapConfig).getChildren()) {
			Protocol loader = ProtocolFactory.create(child);
			if (loader != null) {
				sources.add(child);
				loaders.add(loader);
			}
		}
	}

	@Override
	protected boolean initialize() {
		combinerThread = new HandlerThread("combinadorMultimapa");
		combinerThread.start();
		combiner = new Handler(combinerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				combineReady();
			}
		};
		boolean started = false;
		for (Protocol loader : loaders) {
			// Only loaders that started get the cache size and report to the combiner;
			// initialization succeeds if at least one did.
			if (loader.start4()) {
				started = true;
				loader.setCacheSize(Math.max(cacheSize, 1));
				loader.setListenerHandler(combiner);
			}
		}
		return started;
	}

	@Override
	public void setCacheSize(int cacheSize) {
		super.setCacheSize(cacheSize);
		for (Protocol loader : loaders) loader.setCacheSize(Math.max(cacheSize, 1));
	}

	@Override
	protected void createHandler() {
		workerHandler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				Tile tile = (Tile) message.obj;
				message.obj = null;
				final Combined c = new Combined();
				c.tile = tile;
				c.parts = new Tile[loaders.size()];
				c.since = System.currentTimeMillis();
				for (int i = 0; i < loaders.size(); i++) {
					MapTile[] levels = sources.get(i).levels;
					// A child is asked only if the tile's zoom lies between its first and last
					// level; otherwise its part stays null and is skipped.
					if (tile.zoom >= levels[0].zoom && tile.zoom <= levels[levels.length - 1].zoom) {
						Tile[] got = loaders.get(i).getTiles(tile.zoom, new int[][]{{tile.x}, {tile.y}}, 1);
						if (got.length > 0) c.parts[i] = got[0];
					}
				}
				combiner.post(new Runnable() {
					public void run() {
						pending.add(c);
						combineReady();
					}
				});
			}
		};
	}

	/** Draws every tile whose parts have all ended; checks again while some are loading. */
	private void combineReady() {
		long now = System.currentTimeMillis();
		for (Iterator<Combined> it = pending.iterator(); it.hasNext(); ) {
			Combined c = it.next();
			boolean ended = true;
			for (Tile part : c.parts) {
				if (part != null && part.state != TileState.DOWNLOADED && part.state != TileState.ERROR) ended = false;
			}
			// A part counts as ended when it is null, DOWNLOADED or ERROR; otherwise the tile
			// waits unless 20000 ms have passed, e.g. a part still loading after 25 s is dropped
			// and the rest are drawn.
			if (!ended && now - c.since < PART_TIMEOUT) continue;
			it.remove();
			Bitmap out = null;
			for (Tile part : c.parts) {
				Bitmap b = part != null && part.state == TileState.DOWNLOADED ? part.bitmap : null;
				if (b == null) continue;
				// The output takes the size of the first downloaded part; later parts are drawn
				// over it at 0,0, so children later in the list cover earlier ones.
				if (out == null) out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
				new Canvas(out).drawBitmap(b, 0, 0, null);
			}
			c.tile.bitmap = out;
			// With no downloaded part the tile ends as ERROR and the listener hears nothing.
			c.tile.state = out != null ? TileState.DOWNLOADED : TileState.ERROR;
			Handler lh = listenerHandler;
			if (out != null && lh != null) {
				Message msg = lh.obtainMessage(0);
				msg.obj = c.tile;
				lh.sendMessage(msg);
			}
		}
		// Removing first keeps at most one retry queued; it repeats every 100 ms while tiles wait.
		combiner.removeMessages(1);
		if (!pending.isEmpty()) combiner.sendEmptyMessageDelayed(1, 100);
	}

	/** Refreshes an area of every child that keeps its tiles (each under its own source uid). */
	public int combine(int uid, int x, int y, int zoom, int radius) {
		int deleted = 0;
		for (int i = 0; i < loaders.size(); i++) {
			if (loaders.get(i) instanceof PixelCombiner) {
				// Each child is refreshed under its own imageFormat, and the deleted counts are
				// summed.
				deleted += ((PixelCombiner) loaders.get(i)).combine(sources.get(i).imageFormat, x, y, zoom, radius);
			}
		}
		return deleted;
	}

	@Override
	public void requestTiles(ArrayList<Tile> tiles, TileListener tileListener) {
		// Always throws; only getTiles is supported.
		throw new RuntimeException("no implementado");
	}

	@Override
	protected void cancelJobs() {
		// Clearing goes through the combiner thread so that pending is touched there only.
		if (combiner != null) combiner.post(new Runnable() {
			public void run() {
				pending.clear();
			}
		});
		for (Protocol loader : loaders) loader.pause();
	}

	@Override
	protected void release() {
		for (Protocol loader : loaders) {
			loader.stop();
			loader.setListenerHandler(null);
		}
		if (combinerThread != null) combinerThread.quit();
	}

	@Override
	public void clearCache() {
		super.clearCache();
		for (Protocol loader : loaders) loader.clearCache();
	}
}
