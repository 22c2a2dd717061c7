// Stand-in for the charting library's line-chart view (AChartEngine's GraphicalView with a LineChart; not
// served on Maven Central). Draws each series of the dataset with its renderer against its own Y scale
// (scales put on the left or right side), a shared X axis, a grid, the axis titles and a legend. A series
// with a point style is drawn as marks (the marker series), the others as lines.
package chartlib;

import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ChartView extends View {
    private final ChartDataset dataset;
    private final ChartRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context, ChartDataset dataset, ChartRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** [min, max] of one scale: the renderer's range where set, otherwise the data of that scale's series. */
    double[] range(boolean x, int scale) {
        ChartRenderer r = renderer;
        double min = x ? r.xMin[scale] : r.yMin[scale], max = x ? r.xMax[scale] : r.yMax[scale];
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            ChartSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() == 0 || (!x && s.getScaleNumber() != scale)) continue;
            if (Double.isNaN(r.xMin[scale]) && x) min = Double.isNaN(min) ? s.getMinX() : Math.min(min, s.getMinX());
            if (Double.isNaN(r.xMax[scale]) && x) max = Double.isNaN(max) ? s.getMaxX() : Math.max(max, s.getMaxX());
            if (Double.isNaN(r.yMin[scale]) && !x) min = Double.isNaN(min) ? s.getMinY() : Math.min(min, s.getMinY());
            if (Double.isNaN(r.yMax[scale]) && !x) max = Double.isNaN(max) ? s.getMaxY() : Math.max(max, s.getMaxY());
        }
        if (Double.isNaN(min) || Double.isNaN(max)) return new double[] {0, 1};
        if (max <= min) max = min + 1;
        return new double[] {min, max};
    }

    /** A scale gets an axis when a series with a title is drawn against it. */
    boolean hasAxis(int scale) {
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            ChartSeries s = dataset.getSeriesAt(i);
            if (s.getScaleNumber() == scale && s.getTitle() != null && s.getTitle().length() > 0) return true;
        }
        return false;
    }

    static String label(double v) {
        return Math.abs(v) >= 100 || v == Math.rint(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ChartRenderer r = renderer;
        int n = r.scales();
        int[] m = r.margins != null && r.margins.length == 4 ? r.margins : new int[] {20, 30, 10, 20};
        paint.setTextSize(r.labelsTextSize);
        float labelW = paint.measureText("00000");
        float left = m[1], right = getWidth() - m[3];
        for (int s = 0; s < n; s++) {
            if (!hasAxis(s)) continue;
            if (r.ySide[s] == Paint.Align.RIGHT) right = Math.min(right, getWidth() - m[3] - labelW);
            else left = Math.max(left, m[1] + labelW);
        }
        float top = m[0] + r.axisTitleTextSize * 1.5f + (r.chartTitle.length() > 0 ? r.axisTitleTextSize * 1.5f : 0);
        float bottom = getHeight() - m[2] - r.labelsTextSize * 1.5f - r.axisTitleTextSize * 1.5f
                - (r.showLegend ? r.legendTextSize * 1.5f : 0);
        if (right <= left || bottom <= top) return;
        double[] xr = range(true, 0);

        // grid, X labels and the axes
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int nx = Math.max(1, r.xLabels), ny = Math.max(1, r.yLabels);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= nx; i++) {
            float px = left + (right - left) * i / nx;
            if (r.showGrid) {
                paint.setColor(r.gridColor);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(r.textColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(label(xr[0] + (xr[1] - xr[0]) * i / nx), px, bottom + r.labelsTextSize * 1.2f, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        for (int s = 0; s < n; s++) {
            if (!hasAxis(s)) continue;
            double[] yr = range(false, s);
            boolean onRight = r.ySide[s] == Paint.Align.RIGHT;
            float ax = onRight ? right : left;
            for (int i = 0; i <= ny; i++) {
                float py = bottom - (bottom - top) * i / ny;
                if (r.showGrid && s == 0) {
                    paint.setColor(r.gridColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(left, py, right, py, paint);
                }
                paint.setColor(r.yLabelColors[s]);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(onRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(label(yr[0] + (yr[1] - yr[0]) * i / ny), ax + (onRight ? 4 : -4), py + r.labelsTextSize / 3, paint);
            }
            paint.setTextSize(r.axisTitleTextSize);
            paint.setTextAlign(onRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(r.yTitles[s], ax, top - r.axisTitleTextSize * 0.5f, paint);
            paint.setTextSize(r.labelsTextSize);
            if (r.showAxes) {
                paint.setColor(r.axesColor);
                canvas.drawLine(ax, top, ax, bottom, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (r.showAxes) {
            paint.setColor(r.axesColor);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        paint.setColor(r.textColor);
        paint.setTextSize(r.axisTitleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.xTitle, (left + right) / 2, bottom + r.labelsTextSize * 1.5f + r.axisTitleTextSize * 1.2f, paint);
        if (r.chartTitle.length() > 0) canvas.drawText(r.chartTitle, getWidth() / 2f, m[0] + r.axisTitleTextSize, paint);

        // the series, clipped to the plot
        canvas.save();
        canvas.clipRect(left - r.pointSize, top - r.pointSize, right + r.pointSize, bottom + r.pointSize);
        for (int i = 0; i < dataset.getSeriesCount() && i < r.renderers.size(); i++) {
            ChartSeries s = dataset.getSeriesAt(i);
            SeriesRenderer sr = r.renderers.get(i);
            int scale = Math.min(Math.max(0, s.getScaleNumber()), n - 1);
            double[] sx = range(true, scale), sy = range(false, scale);
            paint.setColor(sr.color);
            paint.setStrokeWidth(sr.lineWidth);
            float lastX = 0, lastY = 0;
            for (int j = 0; j < s.getItemCount(); j++) {
                float px = (float) (left + (right - left) * (s.getXValue(j) - sx[0]) / (sx[1] - sx[0]));
                float py = (float) (bottom - (bottom - top) * (s.getYValue(j) - sy[0]) / (sy[1] - sy[0]));
                // Any point style set here, POINT included, draws the series as marks only, with
                // no connecting line, and every style other than CIRCLE is drawn as a square.
                // AChartEngine's LineChart still draws the line and adds marks on top of it, and
                // it draws POINT as a dot.
                if (sr.pointStyle != null) {
                    paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    if (sr.pointStyle == PointStyle.CIRCLE) canvas.drawCircle(px, py, r.pointSize, paint);
                    else canvas.drawRect(px - r.pointSize, py - r.pointSize, px + r.pointSize, py + r.pointSize, paint);
                } else if (j > 0) {
                    canvas.drawLine(lastX, lastY, px, py, paint);
                }
                lastX = px;
                lastY = py;
            }
        }
        canvas.restore();

        // legend: a colour mark and the title of each titled series
        if (r.showLegend) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(r.legendTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float lx = left, ly = getHeight() - m[2] - r.legendTextSize * 0.3f;
            for (int i = 0; i < dataset.getSeriesCount() && i < r.renderers.size(); i++) {
                String title = dataset.getSeriesAt(i).getTitle();
                if (title == null || title.length() == 0) continue;
                paint.setColor(r.renderers.get(i).color);
                canvas.drawRect(lx, ly - r.legendTextSize * 0.6f, lx + r.legendTextSize, ly, paint);
                paint.setColor(r.textColor);
                canvas.drawText(title, lx + r.legendTextSize * 1.5f, ly, paint);
                lx += r.legendTextSize * 3 + paint.measureText(title);
            }
        }
    }
}
