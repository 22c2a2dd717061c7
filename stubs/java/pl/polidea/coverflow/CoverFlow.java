// Stand-in for Polidea's android-coverflow view pl.polidea.coverflow.CoverFlow (not served on Maven Central).
// The app uses it only through the Gallery/AdapterView API (adapter, selection, click and selection
// listeners), so this is a plain Gallery without the 3-D tilt of the covers.
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    public CoverFlow(Context context) {
        super(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
