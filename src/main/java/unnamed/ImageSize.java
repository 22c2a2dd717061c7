package unnamed;

/**
 * Pixel rectangle of a calibrated map image: origin (x, y) and size (width, height).
 */
public class ImageSize {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ImageSize(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
