// Stand-in for Applidium's com.applidium.headerlistview.SectionAdapter (not served on Maven Central), under
// the method names the app calls: sections of rows, each section with an optional header row. Flat list
// positions are mapped to (section, row); a header's position maps to row -1.
package com.applidium.headerlistview;

import java.util.WeakHashMap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /** Header views made by getHeaderView, so a header view is never handed to getItemView to reuse, nor the reverse. */
    private final WeakHashMap<View, Boolean> headerViews = new WeakHashMap<View, Boolean>();

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract Object getItem(int section, int position);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public boolean hasHeader(int section) {
        return false;
    }

    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
    }

    /** {section, row} of a flat position; row is -1 for a section header. */
    private int[] locate(int position) {
        for (int s = 0, n = getSectionCount(); s < n; s++) {
            if (hasHeader(s)) {
                if (position == 0) return new int[] {s, -1};
                position--;
            }
            int rows = Math.max(0, getItemCount(s));
            if (position < rows) return new int[] {s, position};
            position -= rows;
        }
        return new int[] {-1, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int s = 0, n = getSectionCount(); s < n; s++) count += (hasHeader(s) ? 1 : 0) + Math.max(0, getItemCount(s));
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[0] < 0 || at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        boolean header = at[1] < 0;
        if (convertView != null && headerViews.containsKey(convertView) != header) convertView = null;
        View v = header ? getHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
        if (header && v != null) headerViews.put(v, Boolean.TRUE);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        if (at[0] >= 0 && at[1] >= 0) onItemClick(parent, view, at[0], at[1], id);
    }
}
