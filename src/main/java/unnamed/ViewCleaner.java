package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

/**
 * Releases a finished screen's views: drawable callbacks, listeners and adapters, so that the
 * views, their bitmaps and the activity can be collected.
 */
public class ViewCleaner {

    public static void clean(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (image.getDrawable() != null) image.getDrawable().setCallback(null);
            image.setImageDrawable(null);
        }
        if (view instanceof AdapterView) {
            try {
                ((AdapterView<?>) view).setAdapter(null);
            } catch (RuntimeException e) {
                // some adapter views do not take a null adapter
            }
            // a Spinner throws on any setOnItemClickListener, null included
            if (!(view instanceof Spinner)) ((AdapterView<?>) view).setOnItemClickListener(null);
        } else {
            view.setOnClickListener(null);
        }
        view.setOnTouchListener(null);
        view.setOnLongClickListener(null);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clean(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
