// Stand-in for the charting library's dataset (AChartEngine's XYMultipleSeriesDataset; not served on Maven
// Central): the series of one chart, in the order of their renderers.
package chartlib;

import java.io.Serializable;
import java.util.ArrayList;

public class ChartDataset implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList<ChartSeries> series = new ArrayList<ChartSeries>();

    public void addSeries(ChartSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public ChartSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
