/*
 * Applies an RGB mask through one implementation chosen once, when the class loads, from the
 * device SDK level. Level 17 and up delegate to IntBits.apply. Older levels ignore the mask and
 * clear bit 0x800000, for example 0xFFFFFF becomes 0x7FFFFF.
 */
package unnamed;

import android.os.Build;

public class BitMask {
    interface Mask {
        int apply(int rgb, int mask);
    }
    static class NewMask implements Mask {

        @Override
        public int apply(int rgb, int mask) {
            return IntBits.apply(rgb, mask);
        }

    }
    static class LegacyMask implements Mask {

        // clears bit 0x800000, the second argument is ignored
        @Override
        public int apply(int rgb, int mask) {
            return ~0x800000 & rgb;
        }

    }
    /**
     * Set only by the static block below and shared by every applyMask call.
     */
    static Mask impl;
    static {
        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= 17) {
            impl = new NewMask();
        } else {
            impl = new LegacyMask();
        }
    }
    public static int applyMask(int rgb, int mask) {
        return impl.apply(rgb, mask);
    }
}
