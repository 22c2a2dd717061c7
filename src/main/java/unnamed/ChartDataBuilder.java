/*
 * Turns TrackPoint lists and a RouteTrack into ChartSeries arrays for plotting, and computes split
 * tables and summary statistics for a Segment. Profile and time series are thinned to at most
 * MAX_SAMPLES points by taking every delta-th point. The distance and speed builders instead emit
 * one point each time accumulated distance passes splitSize, then turn per-split x values into
 * running totals. A stepsSize of 0 puts distance on the x axis and any other value puts elapsed
 * time there. Every builder updates maxY and minY while filling, and an empty input returns empty
 * arrays with the sentinel extremes.
 */
package unnamed;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import unnamed.Track.Segment;

public class ChartDataBuilder {
    /**
     * Upper bound on points in the thinned series; the stride is derived from it as size /
     * MAX_SAMPLES + 1.
     */
    private static int MAX_SAMPLES = 1000;

    public static class ChartSeries {
        /**
         * Distancia o tiempo, srgún corresponda
         */
        public float[] xValues = {};

        public float[] yValues = {};

        /**
         * Starts at the lowest float so the first y value replaces it; an empty series keeps this
         * sentinel, and minY below works the same way with the highest float.
         */
        public float maxY = -Float.MAX_VALUE;

        public float minY = Float.MAX_VALUE;

        /**
         * Stays -1 when no selected point was given.
         */
        public float selectedX = -1;

        /**
         * Distancia del punto seleccionado al punto más cercano de la serie
         */
        public double selectedDistance = Double.MAX_VALUE;
    }

    private static Paint linePaint = new Paint();
    private static Paint gridPaint = new Paint();
    private static Paint fillPaint = new Paint();

    static {
        initPaints();
    }

    /**
     * Only the line paint gets a colour here: opaque black, a 2 px anti-aliased stroke. Grid and
     * fill paints get style and width only.
     */
    private static void initPaints() {
        linePaint.setARGB(255, 0, 0, 0);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1f);
        fillPaint.setAntiAlias(true);
    }

    public static ChartSeries buildProfile(List<TrackPoint> points, TrackPoint selected, int stepsSize) {
        ChartSeries profile = new ChartSeries();
        double minDist = Double.MAX_VALUE;
        if (points.size() > 0) {
            int size = points.size();
            // Stride and sample count: for 2500 points, delta = 3 and m = (2500 + 2) / 3 = 834,
            // sampling indices 0, 3, …, 2499. For 999 points delta is 1 and every point is kept;
            // at 1000 delta becomes 2 and m is 500.
            int delta = size / MAX_SAMPLES + 1;
            int m = (size + delta - 1) / delta;
            profile.xValues = new float[m];
            profile.yValues = new float[m];
            float currDist = 0;
            int p = 0;
            // Starting from the first point makes its increment zero, so xValues[0] is 0.
            TrackPoint lastPoint = points.get(p);
            if(stepsSize==0){
                for (int i = 0; i < m; i++){
                    p = i*delta;
                    TrackPoint point = points.get(p);
                    // Distance is summed only between sampled points, so the path through skipped
                    // points is replaced by straight hops and the total can be shorter than the
                    // full track.
                    double incDist= GeoUtils.distance(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude);
                    currDist += incDist;
                    profile.xValues[i] = currDist;
                    profile.yValues[i] = point.altitude;
                    if (selected != null) {
                        // The selection snaps to the nearest sampled point; the strict comparison
                        // keeps the earliest of equally near points.
                        double dist = GeoUtils.distance(selected.latitude, selected.longitude, point.latitude, point.longitude);
                        if (dist < minDist) {
                            minDist = dist;
                            profile.selectedX = profile.xValues[i];
                            profile.selectedDistance = dist;
                        }
                    }
                    if (profile.yValues[i] > profile.maxY) {
                        profile.maxY = profile.yValues[i];
                    }
                    if (profile.yValues[i] < profile.minY) {
                        profile.minY = profile.yValues[i];
                    }
                    lastPoint = point;
                }
            } else {
                // In time mode x is each sampled point's time offset from the first point, in
                // TrackPoint.time units.
                long startTime = points.get(0).time;
                for (int i = 0; i < m; i++){
                    p = i*delta;
                    TrackPoint point = points.get(p);
                    profile.xValues[i] = point.time - startTime;
                    profile.yValues[i] = point.altitude;
                    if (selected != null) {
                        double dist = GeoUtils.distance(selected.latitude, selected.longitude, point.latitude, point.longitude);
                        if (dist < minDist) {
                            minDist = dist;
                            profile.selectedX = profile.xValues[i];
                            profile.selectedDistance = dist;
                        }
                    }
                    if (profile.yValues[i] > profile.maxY) {
                        profile.maxY = profile.yValues[i];
                    }
                    if (profile.yValues[i] < profile.minY) {
                        profile.minY = profile.yValues[i];
                    }
                }
            }
        }
        return profile;
    }

    /**
     * Despite the name, y is speed per split, 1000 * distance / duration. x is the split's
     * distance or duration, accumulated into running totals at the end.
     */
    public static ChartSeries buildDistanceSeries(List<TrackPoint> points, int stepsSize, float splitSize) {
        ChartSeries sv = new ChartSeries();
        if (points.size() > 0) {
            TrackPoint lastPoint = points.get(0);
            long lastTime = lastPoint.time;
            int size = points.size();
            float splitDist = 0;
            float speed = 0;
            List<Float> xList = new ArrayList<Float>();
            List<Float> yList = new ArrayList<Float>();
            for (int i = 1, m = size; i < m; i++) {
                TrackPoint point = points.get(i);
                splitDist += GeoUtils.distance(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude);
                // A split closes only once accumulated distance strictly exceeds splitSize. Points
                // after the last closed split produce no value. A zero duration gives Infinity
                // under float division rather than an exception.
                if (splitDist > splitSize) {
                    long duration = point.time - lastTime;
                    speed = 1000 * splitDist / duration;
                    if (stepsSize == 0) {
                        // The stored length is the actual split distance, which is slightly over
                        // splitSize rather than splitSize itself.
                        xList.add(splitDist);
                    } else {
                        xList.add((float) (point.time-lastTime));
                    }
                    yList.add(speed);
                    splitDist = 0;
                    lastTime = point.time;
                }
                lastPoint = point;
            }
            sv.xValues = new float[xList.size()];
            sv.yValues = new float[yList.size()];
            // Per-split x values become running totals here: split lengths 105, 102 and 110 give x
            // = 105, 207, 317.
            for (int i = 0, m = sv.xValues.length; i < m; i++) {
                sv.xValues[i] = xList.get(i);
                if (i > 0) {
                    sv.xValues[i] += sv.xValues[i - 1];
                }
                sv.yValues[i] = yList.get(i);
                if (sv.yValues[i] > sv.maxY) {
                    sv.maxY = sv.yValues[i];
                }
                if (sv.yValues[i] < sv.minY) {
                    sv.minY = sv.yValues[i];
                }
            }
        }
        return sv;
    }

    /**
     * Despite the name, y is the gradient of each split: the altitude change since the previous
     * split's end divided by the split distance. A 5 m rise over 110 m gives about 0.045.
     */
    public static ChartSeries buildSpeedSeries(List<TrackPoint> points, int stepsSize, float splitSize) {
        ChartSeries sv = new ChartSeries();
        if (points.size() > 0) {
            TrackPoint lastPoint = points.get(0);
            long lastTime = lastPoint.time;
            float lastAltitude = lastPoint.altitude;
            int size = points.size();
            float splitDist = 0;
            float gradient = 0;
            List<Float> xList = new ArrayList<Float>();
            List<Float> yList = new ArrayList<Float>();
            for (int i = 1, m = size; i < m; i++) {
                TrackPoint point = points.get(i);
                splitDist += GeoUtils.distance(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude);
                if (splitDist > splitSize) {
                    // splitDist is strictly above splitSize at this point, so with a non-negative
                    // splitSize the division cannot be by zero.
                    gradient = (point.altitude - lastAltitude) / splitDist;
                    if (stepsSize == 0) {
                        xList.add(splitDist);
                    } else {
                        xList.add((float) (point.time-lastTime));
                    }
                    yList.add(gradient);
                    splitDist = 0;
                    lastTime = point.time;
                    // The altitude baseline moves to the split end so each gradient covers only
                    // its own split.
                    lastAltitude = point.altitude;
                }
                lastPoint = point;
            }
            sv.xValues = new float[xList.size()];
            sv.yValues = new float[yList.size()];
            for (int i = 0, m = sv.xValues.length; i < m; i++) {
                sv.xValues[i] = xList.get(i);
                if (i > 0) {
                    sv.xValues[i] += sv.xValues[i - 1];
                }
                sv.yValues[i] = yList.get(i);
                if (sv.yValues[i] > sv.maxY) {
                    sv.maxY = sv.yValues[i];
                }
                if (sv.yValues[i] < sv.minY) {
                    sv.minY = sv.yValues[i];
                }
            }
        }
        return sv;
    }


    /**
     * Cuts the segment into consecutive splits of stepDistance. A step that crosses a boundary is
     * divided by linear interpolation, and the surplus distance and time go to the next split. The
     * last split ends at the final point and may be shorter. A segment with fewer than two points
     * yields an empty list.
     */
    public static ArrayList<double[]> buildSplits(Segment seg, double stepDistance) {
        ArrayList<double[]> splits = new ArrayList<double[]>();
        List<TrackPoint> points = seg.points;

        // genero los datos de cada parcial:
        // 0: distancia 1: velocidad media (m/ms) 2: tiempo (ms) 4: altitud ganada 5: altitud perdida(-)

        double lastAltitude;
        // Filled in place until the split closes, then replaced by a fresh array so stored splits
        // are not shared.
        double[] split = new double[6];
        TrackPoint lastPoint, currPoint;
        int size = points.size();
        if (size > 1) {
            lastPoint = points.get(0);
            lastAltitude = lastPoint.altitude;
            boolean stopIter = false;
            int i;
            double dist2cut = 0;
            double time2cut = 0;
            double dist2cutNext = 0;
            double dist2cutTotal = 0;
            // Target length for the current split, measured from its own start and not from the
            // segment start.
            dist2cutNext = stepDistance;
            for (i = 1; i < size; i++) {
                currPoint = points.get(i);
                double dist = GeoUtils.distance(lastPoint.latitude, lastPoint.longitude, currPoint.latitude, currPoint.longitude);
                double time = currPoint.time - lastPoint.time;
                split[0] += dist;
                split[2] += time;
                // The crossing happened within this step when the overshoot is smaller than the
                // step. For a 1000 m target, reaching 1030 after a 50 m, 20 s step trims 30 m and
                // 30 / 50 * 20 = 12 s, both carried forward.
                if (split[0] > dist2cutNext && (split[0] - dist2cutNext) < dist) { // se cruza la next
                    double prolong = dist2cut = split[0] - dist2cutNext;
                    double partial = dist - prolong;
                    split[0] -= prolong;
                    time2cut = (prolong / dist) * time;
                    double time2surplus = time - time2cut;
                    split[2] -= time2cut;
                }
                // The final point always closes a split, so the remainder is kept even when it is
                // short.
                if (split[0] >= dist2cutNext || i == size - 1) {
                    // velocidad y altitud del parcial
                    if(split[2]>0)
                    split[1] = split[0] / split[2];
                    // Altitude change is taken only between split end points. At most one of gain
                    // or loss is set per split, and loss is stored negative.
                    if (currPoint.altitude > lastAltitude)
                        split[4] = currPoint.altitude - lastAltitude;
                    else {
                        if (currPoint.altitude < lastAltitude)
                            split[5] = currPoint.altitude - lastAltitude;
                    }
                    splits.add(split);
                    dist2cutTotal += split[0];
                    // The next target is the distance left to the next whole multiple of
                    // stepDistance. A split that closed at 1030 without trimming leaves 2000 -
                    // 1030 = 970, so later splits realign to the grid.
                    dist2cutNext = stepDistance * (splits.size() + 1) - dist2cutTotal; // siuguiente next

                    // el sobrante del cruce pasa al siguiente parcial
                    split = new double[6];
                    // The trimmed surplus from the crossing step starts the new split.
                    split[0] += dist2cut;
                    split[2] += time2cut;
                    dist2cut = 0;
                    time2cut = 0;
                    lastAltitude = currPoint.altitude;

                    // Stops the loop once the last point has been written into a split.
                    if (i >= size - 1)
                        stopIter = true;
                }
                if (stopIter)
                    break;
                else
                    lastPoint = currPoint;
            }
        }
        return splits;
    }

    /**
     * With the flag set, statistics are recomputed from the points. Otherwise they are copied from
     * the Segment's stored fields. In that copy, indexes 6 and 7 take moving and stopped time, and
     * 8 and 9 divide ascent and descent by those times.
     */
    public static double[] computeStats(Segment seg, boolean ignoreUseMediumElevation) {
        List<TrackPoint> usedList = seg.points;
        double[] stats;
        if (ignoreUseMediumElevation) {
            // 0: distancia
            // 1: velocidad media
            // 2: altura ganada
            // 3: altura perdida
            // 4: altura máxima
            // 5: altura minima
            // 6: tiempo en subida
            // 7: tiempo en bajada
            // 8: pendiente de subida
            // 9: pendiente de bajada
            // 10: velocidad máxima sostenida
            // 11: tiempo de pausas (velocidad inferior a 0.25 m/s)
            stats = new double[]{0,0, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0.0, 0.0, 0, 0, -Double.MAX_VALUE, 0.0};
            int tam = usedList.size();
            int tam1=tam-1;

            if (tam > 1) {
                // This point is the anchor for elevation changes and moves only when an elevation
                // step is taken. It also seeds the max and min altitude.
                TrackPoint lastAltitudePoint = usedList.get(0);
                if (lastAltitudePoint.altitude > stats[4])
                    stats[4] = lastAltitudePoint.altitude;
                if (lastAltitudePoint.altitude < stats[5])
                    stats[5] = lastAltitudePoint.altitude;

                TrackPoint lastPoint = lastAltitudePoint;
                double distSec = 0;
                long timeHHMM2 = 0;

                TrackPoint currPoint;
                long timeHHMM = 0;
                for (int i = 1; i < tam; i++) {
                    currPoint=usedList.get(i);
                    double dist = GeoUtils.distance(lastPoint.latitude, lastPoint.longitude, currPoint.latitude, currPoint.longitude);
                    stats[0] += dist;

                    long intervalTime = currPoint.time - lastPoint.time;
                    timeHHMM += intervalTime;
                    distSec += dist;
                    timeHHMM2 += intervalTime;
                    // Speed is checked in windows of at least 10000 time units, once the first
                    // 20000 have passed. Distance and time from before that still accumulate into
                    // the first window. Maximum sustained speed is the best window average, scaled
                    // by 1000.
                    if (timeHHMM > 20000) { // pasados los primeros 20 segundos
                        if (timeHHMM2 >= 10000) { // si se ha cumplido los 10 segundos en el último intervalo procedo a calcular velocidad
                            double speedSec = distSec * 1000 / timeHHMM2;
                            if (speedSec > stats[10])
                                stats[10] = speedSec;
                            // A window below 0.25 adds only the interval of the step that closed
                            // it to pause time, not the whole window.
                            if (speedSec < 0.25f) // intervalo sin movimiento: sumo el tiempo como pausa
                                stats[11] += intervalTime;
                            distSec = 0;
                            timeHHMM2 = 0;
                        }
                    }

                    // si el avance desde el último punto de altura acumulada supera 50m o es el último punto, acumulo el desnivel:
                    double incdistFromLast = dist;
                    // When the anchor is the previous point, the step distance already computed is
                    // reused; otherwise the straight-line distance from the anchor is measured.
                    if (lastAltitudePoint != lastPoint)
                        incdistFromLast = GeoUtils.distance(currPoint.latitude, currPoint.longitude, lastAltitudePoint.latitude, lastAltitudePoint.longitude);
                    // Elevation is taken only after moving more than 50 m from the anchor, or at
                    // the last point. Changes smaller than 0.8 m are discarded, yet the anchor
                    // still moves; for example, +0.5 m over 60 m counts for nothing.
                    if (incdistFromLast > 50 || i == tam1) {
                        double incAltitude = currPoint.altitude - lastAltitudePoint.altitude;
                        long incTime = (currPoint.time - lastAltitudePoint.time);
                        if (incAltitude >= 0.8) { // en subida
                            stats[2] += incAltitude;
                            stats[6] += incTime;
                        } else if (incAltitude <= -0.8) // en bajada
                        {
                            stats[3] += incAltitude;
                            stats[7] += incTime;
                        }
                        lastAltitudePoint = currPoint;
                    }
                    if (currPoint.altitude > stats[4])
                        stats[4] = currPoint.altitude;
                    if (currPoint.altitude < stats[5])
                        stats[5] = currPoint.altitude;

                    lastPoint = currPoint;
                }

                long usageTime = 0;
                // Average speed uses the first-to-last time span divided by 1000. It is skipped
                // when either timestamp is 0 or the span rounds to 0.
                TrackPoint fDMSSavedPoint = usedList.get(0);
                TrackPoint lDMSSavedPoint = usedList.get(tam - 1);
                if (fDMSSavedPoint.time != 0 && lDMSSavedPoint.time != 0)
                    usageTime = (lDMSSavedPoint.time - fDMSSavedPoint.time) / 1000;
                if (usageTime > 0)
                    stats[1] = stats[0] / usageTime;
                if (stats[6] > 0) {
                    // Altitude gained per unit of climbing time; the descent figure below is
                    // negative over descending time.
                    stats[8] = stats[2] / stats[6];
                }
                if (stats[7] > 0) {
                    stats[9] = stats[3] / stats[7];
                }
            }

        } else {
            stats = new double[]{seg.distance, seg.speed, seg.ascent, seg.descent,seg.maxAltitude, seg.minAltitude, seg.movingTime, seg.stoppedTime,
                    seg.movingTime > 0 ? seg.ascent / seg.movingTime : 0.0,
                    seg.stoppedTime > 0 ? seg.descent / seg.stoppedTime : 0.0, seg.maxSpeed, seg.pausedTime};
        }

        return stats;
    }

    /**
     * The window is found by counting timestamps, so they must be ascending. startIndex counts
     * those before startTime and endIndex those inside the window. Counting stops at the first
     * timestamp past endTime.
     */
    public static ChartSeries buildTimeSeries(RouteTrack current, int stepsSize, long startTime, long endTime) {
        ChartSeries hv = new ChartSeries();
        int startIndex = 0;
        int endIndex = 0;
        for (Long time : current.timestamps) {
            if (time < startTime) {
                startIndex++;
            } else if (time > endTime) {
                break;
            } else {
                endIndex++;
            }
        }
        if (endIndex > 0) {
            // Same thinning as the profile: 2500 in-window points give delta 3 and m 834, in
            // arrays of 835.
            int delta = endIndex / MAX_SAMPLES + 1;
            int m = (endIndex + delta - 1) / delta;
            hv.xValues = new float[m + 1];
            hv.yValues = new float[m + 1];
            for (int i = 0; i < m; i++) {
                hv.xValues[i] = current.timestamps.get(startIndex + i * delta) - startTime;
                hv.yValues[i] = current.values.get(startIndex + i * delta);
                if (hv.yValues[i] > hv.maxY) {
                    hv.maxY = hv.yValues[i];
                }
                if (hv.yValues[i] < hv.minY) {
                    hv.minY = hv.yValues[i];
                }
            }
            // The extra last point is placed at the window's end and holds the last in-window
            // value, so the plotted line reaches endTime. It is not included in maxY or minY.
            hv.xValues[m] = endTime - startTime;
            hv.yValues[m] = current.values.get(startIndex + endIndex - 1);
        }
        return hv;
    }
}
