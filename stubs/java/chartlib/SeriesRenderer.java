// Stand-in for the charting library's per-series renderer (AChartEngine's XYSeriesRenderer; not served on
// Maven Central): colour, line width and point marks of one series.
package chartlib;

import java.io.Serializable;

import android.graphics.Color;

public class SeriesRenderer implements Serializable {
    private static final long serialVersionUID = 1L;
    int color = Color.BLUE;
    float lineWidth = 1;
    boolean fillPoints;
    PointStyle pointStyle;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }
}
