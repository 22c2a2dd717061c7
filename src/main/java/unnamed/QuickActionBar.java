/*
 * Builds and shows a popup of ActionItems anchored to a view, either below it or at a screen
 * position. Items are kept in the order they were added. Each show rebuilds the whole view tree
 * and a new PopupWindow from the current items, mode, columns and animation style, so settings
 * changed later take effect on the next show. Items are laid out in rows inside a scroll view, and
 * tapping an item or touching outside the popup dismisses it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup bar of ActionItems shown next to an anchor view. Each entry's view has its ActionItem
 * as tag; a tap closes the bar and calls the item's listener with that view.
 */
public class QuickActionBar implements ActivePopup {

    /** Animation styles: grow from the left, right or centre of the anchor, or the system's. */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;
    /** Modes: items in a row (default) or in a column. */
    public static final int MODE_HORIZONTAL = 0;
    public static final int MODE_VERTICAL = 1;

    private final View anchor;
    private final Context context;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    /**
     * Null until the first show; replaced by each build.
     */
    private PopupWindow window;
    private int animStyle = ANIM_AUTO;
    private int mode = MODE_HORIZONTAL;
    private int columns;

    public QuickActionBar(View anchor) {
        this.anchor = anchor;
        this.context = anchor.getContext();
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    /** MODE_HORIZONTAL or MODE_VERTICAL. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Items per row (0 = all in one row). */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /** Shows the bar below the anchor. */
    public void show() {
        build();
        window.showAsDropDown(anchor);
    }

    /** Shows the bar at a screen position. */
    public void showAt(int x, int y) {
        build();
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    private void build() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (6 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xE0202020);
        root.setPadding(pad, pad, pad, pad);
        boolean vertical = mode == MODE_VERTICAL;
        // Items per row: 1 in vertical mode, else columns or every item; max(1, ...) keeps the
        // modulo below from dividing by zero when there are no items. E.g. 5 items with columns 2
        // give rows of 2, 2 and 1.
        int perRow = vertical ? 1 : (columns > 0 ? columns : Math.max(1, items.size()));
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every multiple of perRow, so row is set before its first use.
            if (i % perRow == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row);
            }
            row.addView(itemView(items.get(i), vertical, pad));
        }
        ViewGroup content;
        // A layout of several rows scrolls vertically; a single row scrolls sideways.
        if (vertical || columns > 0) {
            content = new ScrollView(context);
        } else {
            content = new HorizontalScrollView(context);
        }
        content.addView(root);
        // Focusable, so it takes key and touch input while shown.
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Transparent, so only root's dark background shows around the items.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches outside the popup close it and are consumed; all others pass through.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // Left and right share the translucent animation; centre, auto and any other value use the
        // dialog one.
        switch (animStyle) {
            case ANIM_GROW_FROM_LEFT:
            case ANIM_GROW_FROM_RIGHT:
                window.setAnimationStyle(android.R.style.Animation_Translucent);
                break;
            case ANIM_GROW_FROM_CENTER:
                window.setAnimationStyle(android.R.style.Animation_Dialog);
                break;
            default:
                window.setAnimationStyle(android.R.style.Animation_Dialog);
        }
    }

    private View itemView(final ActionItem item, boolean vertical, int pad) {
        LinearLayout v = new LinearLayout(context);
        // The item lays out across the bar's direction: icon above title in a row, icon beside
        // title in a column.
        v.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setPadding(pad, pad, pad, pad);
        // A null icon or title is left out; an item with neither is an empty padded box.
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            v.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setPadding(pad / 2, 0, pad / 2, 0);
            v.addView(title);
        }
        // The tag lets the listener read the item back from the tapped view.
        v.setTag(item);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar closes first, then the item's listener, if any, gets the tapped item
                // view.
                dismiss();
                if (item.getOnClickListener() != null) {
                    item.getOnClickListener().onClick(view);
                }
            }
        });
        return v;
    }
}
