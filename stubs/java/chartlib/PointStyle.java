// Stand-in for the charting library's point styles (AChartEngine's PointStyle; not served on Maven
// Central): how the points of a series are marked.
package chartlib;

public enum PointStyle {
    POINT, CIRCLE, SQUARE
}
