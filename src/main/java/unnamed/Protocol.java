/*
 * Declares the contract for a tile source: callers start, pause or stop it, fetch tiles by zoom
 * and coordinates from a bounded cache, or hand a batch to a listener.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;

public interface Protocol {
	public int getCacheSize();
	public void setCacheSize(int cacheSize);
	public void setListenerHandler(Handler listenerHandler);
	
	/** for multiThreads listener **/
	public void requestTiles(ArrayList<Tile> tiles, TileListener listener);
	/** for mono thread listener **/
	public Tile[] getTiles(int zoom, int[][] coords, int count);
	public boolean start4();
	public void stop();
	public void pause();
	public void clearCache();
}
