// Stand-in for the charting library's chart renderer (AChartEngine's XYMultipleSeriesRenderer; not served
// on Maven Central): the series renderers, and per Y scale its ranges, title, side and label colour, plus
// the text sizes, margins, colours and flags of the whole chart. A range left unset follows the data.
package chartlib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import android.graphics.Color;
import android.graphics.Paint;

public class ChartRenderer implements Serializable {
    private static final long serialVersionUID = 1L;
    final ArrayList<SeriesRenderer> renderers = new ArrayList<SeriesRenderer>();
    final double[] xMin, xMax, yMin, yMax;
    final String[] yTitles;
    final Paint.Align[] ySide;
    final int[] yLabelColors;
    String chartTitle = "", xTitle = "";
    int axesColor = Color.LTGRAY, gridColor = Color.argb(75, 200, 200, 200), textColor = Color.LTGRAY;
    float axisTitleTextSize = 12, labelsTextSize = 10, legendTextSize = 12, pointSize = 3;
    boolean showLegend = true, showAxes = true, showGrid, fitLegend;
    int[] margins = {20, 30, 10, 20};
    int xLabels = 5, yLabels = 5;

    public ChartRenderer(int scales) {
        int n = Math.max(1, scales);
        xMin = nan(n);
        xMax = nan(n);
        yMin = nan(n);
        yMax = nan(n);
        yTitles = new String[n];
        Arrays.fill(yTitles, "");
        ySide = new Paint.Align[n];
        Arrays.fill(ySide, Paint.Align.LEFT);
        yLabelColors = new int[n];
        Arrays.fill(yLabelColors, Color.LTGRAY);
    }

    private static double[] nan(int n) {
        double[] a = new double[n];
        Arrays.fill(a, Double.NaN);
        return a;
    }

    int scales() {
        return xMin.length;
    }

    private static void set(double[] a, double v, int scale) {
        if (scale >= 0 && scale < a.length) a[scale] = v;
    }

    public void addSeriesRenderer(SeriesRenderer r) {
        renderers.add(r);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setXMinAt(double v, int scale) {
        set(xMin, v, scale);
    }

    public void setXMaxAt(double v, int scale) {
        set(xMax, v, scale);
    }

    public void setYMinAt(double v, int scale) {
        set(yMin, v, scale);
    }

    public void setYMaxAt(double v, int scale) {
        set(yMax, v, scale);
    }

    public void setXMin(double v) {
        setXMinAt(v, 0);
    }

    public void setXMax(double v) {
        setXMaxAt(v, 0);
    }

    public void setYMin(double v) {
        setYMinAt(v, 0);
    }

    public void setYMax(double v) {
        setYMaxAt(v, 0);
    }

    public void setYTitleAt(String title, int scale) {
        if (scale >= 0 && scale < yTitles.length) yTitles[scale] = title == null ? "" : title;
    }

    public void setYTitle(String title) {
        setYTitleAt(title, 0);
    }

    /** The side of the plot where the axis and labels of this Y scale are drawn. */
    public void setYAxisAlignAt(Paint.Align side, int scale) {
        if (scale >= 0 && scale < ySide.length) ySide[scale] = side;
    }

    public void setYAxisAlign(Paint.Align side) {
        setYAxisAlignAt(side, 0);
    }

    /** Kept for the callers: labels are always aligned against their axis. */
    public void setXAxisAlignAt(Paint.Align align, int scale) {
    }

    /** Kept for the callers: X labels are always centred under their tick. */
    public void setXAxisAlign(Paint.Align align) {
    }

    /** Colour of the Y labels of one scale. */
    public void setSeriesColor(int scale, int color) {
        if (scale >= 0 && scale < yLabelColors.length) yLabelColors[scale] = color;
    }

    public void setChartTitle(String title) {
        chartTitle = title == null ? "" : title;
    }

    public void setXTitle(String title) {
        xTitle = title == null ? "" : title;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setXLabelsCount(int n) {
        xLabels = n;
    }

    public void setYLabelsCount(int n) {
        yLabels = n;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    /** {top, left, bottom, right} in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }
}
