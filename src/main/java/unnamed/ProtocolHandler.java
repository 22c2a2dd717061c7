/*
 * Implements the cache and request flow shared by tile sources. getTiles looks up each requested
 * coordinate in a most-recently-used list, evicts the oldest entry when the list is full, and
 * posts message 0 to the worker handler for each tile still in CREATED state. Subclasses supply
 * initialize, createHandler, release and cancelJobs. start4 calls initialize and then starts the
 * worker thread and createHandler; stop pauses, releases and quits that thread's looper. Worker
 * threads share the tile list and the requestedTiles array, and code guards both by synchronizing
 * on tileCache.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;

import unnamed.Tile.TileState;

public abstract class ProtocolHandler implements Protocol{
	protected Handler workerHandler;
	protected Handler listenerHandler;
	protected boolean running;
	protected HandlerThread workerThread;
	protected MapConfig config;

	
	/** cache management **/
	private final static Tile[] EMPTY_TILES = new Tile[0];
	/**
	 * Result array that getTiles reuses and returns on every call, so each call overwrites the
	 * previous result. Its length caps how many tiles one call handles. It starts empty, so
	 * getTiles returns zero tiles until setCacheSize sizes it.
	 */
	private Tile[] requestedTiles = new Tile[0];
	protected TileList<Tile> tileCache  = new TileList<Tile>();
	/**
	 * A value of zero or less turns off eviction in getTiles, so the list can grow without limit.
	 */
	protected int cacheSize=9;
	
	public ProtocolHandler(MapConfig config) {
		this.config=config;
	}
	
	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		synchronized(tileCache){
			this.cacheSize = cacheSize;
			// The result array is resized to match, so one getTiles call returns at most cacheSize
			// tiles.
			requestedTiles = new Tile[cacheSize];
		}
		clearCache();
	}
	
	public synchronized boolean start4() {
		if (running==false){
			try {
				// running is set from initialize before the thread exists, so if starting the
				// thread throws, the catch knows initialize succeeded and calls release.
				running = initialize(); 
				if (running) {
					workerThread = new HandlerThread("recolocadorMapDownImpl"); 
					workerThread.start();
					createHandler();
				}
			} catch (Exception e) {
				if (running) release();
				running = false;
				if (workerThread != null) workerThread.quit();
			}
		}
		return running;
	}
	
	public synchronized void stop() {
		if (running) {
			pause();
			running = false;
			release();
			Looper looper = workerThread.getLooper();
            if (looper != null) looper.quit();
		}
	}
	
	public void pause(){
		if (running){
			synchronized(tileCache){
				for (Tile tile : tileCache){
					// Waiting or failed tiles go back to CREATED, so the next getTiles call that
					// includes them sends them again.
					if (tile.state==TileState.REQUESTED || tile.state==TileState.ERROR){
						tile.state = TileState.CREATED;
					}
				}
			}
			// Drops tile requests still queued for the worker; a message already being handled
			// finishes.
			workerHandler.removeMessages(0);
			cancelJobs();
		}
	}
	
	public void clearCache() {
		synchronized(tileCache){
			for (Tile tile : tileCache){
				// An x of -1 keeps findTile from matching this tile for any real coordinate, so
				// the next request for it builds a fresh Tile.
				tile.x=-1;
				tile.bitmap=null;
				tile.data=null;
			}
			for (Tile tile: requestedTiles){
				if (tile!=null){
					tile.x = -1;
					tile.bitmap = null;
					tile.data = null;
				}
			}
		}
		System.gc();
	}
	
	/** coords[0] holds the x values, coords[1] the y values **/
	public Tile[]  getTiles(int zoom, int[][] coords, int count) {
		if (running){
			// Discards listener notifications not yet delivered before building the new request
			// set.
			if (listenerHandler != null) listenerHandler.removeMessages(0);
			synchronized(tileCache){
				// length is the last index handled. For example, count 12 with a 9-slot array
				// gives 8, so only coords[..][0..8] are used; count 0 gives -1 and nothing is
				// done.
				int i = 0, length = Math.min(count, requestedTiles.length)-1;
				// Walking from the last index down with addFirst leaves index 0 at the head, so
				// the list front follows the caller's order.
				for (i=length; i >= 0; --i){
					int pos = tileCache.findTile(coords[0][i], coords[1][i], zoom);
					if (pos > -1){
						requestedTiles[i] = tileCache.get(pos);
						tileCache.remove(pos);
						tileCache.addFirst(requestedTiles[i]);
					}else{
						requestedTiles[i] = new Tile(coords[0][i], coords[1][i], zoom);
						// The tail is the least recently used tile. Clearing its fields also
						// invalidates any earlier result array that still holds it.
						if (cacheSize >0 && tileCache.size() >= cacheSize) {
							Tile last = tileCache.getLast();
							last.x=-1;
							last.bitmap=null;
							last.data=null;
							tileCache.removeLast();
						}
						tileCache.addFirst(requestedTiles[i]);
					}
				}
				// Requests are sent only after every lookup is done. Tiles already REQUESTED,
				// DOWNLOADING or DOWNLOADED are not sent again.
				for (i=0; i <= length; ++i){
					if (requestedTiles[i].state == TileState.CREATED){
						requestedTiles[i].state = TileState.REQUESTED;
						sendRequest(requestedTiles[i]);
					}
				}
			}
			return requestedTiles;
		} else {
			return EMPTY_TILES;
		}
	}
		
	/** for single thread loader **/
	private void sendRequest(Tile tile){
		if (running){
    		// The 'what' value 0 is the one that pause removes.
    		Message msg = workerHandler.obtainMessage(0);
    		msg.obj = tile;
    		workerHandler.sendMessage(msg);
		}
	}
	
	
	public void setListenerHandler(Handler listenerHandler) {
		this.listenerHandler = listenerHandler;
	}
	
	public class TileList<T extends Tile> extends LinkedList<T>{
		protected TileList(){
			super();
		}
		
		/**
		 * Linear scan that returns the index of the first tile with matching x, y and zoom, or -1.
		 */
		public int findTile(int x, int y, int zoom){
			int size = this.size();
			for (int i=0; i < size; i++){
				Tile tile = this.get(i);
				if ( tile.x == x && tile.y == y && tile.zoom== zoom) return i;
			} 
			return -1;
		}
	}
	
	/**
	 * initialize reports whether the source opened. createHandler must set workerHandler on
	 * workerThread's looper. release frees what initialize opened. cancelJobs drops queued work
	 * when pausing.
	 */
	protected abstract boolean initialize();
	protected abstract void createHandler();
	protected abstract void release();
	protected abstract void cancelJobs();
}
