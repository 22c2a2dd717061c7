/*
 * Serves tiles by first reading the shared on-device tile store and otherwise downloading them
 * over HTTP with a four-thread pool. For getTiles, the worker handler tries the store and, unless
 * config.imageFlipped is set, forwards misses to sendRequest. The download thread's handler then
 * queues them in pending and starts downloadLoop tasks, which fetch and decode each tile and
 * notify the listener handler; when config.smoothing is set, they also save the raw bytes to the
 * store. requestTiles instead replaces the queue with a batch and runs downloadBatch on each pool
 * thread, handing bytes to a TileListener with a bounded failure count. pending, failCount and
 * retryLimit changes are made under lock.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.Tile.TileState;
import unnamed.UrlBuilders.TileUrlBuilder;

public class ProtocolV31 extends ProtocolHandler implements PixelCombiner{
	/** tile retriever **/
	private HandlerThread downloadThread;
	/**
	 * Handler on downloadThread. Queue changes are posted here so they run in order on one thread.
	 */
	protected Handler workHandler;
	
	private ThreadPoolExecutor executor;
	private Object lock = new Object();
	/**
	 * Pool size, and the cap on active tasks before sendRequest starts another.
	 */
	private final int maxThreads=4;
	private final LinkedList<Tile> pending = new LinkedList<Tile>();
	/**
	 * Batch failures tolerated before downloadBatch reports null; set per batch in requestTiles.
	 */
	private int retryLimit;
	/**
	 * Failures counted across every thread working on the current batch.
	 */
	private int failCount;
	private TileListener listener;
	private TileCache tileStore;

	private Runnable singleTask = new Runnable() {
		public void run() {		
			downloadLoop();
		}
	};
	
	private int mapId;
	private TileUrlBuilder urlProvider;
	private Credentials proxyAddress;
	public ProtocolV31(MapConfig mapConfig) {
		super(mapConfig);
		// Used as the map key for every read and write in the tile store.
		mapId = mapConfig.imageFormat;
		urlProvider = mapConfig.mapFormat;
		// The first two mapFiles entries become credentials passed to each HTTP client this class
		// creates.
		if (mapConfig.mapFiles!=null) this.proxyAddress = new UsernamePasswordCredentials(mapConfig.mapFiles[0], mapConfig.mapFiles[1]);
	}
	
	protected void createHandler(){
        workerHandler = new Handler(workerThread.getLooper()){
            @Override
            public void handleMessage(Message message) {
            	Tile tile = (Tile) message.obj; 
            	message.obj = null;
	    		//try to load from store
				Bitmap bitmap = loadFromStore(tile.x, tile.y, tile.zoom);
				if (bitmap!=null){
					tile.state = TileState.DOWNLOADED;
		    		if (bitmap != null && Aplicacion.instance.settings.invertColors){
		    			tile.bitmap = BitmapInverter.invert(bitmap);
		    		}else {
		    			tile.bitmap = bitmap;
		    		}
					// Report to caller
					Handler lh = listenerHandler;
					if (lh!=null){
						Message msg = lh.obtainMessage(0);
		    			msg.obj = tile; // Map tile that was loaded
						lh.sendMessage(msg); // Notify UI: map refresh
					}
				}
				else{
					// With imageFlipped set, a store miss is never downloaded and the tile is
					// marked ERROR.
					if (!config.imageFlipped)
						sendRequest(tile);
					else
						tile.state = TileState.ERROR;
				}
            }

        };
	}
    
    private Bitmap loadFromStore(int x, int y, int zoom){
		Bitmap bitmap = null;
    	// Any Throwable, out-of-memory included, clears the tile cache and returns null, which
    	// callers treat as a store miss.
    	if (tileStore!=null) try{
			bitmap = tileStore.loadTile(mapId, x, y, zoom);
		} catch (Throwable e) {
			clearCache();
			System.gc();
		} 
    	return bitmap;
    }
    
    private byte[] loadBytesFromStore(int x, int y, int zoom){
		byte[] bytes = null;
    	if (tileStore!=null) try{
    		bytes= tileStore.loadTileBytes(mapId, x, y, zoom);
		} catch (Throwable e) {
			clearCache();
			System.gc();
		} 
    	return bytes;
    }
    
    /** for single thread loader **/
	private void sendRequest(final Tile tile){
		if (running){
			workHandler.post(new Runnable() {
	    		public void run() {
	    			synchronized (lock) {
	    				pending.addLast(tile);
	    				// When maxThreads tasks are already active, no new task starts. The tile
	    				// waits in pending until a running downloadLoop takes it.
	    				if (!executor.isShutdown() && executor.getActiveCount()<maxThreads) executor.execute(singleTask);
					}
	    			
	    		}
	    	});
		}
	} 
	
	public void requestTiles(final ArrayList<Tile> tiles, final TileListener tileListener) {
		listener = tileListener;
		// Reset on the caller's thread before the batch is queued.
		failCount = 0;
		if (running){
			workHandler.post(new Runnable() {
	    		public void run() {
	    			synchronized (lock) {
	    				// Clearing first drops any single-tile requests still queued, so the batch
	    				// replaces them.
	    				pending.clear();
	    				pending.addAll(tiles);
	    				// For example, 25 tiles give 25/10+1 = 3 tolerated failures, and 5 tiles
	    				// give 1.
	    				retryLimit=pending.size()/10 +1;
	    				// All four tasks drain the same queue, so each tile is taken by only one
	    				// of them.
	    				for (int i=0; i < maxThreads; ++i){
		    				if (!executor.isShutdown()) executor.execute(batchTask);
		    			}
	    			}
	    		}
	    	});
		}
	}

	public int combine(int x, int y, int width, int height, int imageHeight) {
		// Delegates to the store's deleteArea and returns 0 when there is no store.
		return tileStore!=null? tileStore.deleteArea(x, y, width, height, imageHeight): 0;
	}

	private Runnable batchTask = new Runnable() {
		public void run() {
			downloadBatch();
		}
	};
	
	private void downloadBatch(){
		// processing loop
		Tile tile;
		CloseableHttpClient client = null;
		while (true) {
			// getting  next tile to process
			synchronized (lock) {
				if (!pending.isEmpty()) tile = pending.removeFirst();
				else tile = null;
			}
			if (tile == null)  break;
			
			try {
				byte[] data = loadBytesFromStore(tile.x, tile.y, tile.zoom); 
				// A null or empty result from the store falls through to the network.
				if (data==null || data.length==0){
					String uri = urlProvider.build(tile.x, tile.y, tile.zoom);
					if (client ==null ) client = HttpClientFactory.createClient(uri, proxyAddress, 20000);
					HttpGet get = new HttpGet(ServerAddress.url(uri));
					HttpResponse resp = client.execute(get);
					data = EntityUtils.toByteArray(resp.getEntity());
				}
				// An empty response leaves tile.data as it was.
				if (data.length>0) tile.data=data;
			} catch (Throwable e2) {
			} finally{
				// closing the client shuts its connections down, so the next tile makes a new one
				if (client!=null) try { client.close(); } catch (IOException e) {} finally { client = null; }
				// report result to caller
				TileListener tl = listener;
		        // With no listener, this task returns at once, leaving the remaining queued tiles
		        // to other tasks.
		        if (tl==null) return;

		        boolean loadFail = false;
		    	if (tile.data!=null){
		    		// The decode only checks that the bytes form an image. The bitmap is dropped
		    		// again, and the listener receives the tile with its raw bytes.
		    		tile.bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		    		if (tile.bitmap  != null) {
		    			tile.bitmap = null;
		    			tl.onResult(tile);
		    		} else 
		    			loadFail = true;
		    	} else
		    		loadFail = true;
		    	
		    	if (loadFail){
					boolean overLimit;
					synchronized (lock) {
						// Once the shared count passes retryLimit, each later failure reports
						// null. Before that, the tile is appended to the end of the queue and
						// tried again. With retryLimit 3, the fourth failure is the first one
						// reported.
						overLimit = ++failCount > retryLimit;
					}
					if (overLimit)
						tl.onResult(null);
					else{
						synchronized (lock) {
							pending.add(tile);
						}
					}
				}
			}
			
		}
	}

	private void downloadLoop(){
	
		// processing loop
		Tile tile;
		CloseableHttpClient client = null;
		while (true) {
			// getting  next tile to process
			synchronized (lock) {
				if (!pending.isEmpty()) tile = pending.removeFirst();
				else tile = null;
			}
			if (tile == null)  break;

			// mark as working
			tile.state = TileState.DOWNLOADING;
			try {
				
				//try to load from store
				Bitmap bitmap = loadFromStore(tile.x, tile.y, tile.zoom);
				if (bitmap!=null){
					tile.state = TileState.DOWNLOADED;
		    		if (bitmap != null && Aplicacion.instance.settings.invertColors){
		    			tile.bitmap = BitmapInverter.invert(bitmap);
		    		}else {
		    			tile.bitmap = bitmap;
		    		}
					// Report to caller
					notifyTileReady(tile);

				} else {
					// cannt load tile from storage, then get from url
					String uri = urlProvider.build(tile.x, tile.y, tile.zoom);
					if (client ==null ) client = HttpClientFactory.createClient(uri, proxyAddress, 20000);
					HttpGet get = new HttpGet(ServerAddress.url(uri));
					HttpResponse resp = client.execute(get);

					// Download tile pixels
					if (running) { // don't download if thread is not running
						
						byte[] data = EntityUtils.toByteArray(resp.getEntity());
						boolean loadFail = false;
						if (data.length > 0){
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				    		if (bitmap != null){
				    			tile.state = TileState.DOWNLOADED;
					    		
					    		if (Aplicacion.instance.settings.invertColors){
					    			tile.bitmap = BitmapInverter.invert(bitmap);
					    		} else {
					    			tile.bitmap = bitmap;
					    		}
								// Report to caller: got the bitmap
					    		notifyTileReady(tile);								
								// store tile the file system
								if (config.smoothing && tileStore!=null){
									// Saves the raw downloaded bytes, not the inverted bitmap,
									// stamped with the current time.
									tileStore.saveTileFile(mapId, tile.x, tile.y, tile.zoom, System.currentTimeMillis(), data);
								}
				    		} else 
				    			loadFail = true;
						} else loadFail= true;
						
						if (loadFail){
							tile.state = TileState.ERROR;	
						}
					} else {
						tile.state = TileState.ERROR;
					}
				} 
			} catch (Throwable e2) {
				// The exception is only logged. The loop goes on to the next tile, and the failed
				// tile keeps the state it had when the exception was thrown.
				Log.d("oruxmaps-->", e2.getMessage() != null ? e2.getMessage() : "");
			} finally{
				// closing the client shuts its connections down, so the next tile makes a new one
				if (client!=null) try { client.close(); } catch (IOException e) {} finally { client = null; }
			}
		}
		
	}

	
	/**
	 * Posts message 0 with the tile to the listener handler, if one is set.
	 */
	private void notifyTileReady(final Tile tile){
		Handler lh = listenerHandler;
		if (lh!=null){
			Message msg = lh.obtainMessage();
			msg.what = 0;
			msg.obj = tile;
			lh.sendMessage(msg);
		}
	}
	
	@Override
	protected void cancelJobs() {
		// Empties the queue; tasks already running finish their current tile and then find nothing
		// left.
		synchronized (lock) {
			if (!pending.isEmpty()) 
				pending.clear();
		}
	}

	@Override
	protected void release() {
		try {
			// Quitting the download looper stops any queue changes still posted to workHandler.
			downloadThread.getLooper().quit();
		} catch (Exception e) { }
		try {
			if (tileStore != null){
				tileStore.release();
				tileStore = null;
			}
		} catch (Exception e) { }
		synchronized (lock) {
			// Shutting down under lock keeps shutdown from landing between an isShutdown check and
			// the matching execute.
			executor.shutdown();
		}
	}

	@Override
	protected boolean initialize() {
		// A failure to open the store is ignored. Every read is wrapped in try, so a bad store
		// only causes misses.
		tileStore = TileCache.getInstance();
		downloadThread = new HandlerThread("recolocadorMapDownUrl3");
		downloadThread.start();
		workHandler = new Handler(downloadThread.getLooper());
        try{
			tileStore.open();
		} catch (Exception e) {}
		// Fixed pool of maxThreads threads shared by single-tile and batch downloads.
		executor = (ThreadPoolExecutor) (ThreadPoolExecutor) Executors.newFixedThreadPool(maxThreads);
		return true;
	}
}
