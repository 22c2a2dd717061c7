/*
 * Downloads rectangular blocks of tiles for one layer of a map into a folder. The tile images go
 * into a SQLite table, and the blocks are described in a calibration XML file. download writes
 * that file unless resuming, creates a Protocol session through ProtocolFactory, opens the
 * database, and passes the tiles not yet stored to the session with this object as TileListener.
 * onResult stores each returned image and reports OK or FAIL to the caller's DownloadListener.
 * close2 ends the session and the database, and deleteFiles removes the output. Stored x and y are
 * relative to their block's minX and minY.
 */
package unnamed;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class TileDownloader implements TileListener {

	private static final String LOG_TAG ="oruxmaps--"+ TileDownloader.class.getSimpleName() + "-->";
	Protocol downloadSession;
	private SQLiteDatabase database;
	private int savedThreads;
	private MapConfig map;
	private String mapName;
	private String mapDirectory;
	private DownloadListener listener;
	private static String tileCountQuery ="SELECT COUNT (*) FROM tiles WHERE x=? AND y=? AND z=?";
	/**
	 * Holds one block entry per TileTask and is rebuilt on every download call.
	 */
	private StringBuilder calibrationXml;
	
	
	
	public TileDownloader(){
		calibrationXml =new StringBuilder();		
	}
	
	
	
	/**
	 * Stops the session, clears its cache and detaches its listener; failures there are logged.
	 * The database is closed either way and the field is nulled, so hasTile returns false
	 * afterwards.
	 */
	public synchronized void  close2(){
		  try{
		 downloadSession.stop();
		 downloadSession.clearCache();
		 
		 downloadSession.setListenerHandler(null);
		  }catch(Exception e){Log.e(LOG_TAG,"cerrando downloader");}	 
		 
		  if (database!=null){
			  try{
			 	 database.close();
			  }catch(Exception e){Log.e(LOG_TAG,"cerrando DB");	 }
		 
			 database=null;
		  }
		  
	}
	
	
	
	/**
	 * The calibration file, database and journal are deleted before the folder, because
	 * File.delete removes a directory only when it is empty.
	 */
	public void deleteFiles(){		
		try{
			File tfile2=new File(mapDirectory, mapName+".otrk2.xml"); 
			if (tfile2.exists()) tfile2.delete();
			tfile2=new File(mapDirectory, "OruxMapsImages.db"); 
			if (tfile2.exists()) tfile2.delete();
			tfile2=new File(mapDirectory, "OruxMapsImages.db-journal"); 
			if (tfile2.exists()) tfile2.delete();
			tfile2=new File(mapDirectory);
			if (tfile2.exists()) tfile2.delete();
		}catch(Exception e){
			Log.e(LOG_TAG,"borrando ficheros");
		}
	}
	
	// Result codes: 0 ok, 1 directory or calibration file not created, 2 database not opened, 3 empty list
	public int download(ArrayList<TileTask> list, String mapDirectoryX, String mapNameX,DownloadListener listenerX, boolean resume){
		
		System.gc();
		this.listener=listenerX;
		this.mapName=mapNameX;
		this.mapDirectory=mapDirectoryX;	
		
		
		calibrationXml=new StringBuilder();
		
		
		int resultado=0;
		if (list.size()>0){
		
			map=list.get(0).map;
			
			File dir=new File(mapDirectoryX);
			// A fresh download needs a new folder: mkdir failing, for example because it already
			// exists, returns 1. If writing the calibration file failed, that file is absent, so
			// the folder is removed and 1 is returned. Resuming reuses both.
			if (!resume){
				if (!dir.mkdir()) return 1;
				for(TileTask tareaBajada:list){calibrationXml.append(buildBlockEntry(tareaBajada));}
				writeCalibrationFile(mapNameX);		
				if (!new File(mapDirectory, mapNameX+".otrk2.xml").exists()) { dir.delete(); return 1; }
			}
			
		
			downloadSession = ProtocolFactory.create(map);
			downloadSession.start4();
			// The session's cache size is saved and set to 0 for the download; it is restored only
			// on the database-failure path.
			savedThreads=downloadSession.getCacheSize();
			downloadSession.setCacheSize(0);
			
			try{
				openDatabase();
			}catch(Exception e){
				//reestablecemos el valor guardado y salimos
				downloadSession.setCacheSize(savedThreads);
				return 2;			
			}
			
			
			ArrayList<Tile> perdidos=new ArrayList<Tile>();
			
			// Every task's tile range is inclusive. When resuming, tiles already stored are
			// reported OK at once; all others are queued. Example: minX 100, maxX 101, minY 50,
			// maxY 50 gives tiles (100,50) and (101,50), looked up and stored as (0,0) and (1,0).
			for(TileTask tarea:list){
				for (int i= tarea.minX; i<=tarea.maxX; i++)     
				{
					for (int j=tarea.minY; j<=tarea.maxY; j++)
					{				
						if (resume && hasTile((i-tarea.minX), (j-tarea.minY), map.levels[tarea.layerIndex].zoom)) listener.onResult(DownloadListener.ResultCode.OK);
						else	perdidos.add(new Tile(i, j, map.levels[tarea.layerIndex].zoom,tarea.minX,tarea.minY));
					}
				}
				
			}
			
			downloadSession.requestTiles(perdidos, this);
			resultado=0;			
		}
		
		else resultado=3;
		
		return resultado;
	}

		
	/**
	 * Counts rows for the key. A null database or any query error is reported as not stored.
	 */
	public synchronized boolean hasTile(int x, int y, int z) {
		 boolean exists =false;		 
		 if (database !=null){
			try{
				exists=!(DatabaseUtils.longForQuery(database, tileCountQuery,  new String[]{String.valueOf(x),String.valueOf(y),String.valueOf(z)})<=0);
			}catch(Exception e){}
		 }
		  
		 
		 return exists;		 
	 }
     
	
	
	@Override
	public synchronized void onResult(Tile tile2) {
		if (tile2 !=null){
			if (tile2.data!=null && tile2.data.length>0)
				try{
					// Insert tile
					ContentValues values = new ContentValues();							
					values.put("x", tile2.x-tile2.srcX);
					values.put("y", tile2.y-tile2.srcY);
					values.put("z", tile2.zoom);
					values.put("image", tile2.data);
					database.insertOrThrow("tiles", null, values);	
					listener.onResult(DownloadListener.ResultCode.OK);
				}
				catch(Throwable e){
					listener.onResult(DownloadListener.ResultCode.FAIL);
				}

			else listener.onResult(DownloadListener.ResultCode.FAIL);
			
			tile2.data=null;
			tile2.bitmap=null;
		}
		
		else listener.onResult(DownloadListener.ResultCode.FAIL);

	}
 
	/**
	 * The path joins mapDirectory and the file name with no separator, so mapDirectory must end
	 * with one for the database to land inside the folder. On failure the field is nulled and a
	 * new SQLiteException is thrown.
	 */
	public synchronized void openDatabase() throws SQLiteException {
		try
		{
			database=SQLiteDatabase.openOrCreateDatabase(mapDirectory+"OruxMapsImages.db", null);	
			database.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))"); 
			database.execSQL("CREATE INDEX IF NOT EXISTS IND on tiles (x,y,z)");
		
		} 
		catch(SQLiteException e){
				database=null;
				throw new SQLiteException();
		}

	}

	/**
	 * On an IO error the partial calibration file is deleted, so it is missing.
	 */
	private void writeCalibrationFile(String mapName) {
		// Writes, in UTF-8, a header layer at level 0 with the map name in CDATA, then all
		// collected block entries, then the closing tags.
		File xmlFile=new File(mapDirectory, mapName+".otrk2.xml");
        OutputStreamWriter outXml=null;
        
        try {
				outXml = new OutputStreamWriter(new FileOutputStream(xmlFile),"UTF8");
				outXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				outXml.append("<OruxTracker xmlns=\"http://calibration.example/app/res/calibration\"\n versionCode=\"3.0\">\n");
				outXml.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
				outXml.append("<MapName><![CDATA["+mapName+"]]></MapName>\n");
				
				outXml.append(calibrationXml.toString());
				
				outXml.append("</MapCalibration>\n");
				outXml.append("</OruxTracker>\n");
				outXml.flush();
		} catch (IOException e) {
			xmlFile.delete();
		}
        finally{
        	try {
				if (outXml!=null) outXml.close();
			} catch (IOException e) {
			}
        }
  }
	
		
	private String buildBlockEntry(TileTask tarea){
		StringBuilder entry=new StringBuilder();
		
		double[] ll = new double[2];
		
		// Tile indices become pixels at 256 per tile. The right and bottom edges use maxX+1 and
		// maxY+1 so the last tile is fully covered. Example: minX 10 and maxX 11 span pixel x 2560
		// to 3072.
		tarea.map.levels[tarea.layerIndex].getProjection().pixelsToLatLon(tarea.minX * 256, tarea.minY* 256, ll); final double west = ll[1]; final double north = ll[0];
		tarea.map.levels[tarea.layerIndex].getProjection().pixelsToLatLon((tarea.maxX + 1) * 256, (tarea.maxY + 1) * 256, ll); final double east=ll[1]; final double south=ll[0];
		tarea.map.levels[tarea.layerIndex].getProjection().pixelsToLatLon((tarea.maxX + 1) * 256, (tarea.minY) * 256, ll);final double northEast=ll[0];final double eastNorth=ll[1];
		tarea.map.levels[tarea.layerIndex].getProjection().pixelsToLatLon((tarea.minX) * 256, (tarea.maxY + 1) * 256, ll);final double westSouth=ll[1];final double southWest=ll[0];
		
				
	
	
		entry.append("<OruxTracker  versionCode=\"2.1\">\n");
			
		entry.append("<MapCalibration layers=\"false\" layerLevel=\"" + tarea.map.levels[tarea.layerIndex].zoom + "\">\n");
		entry.append("<MapName><![CDATA["+mapName+"]]></MapName>\n");		
		
		// The name is escaped for use in an XML attribute; the CDATA copy above needs no escaping.
		String mapFileName =mapName.replace("&", "&amp;");
		mapFileName =mapFileName.replace("<", "&lt;");
		mapFileName =mapFileName.replace(">", "&gt;");
		mapFileName =mapFileName.replace("\"", "&quot;");
		mapFileName =mapFileName.replace("'", "&apos;");
		
		final int mapWidth =  (tarea.maxX - tarea.minX + 1) * 256;
		final int mapHeight = (tarea.maxY - tarea.minY + 1) * 256;
		
		// Rounds up to whole 256-pixel tiles. Width 512 gives xMax (512+255)/256 = 2.
		final int xMax = (mapWidth + 256 -1)/256;
		final int yMax = (mapHeight + 256 -1)/256;
		
		String datum = tarea.map.mapName;
		// Map names starting with the three listed prefixes are labelled Mercator; any other name
		// is written as the projection unchanged.
		if (datum.startsWith("MERCATORESFERICA") || datum.startsWith("MERCATORELIPSOIDAL") || datum.startsWith("LATLON")) datum = "Mercator";
		
		
		entry.append("<MapChunks xMax=\"" + xMax + "\" yMax=\"" + yMax + "\"" + " datum=\"WGS84\" projection=\"" + datum + "\"" + " img_height=\"" + 256 + "\"" + " img_width=\"" + 256 + "\"" + " file_name=\"" + mapFileName + "\" />\n");
        
		entry.append("<MapDimensions height=\"" + mapHeight  + "\" width=\"" + mapWidth + "\" />\n");
		entry.append("<MapBounds minLat=\"" + south + "\" maxLat=\"" + north + "\" minLon=\"" + west + "\" maxLon=\"" + east + "\" />\n");
		
		
		entry.append("<CalibrationPoints>\n");
		// Locale.ENGLISH keeps a decimal point regardless of the device locale, and %2.6f writes
		// six decimals.
		entry.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TL", west, north));
		entry.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BR", east, south));
		entry.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TR", eastNorth, northEast));
		entry.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BL", westSouth, southWest));		

		
		
		entry.append("</CalibrationPoints>\n");
		entry.append("</MapCalibration>\n");
		
		
		entry.append("</OruxTracker>\n");
		
		
		return entry.toString();
		
		
	}



	
	/**
	 * Receives one OK or FAIL for each tile handled.
	 */
	public static abstract class DownloadListener{
		public static enum ResultCode {OK, FAIL};
		public abstract void onResult(ResultCode result);
	}
	
	/**
	 * One block to download: an inclusive tile index range on the level at layerIndex of map.
	 */
	public static class TileTask{
		public int maxX, minX, maxY, minY, layerIndex;		
		public MapConfig map;
		
		public TileTask(MapConfig mapConfig, int layerIndex, int minX, int minY, int maxX, int maxY){
			map=mapConfig;
			this.layerIndex=layerIndex;
			this.maxX=maxX;
			this.minX=minX;
			this.maxY=maxY;
			this.minY=minY;
			
		}
	}
}
