// Stand-in for mapsforge 0.3's OpenCycleMapTileDownload (mapsforge-map 0.3 is not served on Maven Central),
// a renderer that fetched tiles from a tile server: here a plain stand-in that renders plain tiles (see
// TileRenderer).
package maprender;

public class TileDownloadRenderer extends TileRenderer {
}
