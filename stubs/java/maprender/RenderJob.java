// Stand-in for mapsforge 0.3's MapGeneratorJob (mapsforge-map 0.3 is not served on Maven Central): one tile
// to render, who asked for it, and how.
package maprender;

public class RenderJob {
    public final TileCoordinate tile;
    public final Object owner;
    public final RenderContext context;
    public final RenderOptions options;

    public RenderJob(TileCoordinate tile, Object owner, RenderContext context, RenderOptions options) {
        this.tile = tile;
        this.owner = owner;
        this.context = context;
        this.options = options;
    }
}
