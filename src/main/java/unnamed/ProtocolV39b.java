/*
 * Produces tiles by rendering them locally, with an optional on-device store in front.
 * config.mapDirectory decides whether the source is a map file, downloaded tiles or the default
 * renderer. initialize picks the theme file and renderer and enables the store for every type
 * except CANVAS_RENDERER. The worker handler serves each getTiles request from the store or
 * renders a 256x256 RGB_565 bitmap, saves it as PNG when the store is used, inverts colors if the
 * setting is on, and posts it to the listener handler. requestTiles runs the same load-or-render
 * work on a new thread per call and hands each tile, with its PNG bytes in tile.data, to the
 * listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.Tile.TileState;

import org.mapsforge.map.reader.MapDatabase;

import maprender.*;

public class ProtocolV39b extends ProtocolHandler implements PixelCombiner{
	private TileCache tileStore;
	private RenderContext renderContext;
	private String themePath;
	private TileRenderer renderer;
	private MapDatabase mapFileReader;
	private String rendererName;
    private RenderOptions renderFlags = new RenderOptions(false, false, false);
    /**
     * False for CANVAS_RENDERER sources, which are always rendered fresh and never saved.
     */
    private boolean useStore;
    private TileListener listener;
	
	public ProtocolV39b(MapConfig config) {
		super(config);
		// Compared against TileSourceType names to choose the theme and the renderer.
		rendererName = config.mapDirectory;
	}
	
    private Bitmap loadFromStore(int x, int y, int zoom){
		Bitmap bitmap = null;
    	if (tileStore!=null) try{
			bitmap = tileStore.loadTile(config.imageFormat, x, y, zoom);
		} catch (Exception e) {}
    	return bitmap;
    }
    
    protected void createHandler(){
        workerHandler = new Handler(workerThread.getLooper()){
            @Override
            public void handleMessage(Message message) {
            	Tile tile = (Tile) message.obj; 
            	message.obj = null;
            	
        		Bitmap bitmap = null;
        		// When stopped, nothing loads, and the state set below depends on whatever bitmap
        		// the tile already held.
        		if (running){
	        		//try to load from store
					if (useStore){
						bitmap = loadFromStore(tile.x, tile.y, tile.zoom);
					}
					// if not, generate and store
					if (bitmap==null) {
						try {
							// A fresh bitmap for each tile, kept only if executeJob reports
							// success.
							Bitmap renderBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
							TileCoordinate tileCoord = new TileCoordinate(tile.x, tile.y, (byte) tile.zoom);
							RenderJob rj = new RenderJob(tileCoord, this, renderContext, renderFlags);
				    		if (renderer.executeJob(rj, renderBitmap)) bitmap = renderBitmap;
						} catch (Exception e) {
							Log.e("oruxmaps-->", "error executeJob");
						}
						if (bitmap != null && tileStore!=null){
				    		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				    		// PNG is lossless, so the quality argument 0 is ignored.
				    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
				    		byte[] bytes = outputStream.toByteArray();
				    		if (useStore){
								try {
									tileStore.saveTileFile(config.imageFormat, tile.x, tile.y, tile.zoom, System.currentTimeMillis(), bytes);
									outputStream.close();
								} catch (Exception e) {}
				    		}
				    	}
					}
					
		    		if (bitmap != null && Aplicacion.instance.settings.invertColors){
		    			tile.bitmap = BitmapInverter.invert(bitmap);
		    		}else {
		    			tile.bitmap = bitmap;
		    		}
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
	protected boolean initialize() {
		// CANVAS_RENDERER uses the map file path plus ".xml". OPENCYCLEMAP_TILE_DOWNLOAD uses the
		// cycle theme under the app storage path, and every other type uses the mapnik theme
		// there.
		if (MapSourceRegistry.TileSourceType.CANVAS_RENDERER.toString().equals(rendererName)){				
			themePath = config.mapUrl+".xml";
		}else if (MapSourceRegistry.TileSourceType.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(rendererName)) {				
			themePath = (Aplicacion.instance.storagePath+"/aswings" + "/mapfiles"+"/opencyclemaptheme.xml");
		}else {
			themePath = (Aplicacion.instance.storagePath+"/aswings" + "/mapfiles"+"/mapniktheme.xml");
		}
		renderContext  = new RenderContext(
				new ThemeInputProvider() {
				  @Override
				  public InputStream openStream() throws FileNotFoundException {
					  File themeFile = new File(themePath);
					  // A missing theme file falls back to the bundled osmarender.xml asset; only
					  // if that asset cannot be opened is FileNotFoundException thrown.
					  if (themeFile.exists()){
						  return new FileInputStream(themeFile);
					  }else {
						  try {
							  return Aplicacion.instance.getAssets().open("osmarender.xml");
						  } catch (IOException e) {}
					  }
					   throw new FileNotFoundException();
				  }
				}, 
				Aplicacion.instance.settings.themeOptions);
	
		// valueOf throws if mapDirectory is not a TileSourceType name. start4 catches that and
		// leaves the source not running.
		useStore = MapSourceRegistry.TileSourceType.valueOf(config.mapDirectory)!= MapSourceRegistry.TileSourceType.CANVAS_RENDERER;
        if (useStore){
        	tileStore = TileCache.getInstance();
        	try{
				tileStore.open();
			} catch (Exception e) {}
        }
        
        synchronized (this){
        	// select renderer
    		if (MapSourceRegistry.TileSourceType.CANVAS_RENDERER.toString().equals(config.mapDirectory)){
    			File sd = Environment.getExternalStorageDirectory();
				try {
	    			File mapFile = new File(config.mapUrl);
	    			// Returns false unless external storage is readable and the map file exists
	    			// and opens. start4 then leaves running false and starts no worker thread.
	    			if (sd.canRead() && mapFile!=null && mapFile.exists()){
	    				renderer = new CanvasRenderer();
	    				mapFileReader = new MapDatabase();
	    				File mapFileName  = new File( config.mapUrl);
	    				if (mapFileReader.openFile(mapFileName).isSuccess()){
	    					CanvasRenderer cr = (CanvasRenderer) renderer;
			   				cr.setMapFileReader(mapFileReader);
	    				} else return false;
	    			} else  return false;
				} catch (Exception e) {
					return false;
				}
        	} else if (MapSourceRegistry.TileSourceType.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(config.mapDirectory)) {
        		renderer = new TileDownloadRenderer();
    		}else {
    			renderer = new DefaultRenderer();
    		}
        	return true;    
        }
	}
	
	@Override
	protected void release() {
		if (useStore){
			try {
				tileStore.release();
				tileStore=null;
			} catch (Exception e) {}
		}
		if (mapFileReader!=null){
			mapFileReader.closeFile();
		}
		renderer.destroy();
	}

	@Override
	public void requestTiles(final ArrayList<Tile> tiles, final TileListener tileListener) {
		listener = tileListener;
		new Thread(){
			public void run() {
				Tile tile = null;
				// One thread per call works through the tiles in list order.
				for (int i=0, size= tiles.size(); i< size; ++i){
					tile = tiles.get(i);
					Bitmap bitmap = null;
					//break if no more listener
	        		if (listener==null) break;
					
	        		//try to load from store
					if (useStore){
						bitmap = loadFromStore(tile.x, tile.y, tile.zoom);
					}
					
					// if not, generate and store
					if (bitmap==null) {
						try {
							Bitmap renderBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
							final TileCoordinate tileCoord = new TileCoordinate(tile.x, tile.y, (byte) tile.zoom);
							final RenderJob rj = new RenderJob(tileCoord, this, renderContext, renderFlags);
						    if (renderer.executeJob(rj, renderBitmap)) bitmap =renderBitmap;
						} catch (Exception e) {
							Log.e("oruxmaps-->", "error executeJob");
						}
					}
					// if valid generate compressed tile
					if (bitmap != null){
			    		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			    		tile.data = outputStream.toByteArray();
			    	}
						
			    	// After a stop, the current tile is not delivered and the remaining tiles are
			    	// skipped.
			    	if (!running) break;
		    		/// send to listener
					tileListener.onResult(tile);
				}
			};
		}.start();
	}

	public int combine(int x, int y, int width, int height, int imageHeight) {
		// Returns 0 whenever the store is not in use.
		return useStore && tileStore!=null? tileStore.deleteArea(x, y, width, height, imageHeight): 0;
	}

	@Override
	protected void cancelJobs() {
	}
}
