// Stand-in for mapsforge 0.3's map tile (org.mapsforge.core.Tile; mapsforge-map 0.3 is not served on Maven
// Central): x, y and zoom of one 256-pixel tile.
package maprender;

public class TileCoordinate {
    public final long tileX;
    public final long tileY;
    public final byte zoomLevel;

    public TileCoordinate(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public String toString() {
        return zoomLevel + "/" + tileX + "/" + tileY;
    }
}
