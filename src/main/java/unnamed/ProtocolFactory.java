package unnamed;

public class ProtocolFactory {
	/**
	 * Returns null for any name not listed, and mapFileName must not be null. "3.1" is matched
	 * exactly before the "3.2" prefix test.
	 */
	public static TileManager create(MapConfig mapConfig) {
		AbstractTileManager manager = null;
		
		if (mapConfig.mapFileName.equals("3.1")) {
			manager = new UrlTileManager(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("3.0")) {
			manager = new SqlTileManager(mapConfig, false);
		
		} else if (mapConfig.mapFileName.startsWith("3.2")) {
			manager = new UrlTileManager(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("3.9b")) {
			manager = new RendererTileManager(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("5.0")) {
			manager = new OfflineTileManager(mapConfig);
		}
		
		return manager;
	}
}
