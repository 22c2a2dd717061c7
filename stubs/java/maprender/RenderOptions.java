// Stand-in for mapsforge 0.3's DebugSettings (mapsforge-map 0.3 is not served on Maven Central): whether
// tiles show their coordinates and frames, and whether water is highlighted.
package maprender;

public class RenderOptions {
    public final boolean drawTileCoordinates;
    public final boolean drawTileFrames;
    public final boolean highlightWater;

    public RenderOptions(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWater) {
        this.drawTileCoordinates = drawTileCoordinates;
        this.drawTileFrames = drawTileFrames;
        this.highlightWater = highlightWater;
    }
}
