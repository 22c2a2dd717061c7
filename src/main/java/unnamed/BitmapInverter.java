/*
 * Builds a greyscale negative of a bitmap. It copies all pixels into an int array and inverts each
 * RGB channel, then takes the largest inverted channel as the grey level. Each pixel is written
 * back fully opaque, so source alpha is dropped. The new bitmap uses the source's config, or
 * RGB_565 when the source reports none.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapInverter {

    /**
     * Holds i / 3 for each index 0..765. An index equal to the sum of three 0–255 channels
     * therefore maps to their integer mean; for example, 300 gives 100.
     */
    private static int[] indexToLevel = new int[3 * 256 - 2];

    static {
        for (int i = 0; i < indexToLevel.length; i++) {
            indexToLevel[i] = i / 3;
        }
    }

    public static Bitmap invert(Bitmap original) {
        Bitmap inverted;

        int[] RGBA = new int[3];

        int height = original.getHeight();
        int width = original.getWidth();

        // Get pixel array from original
        int[] pixels = new int[height * width];
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        // Invert each pixel and turn it grey using its brightest channel
        for (int i = 0; i < pixels.length; ++i) {
            int col = pixels[i];
            // Each channel is masked, shifted down to 0–255 and subtracted from 255; a red byte of
            // 0x40 (64) becomes 191.
            RGBA[0] = 255 - ((col & 0x00FF0000) >> 16);
            RGBA[1] = 255 - ((col & 0x0000FF00) >> 8);
            RGBA[2] = 255 - (col & 0x000000FF);
            // The brightest inverted channel is the darkest original one. Pure red (255,0,0)
            // inverts to (0,255,255) and becomes white, 255.
            int value = maxChannel(RGBA);
            // Alpha is forced to 255 whatever the source pixel held.
            pixels[i] = packArgb(255, value, value, value);
        }
        Bitmap.Config config = original.getConfig();
        if (config == null) {
            config = Bitmap.Config.RGB_565;
        }
        inverted = Bitmap.createBitmap(pixels, 0, width, width, height, config);
        return inverted;
    }

    /**
     * Each shift moves the components already added up one byte, giving 0xAARRGGBB. Inputs must
     * stay within 0–255 or they spill into the next byte. For example, (255,10,20,30) gives
     * 0xFF0A141E, a negative int, which is normal for opaque ARGB.
     */
    private static int packArgb(int alpha, int red, int green, int blue) {
        int composite;
        composite = 0;
        composite += alpha;
        composite = composite << 8;
        composite += red;
        composite = composite << 8;
        composite += green;
        composite = composite << 8;
        composite += blue;
        return composite;
    }

    /**
     * The first element seeds the maximum, so the array must not be empty; with three elements the
     * result is the largest of them.
     */
    private static int maxChannel(int[] RGBA) {
        int max;
        max = RGBA[0];
        for (int i = 0; i < RGBA.length; i++) {
            if (RGBA[i] > max) {
                max = RGBA[i];
            }
        }
        return max;
    }
}
