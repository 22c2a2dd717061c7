// Stand-in for mapsforge 0.3's MapnikTileDownload (mapsforge-map 0.3 is not served on Maven Central), the
// default renderer, which fetched tiles from a tile server: here a plain stand-in that renders plain tiles
// (see TileRenderer).
package maprender;

public class DefaultRenderer extends TileRenderer {
}
