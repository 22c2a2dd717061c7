/*
 * Serves tiles from a local map database, plain or encrypted according to the constructor flag,
 * through the base class's single worker thread. initialize opens the database. Each worker
 * message loads one tile, inverts its colors if the setting is on, then either marks it DOWNLOADED
 * and posts it to the listener handler or marks it ERROR. release closes the database. Batch
 * requests through requestTiles always throw.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

import unnamed.Tile.TileState;

@TargetApi(7)
public class ProtocolV30 extends ProtocolHandler {
	private OruxMapsDb tileSource;
	
	public ProtocolV30(MapConfig mapConfig, boolean encrypted) {
		super(mapConfig);
		if (encrypted)
			tileSource = new EncryptedOruxMapsDb(mapConfig.mapUrl);
		else 
			tileSource = new OruxMapsDb(mapConfig.mapUrl);
	}

	@Override
	protected boolean initialize() {
		tileSource.open();
		return true;	
	}
	
	protected void createHandler(){
        workerHandler = new Handler(workerThread.getLooper()){
            @Override
            public void handleMessage(Message message) {
            	Tile tile = (Tile) message.obj; 
            	// Clears the message's reference to the tile before the looper recycles the
            	// message.
            	message.obj = null;
        		Bitmap bitmap = tileSource.loadTile(tile.x, tile.y, tile.zoom);
        		if (bitmap != null && Aplicacion.instance.settings.invertColors){
        			tile.bitmap = BitmapInverter.invert(bitmap);
        		}else {
        			tile.bitmap = bitmap;
        		}
        		if (tile.bitmap!=null){
					tile.state = TileState.DOWNLOADED;
					// Report to caller
					Handler lh = listenerHandler;
					if (lh!=null){
						Message msg = lh.obtainMessage();
		    			msg.what = 0;
		    			msg.obj = tile;
						lh.sendMessage(msg);
					}
				}
				else
					tile.state = TileState.ERROR;
            }
        };
	}
	
	@Override
	protected void release() {
		tileSource.close();
	}

	@Override
	public void requestTiles(ArrayList<Tile> tiles, TileListener tileListener) {
		throw new RuntimeException("no implementado");
	}

	@Override
	protected void cancelJobs() {
	}

}
