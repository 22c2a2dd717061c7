/*
 * Chooses a protocol handler from the map config's version string. "3.1" and anything starting
 * with "3.2" share ProtocolV31, and "3.0" and "3.0c" share ProtocolV30, differing only in its
 * boolean flag. An unrecognised string returns null, so callers must check.
 */
package unnamed;

public class ProtocolFactory {
	public static Protocol create(MapConfig mapConfig) {
		ProtocolHandler manager = null;
		
		if (mapConfig.mapFileName.equals("3.1")) {
			manager = new ProtocolV31(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("3.0")) {
			manager = new ProtocolV30(mapConfig, false);
		
		} else if (mapConfig.mapFileName.equals("3.0c")) {
			manager = new ProtocolV30(mapConfig, true);
		
		} else if (mapConfig.mapFileName.startsWith("3.2")) {
			manager = new ProtocolV31(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("3.9b")) {
			manager = new ProtocolV39b(mapConfig);
		
		} else if (mapConfig.mapFileName.equals("5.0")) {
			manager = new ProtocolV50(mapConfig);

		} else if (mapConfig.mapFileName.equals("6.0")) {
			manager = new ProtocolV60(mapConfig);
		}
		
		return manager;
	}
}
