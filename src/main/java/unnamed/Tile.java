/*
 * Mutable record of one map tile, addressed by x, y and zoom, holding a bitmap, raw bytes and a
 * TileState that both constructors set to CREATED.
 */
package unnamed;

import android.graphics.Bitmap;

public class Tile {
    public int x;
    public int y;
    public int zoom;
    public int srcX;
    public int srcY;
    public Bitmap bitmap;
    public byte[] data;
    public TileState state;

    public Tile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        state = TileState.CREATED;
    }

    /**
     * srcX and srcY are stored as given; the three-argument constructor leaves them at zero.
     */
    public Tile(int x, int y, int zoom, int srcX, int srcY) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.srcX = srcX;
        this.srcY = srcY;
        state = TileState.CREATED;
    }

    public enum TileState {
        CREATED,
        REQUESTED,
        DOWNLOADING,
        DOWNLOADED,
        ERROR
    }
}
