package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Covers of a cover flow: one image per photo (IMAGEN) attachment of the given waypoints, in
 * waypoint order. Each cover is width x height px; a bitmap is loaded once, when first shown.
 */
public class CoverAdapter extends BaseAdapter {

    private final ArrayList<MediaAttachment> photos = new ArrayList<MediaAttachment>();
    private final float width;
    private final float height;
    private final TrackDatabase.DbLocation source;
    private Bitmap[] cache;

    public CoverAdapter(ArrayList<Waypoint> wpts, float width, float height, TrackDatabase.DbLocation source) {
        this.width = width;
        this.height = height;
        this.source = source;
        if (wpts != null) {
            for (Waypoint w : wpts) {
                addPhotos(w);
            }
        }
        cache = new Bitmap[photos.size()];
    }

    public CoverAdapter(Waypoint wpt, float width, float height, TrackDatabase.DbLocation source) {
        this.width = width;
        this.height = height;
        this.source = source;
        addPhotos(wpt);
        cache = new Bitmap[photos.size()];
    }

    private void addPhotos(Waypoint w) {
        if (w == null || w.attachments == null) return;
        for (MediaAttachment m : w.attachments) {
            if (m.type == MediaAttachment.MediaType.IMAGEN) photos.add(m);
        }
    }

    /** The photo attachment shown at this position, or null outside the list. */
    public MediaAttachment getExtension(int position) {
        if (position < 0 || position >= photos.size()) return null;
        return photos.get(position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getExtension(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        iv.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (cache[position] == null) {
            cache[position] = photos.get(position).loadBitmaps(width, height, source, true, false)[0];
        }
        iv.setImageBitmap(cache[position]);
        return iv;
    }
}
