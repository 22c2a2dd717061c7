// Stand-in for the charting library's chart screen (AChartEngine's GraphicalActivity; not served on Maven
// Central): shows the line chart that ChartViewFactory.createIntent packed into its intent.
package chartlib;

import android.app.Activity;
import android.os.Bundle;

public class ChartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ChartView(this, (ChartDataset) getIntent().getSerializableExtra(ChartViewFactory.DATASET),
                (ChartRenderer) getIntent().getSerializableExtra(ChartViewFactory.RENDERER)));
    }
}
