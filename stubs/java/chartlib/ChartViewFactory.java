// Stand-in for the charting library's factory (AChartEngine's ChartFactory getLineChartView /
// getLineChartIntent; not served on Maven Central): a line chart as a view, or as an intent for a screen
// of its own (ChartActivity, which the manifest must declare).
package chartlib;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class ChartViewFactory {
    static final String DATASET = "chartlib.dataset", RENDERER = "chartlib.renderer";

    private ChartViewFactory() {
    }

    public static View createView(Context context, ChartDataset dataset, ChartRenderer renderer) {
        return new ChartView(context, dataset, renderer);
    }

    public static Intent createIntent(Context context, ChartDataset dataset, ChartRenderer renderer) {
        return new Intent(context, ChartActivity.class).putExtra(DATASET, dataset).putExtra(RENDERER, renderer);
    }
}
