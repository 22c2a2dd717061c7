// Stand-in for mapsforge 0.3's DatabaseRenderer (mapsforge-map 0.3 is not served on Maven Central): renders
// tiles of an offline .map file, read through the served mapsforge map reader. A plain stand-in: it renders
// plain tiles (see TileRenderer), and only once a map file is set.
package maprender;

import org.mapsforge.map.reader.MapDatabase;

import android.graphics.Bitmap;

public class CanvasRenderer extends TileRenderer {
    private MapDatabase mapDatabase;

    public void setMapFileReader(MapDatabase mapDatabase) {
        this.mapDatabase = mapDatabase;
    }

    @Override
    public boolean executeJob(RenderJob job, Bitmap bitmap) {
        return mapDatabase != null && mapDatabase.hasOpenFile() && super.executeJob(job, bitmap);
    }

    @Override
    public void destroy() {
        mapDatabase = null;
    }
}
