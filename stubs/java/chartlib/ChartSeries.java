// Stand-in for the charting library the track charts call (AChartEngine's XYSeries under the name
// ChartSeries; the library is not served on Maven Central): a titled list of (x, y) points drawn against
// one Y scale of the chart.
package chartlib;

import java.io.Serializable;
import java.util.ArrayList;

public class ChartSeries implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String title;
    private final int scale;
    private final ArrayList<double[]> points = new ArrayList<double[]>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public ChartSeries(String title, int scale) {
        this.title = title;
        this.scale = scale;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[] {x, y});
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scale;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getXValue(int index) {
        return points.get(index)[0];
    }

    public synchronized double getYValue(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
