/*
 * Keeps one shared in-memory list of map configurations and a tree of them that mirrors the
 * folders under the configured maps path. loadMaps rebuilds both from MapDatabase. scanMaps walks
 * the disk, opens each .map, .mbtiles or calibrated map folder through MapLoader, and rewrites the
 * database rows before sorting and rebuilding the tree. refreshNode and refreshChild drop or
 * re-add the maps of one branch and toggle that branch in the database's inactive set. The loaded
 * flag is false while any of these runs, so the find methods return empty lists or null until a
 * list is in place.
 */
package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import unnamed.MapLoader.MapFormat;

public class MapRepository {	
	/**
	 * Current maps; loadMaps and scanMaps replace it with a fresh list only after that list is
	 * sorted and the tree is built.
	 */
	private ArrayList<MapConfig> maps=new  ArrayList<MapConfig>(0);
	/**
	 * Root of the folder tree: folder nodes carry a null value and leaf nodes carry a MapConfig;
	 * buildTree rebuilds it.
	 */
	private TreeNode<MapConfig> tileTree=null;
	private Collator collator;
	/**
	 * False while a load, scan or refresh is running; findMapsAt, findTopMapAt,
	 * findHigherZoomMaps, findLowerZoomMaps and findMapByName check it before reading maps.
	 */
	private boolean loaded;
	private static MapRepository instance=null;	
	private static final String LOG_TAG ="oruxmaps--"+ MapRepository.class.getSimpleName() + "-->";
	
	/**
	 * Creates the single instance on the first call.
	 */
	public static MapRepository getInstance(){
		if (instance==null) instance=new MapRepository();
		return instance;
	}
	
	public  TreeNode<MapConfig> getTree(){
		return tileTree;
	}
	
	public  ArrayList<MapConfig> getMaps(){
		return maps;
	}
	
	/**
	 * PRIMARY strength makes the collator ignore case and accent differences, and canonical
	 * decomposition lets composed and decomposed accented letters match; findMapByName relies on
	 * this.
	 */
	private MapRepository(){
		collator=Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

  
	
    /**
     * Reads the stored maps into a new list. A database error is logged, and whatever was read
     * before it (possibly nothing) is still sorted, turned into a tree and published.
     */
    public synchronized   ArrayList<MapConfig> loadMaps(){
    	MapDatabase mapDatabase=MapDatabase.getInstance();
    	loaded=false;
    	
   	 
    	ArrayList<MapConfig> tempMaps=new  ArrayList<MapConfig>();
    	try {
    			mapDatabase.open();
    			mapDatabase.loadMaps(tempMaps);
    	}
    	 catch (Exception e) { 
    		 Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
    	 }      
    	 finally{
    		 // Closed in finally so the database is released even when reading fails.
    		 mapDatabase.close();  
    	 }
    	
    	 // Sorting comes before the tree is built because attachMaps appends leaves in list order,
    	 // so each folder's maps end up ordered by mapId.
    	 sortMaps(tempMaps);    
    	  buildTree(mapDatabase, tempMaps);	  
     
	     maps=tempMaps;
	     loaded=true;
    	 return tempMaps;
	}
	
	
	/**
	 * failedPaths gets the absolute path of each entry that failed to open for any reason other
	 * than a datum error; datumErrors holds each distinct datum name, once, taken from messages
	 * that start with "datum".
	 */
	public static  class ScanResult{
		public ArrayList<String> failedPaths=new  ArrayList<String>();
		public ArrayList<String> datumErrors=new  ArrayList<String>();
	}
	
	
	/**
	 * The inactive set is read first so collectMaps skips those folders. An Error from the
	 * recursive walk is logged and the maps gathered before it are kept. Any Exception in the
	 * database steps is logged, and the collected list is still sorted and published.
	 */
	public  synchronized ScanResult scanMaps() throws Exception{
		
		ScanResult scanResult= new ScanResult();
		
		Aplicacion app=Aplicacion.instance;	
		loaded=false;
		ArrayList<MapConfig> tempMaps=new  ArrayList<MapConfig>();
		MapDatabase mapDatabase=MapDatabase.getInstance();
		HashSet<String> maximizedSet=new HashSet<String>(0);
		
		try {
			mapDatabase.open();
			maximizedSet=mapDatabase.getInactiveMaps();
		
			final File rootPath = new File(app.settings.mapsPath);
			if (rootPath.exists() && rootPath.isDirectory()){
				try {		
					collectMaps(tempMaps, rootPath,maximizedSet, true,scanResult); 
				} catch (Error e) { Log.e(LOG_TAG,"error fatal");}
			}
			
			// Every row is removed before the new ones are inserted, so maps whose files are gone
			// do not survive a rescan.
			mapDatabase.deleteAllMaps();
			
			for (MapConfig mapConfig : tempMaps){
				// fileSize takes whatever insertMap returns for that row.
				mapConfig.fileSize=mapDatabase.insertMap(mapConfig);
			}
			 
		} catch (Exception e) { 
				Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
		}
		finally{
			mapDatabase.close();  
		}
    	
    	sortMaps(tempMaps);    
    	
    	buildTree(mapDatabase,tempMaps);
    	
    	maps=tempMaps;
    	loaded=true;
    	return scanResult;
	}
	
	
/*****************************************************************
 * buildTree
 *****************************************************************/ 
	
	private  void buildTree(MapDatabase mapDatabase,ArrayList<MapConfig> tempMaps){
		// The root node is named "raiz" and keyed by the maps path. The database is opened again
		// only to read the inactive set, which scanDirectory uses to flag folders.
		String rootPath = Aplicacion.instance.settings.mapsPath;
		TreeNode<MapConfig> tree = new TreeNode<MapConfig>(null, new ArrayList<TreeNode<MapConfig>>(), "raiz", null , rootPath);
    	HashSet<String> maximizedSet=new HashSet<String>(0);
    	
    	try {
			mapDatabase.open();
			maximizedSet=mapDatabase.getInactiveMaps();
		} catch (Exception e2) {
			Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
		}
		finally{
			mapDatabase.close(); 
		}
    	
    	// Folder nodes are built first. If the recursion throws an Error on a very deep tree, the
    	// partial tree is kept.
    	try{scanDirectory(tree, new File(rootPath), 0, maximizedSet);} 
    	catch (Error e2){Log.e(LOG_TAG,"arbol demasiodo profundo");}
   	   	
    	// Each map is then hung under its folder node, and any folder node that is still missing
    	// is created.
    	attachMaps( tree,tree,tempMaps);
    	
    	
    	
    	// The field is replaced only after the new tree is complete.
    	tileTree=tree;
	
	}
	
	
	
	/**
	 * Flags nodeToScan as expanded and, on the outer call (deep true), stores its key as inactive
	 * in the database. It then recurses into every child with deep false, so only the top branch
	 * is recorded. Leaf children, those holding a MapConfig, are removed from both the tree and
	 * the given maps list. Folder nodes stay but lose their maps.
	 */
	public  synchronized void refreshNode(TreeNode<MapConfig> nodeToScan, ArrayList<MapConfig> maps, boolean deep) {
			
		if (nodeToScan !=null){
			loaded=false;
		
			// pasa a maximizado
			nodeToScan.setExpanded(true);						
			
			if (deep){
				MapDatabase mapDatabase=MapDatabase.getInstance();
				try{
					 mapDatabase.open();
					 mapDatabase.deactivate(nodeToScan.getKey());					 
				} catch (Exception e) { 
					Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
				}finally{mapDatabase.close();	 }
			}
			// Removal waits until the loop ends so the children list is not changed while it is
			// being iterated.
			ArrayList<TreeNode<MapConfig>> toDelete=new ArrayList<TreeNode<MapConfig>>();
			// borra mapas contenidos en nodeToScan y repite recursivamente
			for (TreeNode<MapConfig> child : nodeToScan.getChildren()){
				refreshNode(child, maps, false);
				if (child.getValue()!=null){
					maps.remove(child.getValue());
					toDelete.add(child);
				}
			}
			
			nodeToScan.getChildren().removeAll(toDelete);				 
			
			loaded=true;
		}
	}
	
	// Reactivates nodeToScan, rescans its directory and attaches the maps found to tree
	public  synchronized void refreshChild(TreeNode<MapConfig> tree,TreeNode<MapConfig> nodeToScan, ArrayList<MapConfig> tempMaps){
		// Undoes refreshNode for this node: the expanded flag is cleared and the key is removed
		// from the inactive set before the folder is read again.
		if (nodeToScan!=null){
			loaded=false;
			
			MapDatabase mapDatabase=MapDatabase.getInstance();
			
								
			
			//poner a expanded false y activar hijo
			nodeToScan.setExpanded(false);
			
			try{
				 mapDatabase.open();
				 mapDatabase.activate(nodeToScan.getKey());				 
				
			} catch (Exception e) { 
				Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
			}finally{mapDatabase.close();	 }
			
	
	    	
	    	// The scan is not recursive and excludes nothing, so only map entries directly inside
	    	// this folder are opened, inserted into the database and appended to tempMaps.
	    	File scanFile = new File(nodeToScan.getKey());
	    	if (scanFile.exists() && scanFile.isDirectory()) {
	    		ArrayList<MapConfig> scannedMaps=new  ArrayList<MapConfig>();
	    		collectMaps(scannedMaps, scanFile, new HashSet<String>(0) ,false,new ScanResult());
	    		tempMaps.addAll(scannedMaps);
	    		
	    		try{
					 mapDatabase.open();
					 for (MapConfig mapConfig : scannedMaps){
							mapConfig.fileSize=mapDatabase.insertMap(mapConfig);
						}
					 
				} catch (Exception e) { 
					Log.e(LOG_TAG,"error leyendo mapas db.sqlite");
				}finally{mapDatabase.close();	 }
	    		
	    	}
	    	 // The whole list is re-sorted so its order matches what loadMaps produces.
	    	 sortMaps(tempMaps);
	    	
	    	// tree is passed as the path-walk root, while nodeToScan limits attaching to maps
	    	// whose path lies under that node's key.
	    	attachMaps(tree, nodeToScan,tempMaps);
			loaded=true;
		}
	}
	
	/**
	 * Only folder nodes (null value) are descended. Subdirectories are sorted by File's natural
	 * path order so siblings appear in name order. A directory that classifyFile reports as a map
	 * folder is skipped here and added later as a leaf. Weight records depth, with top-level
	 * folders at 0. A folder is flagged expanded if its path is in the set or its parent is
	 * expanded. A null listing (unreadable folder) adds no children.
	 */
	private  void scanDirectory(TreeNode<MapConfig> nodeToScan,File currentDir,  int deep, HashSet<String> maximizedSet) {
		if (nodeToScan.getValue() == null) {
			final File[] directoryList = currentDir.listFiles(FileHelper.directoryFilter);
			
			if (directoryList != null) {
				Arrays.sort(directoryList);
				TreeNode<MapConfig> newParent = null;
				for (File dir : directoryList) {
					MapFormat mapFormat = classifyFile(dir);
					if (MapFormat.NO_MAP == mapFormat){
						String dirPath = dir.getAbsolutePath();
						newParent = new TreeNode<MapConfig>(nodeToScan, new ArrayList<TreeNode<MapConfig>>(), dir.getName(), null, dirPath);
						newParent.setParent(nodeToScan);
						newParent.setWeight(deep);						
						nodeToScan.getChildren().add(newParent);
						
						if (maximizedSet.contains(dirPath) || nodeToScan.isExpanded()) newParent.setExpanded(true);
						scanDirectory(newParent, dir, deep + 1, maximizedSet);
					}
				}
			}
		}
		
	}
	
	/**
	 * A folder whose absolute path is in the exclusion set is skipped with everything below it.
	 * Non-map entries are recursed into only when recurse is set. Map folders are opened through
	 * the first file that matches otrk2Filter. A map is kept only if it has at least one level.
	 */
	private void collectMaps(ArrayList<MapConfig> maps, File path, HashSet<String> maximizedSet, boolean recurse, ScanResult scanResult) {
		if (path != null && path.isDirectory() && !maximizedSet.contains(path.getAbsolutePath())) {
			File[] list = path.listFiles();
			// A null listing, as for an unreadable directory, is treated as empty.
			int tam = list != null ? list.length : 0;
			for (int pos = 0; pos < tam ; pos ++) {
				MapFormat mapFormat = classifyFile(list[pos]);
				MapConfig mapConfig = null;
				if (MapFormat.NO_MAP == mapFormat) {
					if (recurse && list[pos].isDirectory()) collectMaps(maps, list[pos], maximizedSet, recurse, scanResult);
					continue;
				}
				try {
					if (MapFormat.OTRK == mapFormat){
						File[] oruxMap = list[pos].listFiles(FileHelper.otrk2Filter);
						mapConfig = MapLoader.open(oruxMap[0], MapLoader.MapFormat.OTRK);
					}
					else  mapConfig = MapLoader.open(list[pos], mapFormat);
				} catch (Throwable e) {
					// For a message such as "datum:X", the text after the first colon ("X") is
					// recorded once. Every other failure records the entry's path, and the stack
					// trace is logged either way.
					if (e.getMessage()!=null && e.getMessage().startsWith("datum")){
						String datum=e.getMessage().split(":")[1];
						if (!scanResult.datumErrors.contains(datum)) scanResult.datumErrors.add(datum);
					}
					else scanResult.failedPaths.add(list[pos].getAbsolutePath());
					
					
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
					Log.e(LOG_TAG,"error leyendo mapa:"+list[pos]+"\n"+writer.toString());
					try {
						writer.close();
					} catch (IOException e1) {}
										
				}
				if (mapConfig != null && mapConfig.levels != null && mapConfig.levels.length > 0){
					 maps.add(mapConfig);
				}
			}
		}
	}
	
	

	/**
	 * A directory counts as a map folder if it holds at least one file accepted by otrk2Filter. A
	 * plain file is classified by its extension, ignoring case, so "Alps.MBTILES" is MBTILES.
	 * Anything else is NO_MAP.
	 */
	private MapFormat classifyFile(File file) {
		MapFormat fileFormat = MapFormat.NO_MAP;
		if (file.isDirectory()) {
			File[] oruxMap = file.listFiles(FileHelper.otrk2Filter);
			if (oruxMap != null && oruxMap.length > 0){
				fileFormat = MapFormat.OTRK;
			}
		} else {
			
			String lowerCaseName = file.getName().toLowerCase();
			if (lowerCaseName.endsWith(".map")) fileFormat = MapFormat.MAP;
			else if (lowerCaseName.endsWith(".mbtiles")) fileFormat = MapFormat.MBTILES;
		}
		return fileFormat;
	}
	
	private void attachMaps(TreeNode<MapConfig> nodeParam,TreeNode<MapConfig> nodeToScan,  ArrayList<MapConfig> tempMaps){
		String rootPath=Aplicacion.instance.settings.mapsPath;
		for (MapConfig map: tempMaps){
			String nodeKey=nodeToScan.getKey();
			// The separator check keeps key "/maps/a" from matching "/maps/ab/x.map", while still
			// accepting keys that already end with a separator.
			if  (map.mapUrl.startsWith(nodeKey) && (nodeKey.endsWith(File.separator) || map.mapUrl.startsWith(nodeKey+File.separator))){
				TreeNode<MapConfig> newTreeNode=new TreeNode<MapConfig>(null, new ArrayList<TreeNode<MapConfig>>(0),map.mapId,map,map.mapUrl);
				// The maps root is removed and the rest is split on the separator. Every segment
				// but the last names a folder. For example, "europe/alps.map" places the leaf
				// under the "europe" node.
				String[] pathNodes=new String( map.mapUrl).replace(rootPath, "").split(File.separator);
				
				TreeNode<MapConfig> father =nodeParam;
				for (int i=0; i<pathNodes.length-1;i++){
					boolean found=false;
					for (TreeNode<MapConfig> soibling :father.getChildren()){
						if (soibling.getName().equals(pathNodes[i])){
							father=soibling;
							found=true;
							break;
						}
					}
					if (!found){
						TreeNode<MapConfig> node=new TreeNode<MapConfig>(father, new ArrayList<TreeNode<MapConfig>>(),pathNodes[i],null,father.getKey()+File.separator+pathNodes[i]);
						father.getChildren().add(node);
						father=node;
					}
				}

				// The leaf sits one level deeper than its folder and takes the folder's expanded
				// flag.
				newTreeNode.setParent(father);
				newTreeNode.setWeight(father.getWeight()+1);
				newTreeNode.setExpanded(father.isExpanded());
				father.getChildren().add(newTreeNode);
			}
		}
	}

	
	/**
	 * Only the first level of each map is tested, using the bounds mode and margin from settings.
	 * Note that containsPoint takes latitude first, the reverse of this method's order.
	 */
	public  ArrayList<MapConfig> findMapsAt(double longitude, double latitude){
		ArrayList<MapConfig> mapsTo=new ArrayList<MapConfig>();		
		if  (loaded){

			for (MapConfig mapConfig : maps){
				if  (mapConfig.levels[0].containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)) mapsTo.add(mapConfig);
			}
		}
		
		return mapsTo;
	}
	
	
	/**
	 * Removes at most one occurrence of excludeMap from the matches.
	 */
	public  ArrayList<MapConfig> findMapsAtExcluding(double longitude, double latitude,MapConfig excludeMap){
		ArrayList<MapConfig> mapsList=findMapsAt(longitude, latitude);
		if (mapsList.contains(excludeMap))mapsList.remove(excludeMap);
		return mapsList;		
	}
	
	
	/**
	 * Returns every map that has a level containing the point with zoom closest to zoomOriginal.
	 * Example with zoomOriginal 14: map A's levels 12 and 15 give distances 2, then 1, leaving
	 * [A]; map B's level 13 ties at 1, giving [A, B].
	 */
	public ArrayList<MapConfig> findNearestZoomMaps(double longitude, double latitude,MapConfig excludeMap,int zoomOriginal){
		ArrayList<MapConfig> mapsList=findMapsAtExcluding( longitude,  latitude,excludeMap);
		ArrayList<MapConfig> mapsTo=new ArrayList<MapConfig>();
		int minDist=Integer.MAX_VALUE;
		for (MapConfig mapt : mapsList){
			for (MapTile ml:mapt.levels){
				
				int dist= Math.abs(zoomOriginal-ml.zoom);
				if (dist<=minDist && ml.containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
					if (dist==minDist)	{ if (!mapsTo.contains(mapt)) mapsTo.add(mapt); }
					else{
						mapsTo.clear();
						mapsTo.add(mapt);
						minDist=dist;
					}
				}				
			}
		}	
		return mapsTo;
	}
	
	
	/**
	 * Tests each map's last level and keeps the map whose containing last level has the smallest
	 * getScale. On equal scales the first map wins; the result is null if nothing matches or no
	 * list is loaded.
	 */
	public  MapConfig findTopMapAt(double longitude, double latitude) {
		  
		double min=Double.MAX_VALUE;
		MapConfig mapTo=null;
		
		
		if  (loaded){
			int index=0;
			for (MapConfig mapConfig: maps)  {
				index=mapConfig.levels.length-1;
				if  (mapConfig.levels[index].containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
					if (mapConfig.levels[index].getScale()<min){
						mapTo=mapConfig;
						min=mapTo.levels[index].getScale();
					}
				}
			} 	
		}
		
		return mapTo;
	}
	
	
	/**
	 * excludeMap must be non-null with at least one level, because its last level is read even
	 * when nothing is loaded. Only rotated maps whose last zoom exceeds that zoom and whose first
	 * level holds the point are considered. Among their qualifying levels the lowest zoom wins,
	 * and ties are collected. Example with a reference of 15: map A's levels 16 and 18 give [A] at
	 * 16; map B's 16 gives [A, B].
	 */
	public ArrayList<MapConfig> findHigherZoomMaps(double longitude, double latitude,MapConfig excludeMap){
		ArrayList<MapConfig> mapsTo=new ArrayList<MapConfig>();
		int index=excludeMap.levels.length-1;
		if  (loaded){
			int maxZoom=Integer.MAX_VALUE;
			int levelZoom;
			int index2;
			for (MapConfig mapConfig : maps){
				index2=mapConfig.levels.length-1;
				if (mapConfig.rotated && mapConfig.levels[index2].zoom>excludeMap.levels[index].zoom && mapConfig!=excludeMap){
					if (mapConfig.levels[0].containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
						for (MapTile level :mapConfig.levels){
							levelZoom=level.zoom;
							if (levelZoom> excludeMap.levels[index].zoom && levelZoom<=maxZoom && level.containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
								if (levelZoom==maxZoom) mapsTo.add(mapConfig);
								else{
									mapsTo.clear();
									mapsTo.add(mapConfig);
								    maxZoom=levelZoom;
								}
							}
						}
					}
				}
			} 
		}
		
		return mapsTo;
	}
	
	
	/**
	 * Mirrors findHigherZoomMaps using first levels. Only rotated maps whose first zoom is below
	 * excludeMap's first zoom are considered, and the highest zoom below it that holds the point
	 * wins. Example with a reference of 12: map A's levels 8 and 10 give [A] at 10; map B's 10
	 * gives [A, B]. The start value 0 lets zoom-0 levels tie.
	 */
	public ArrayList<MapConfig> findLowerZoomMaps(double longitude, double latitude,MapConfig excludeMap){
		ArrayList<MapConfig> mapsTo=new ArrayList<MapConfig>();
		if  (loaded){
			int maxZoom=0;
			int levelZoom;
			
			for (MapConfig mapConfig : maps){
				
				if (mapConfig.rotated && mapConfig.levels[0].zoom<excludeMap.levels[0].zoom && mapConfig!=excludeMap){
					if (mapConfig.levels[0].containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
						for (MapTile level :mapConfig.levels){
							levelZoom=level.zoom;
							if (levelZoom< excludeMap.levels[0].zoom && levelZoom>=maxZoom && level.containsPoint(latitude, longitude,Aplicacion.instance.settings.boundsCheckMode,Aplicacion.instance.settings.boundsCheckMargin)){
								if (levelZoom==maxZoom) mapsTo.add(mapConfig);
								else{
									mapsTo.clear();
									mapsTo.add(mapConfig);
								    maxZoom=levelZoom;
								}
								
							}
						}
					}
				}
			} 
		}
		
		return mapsTo;
	}
	
			
	/**
	 * Compares the argument against both path and id with the collator, so case and accents are
	 * ignored. The first match in sorted order is returned.
	 */
	public MapConfig findMapByName(String mapIdorPath){
		if  (loaded){
			for (MapConfig mapc : maps){
				if (collator.compare(mapc.mapUrl, mapIdorPath)==0 || collator.compare(mapc.mapId, mapIdorPath)==0) return mapc;
			}
		}
		
		return null;
	}
	
	
	private  void sortMaps(ArrayList<MapConfig> tempMaps){
		if (tempMaps!=null)
			Collections.sort(tempMaps, new Comparator<MapConfig>(){
				public int compare(MapConfig o1, MapConfig o2) {
					int retorno=0;
					// Orders by mapId in lower case; a null map or null id compares as equal to
					// anything.
					if (o1!=null && o2!=null &&o1.mapId!=null && o2.mapId!=null   ) retorno= o1.mapId.toLowerCase().compareTo(o2.mapId.toLowerCase()); 
					return retorno;				
				}				
			});
	}

}
