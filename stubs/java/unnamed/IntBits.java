// Stand-in for the support library's GravityCompatJellybeanMr1 (newer than the served r7), used by BitMask:
// resolves relative gravity (START/END) for a layout direction.
package unnamed;

import android.view.Gravity;

final class IntBits {
    private IntBits() {
    }

    static int apply(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
