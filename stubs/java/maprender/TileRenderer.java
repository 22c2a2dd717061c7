// Stand-in for mapsforge 0.3's MapGenerator (mapsforge-map 0.3 is not served on Maven Central), the tile
// renderer. Renderers are engines, so the stand-ins here are plain: executeJob paints a plain tile in the
// map background colour (with the tile's frame and coordinates when the job's options ask for them) and
// reports success.
package maprender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class TileRenderer {
    /** mapsforge's default map background. */
    public static final int BACKGROUND = Color.rgb(248, 244, 240);

    public boolean executeJob(RenderJob job, Bitmap bitmap) {
        if (job == null || bitmap == null) return false;
        bitmap.eraseColor(BACKGROUND);
        RenderOptions options = job.options;
        if (options != null && (options.drawTileFrames || options.drawTileCoordinates)) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            if (options.drawTileFrames) canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(16);
            if (options.drawTileCoordinates) canvas.drawText(String.valueOf(job.tile), 8, 24, paint);
        }
        return true;
    }

    public void destroy() {
    }
}
