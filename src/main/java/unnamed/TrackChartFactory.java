/*
 * Builds a chart of one track as an Android View, or launches a chart activity showing it.
 * buildTrackChart turns the chosen segments of a Track into series for the enabled flags ver_el,
 * ver_vel, ver_rit, ver_pot and ver_bpm via ChartDataBuilder, joins segments end to end along the
 * x axis, keeps at most two series plus an optional marker, and passes them to createChartView.
 * createChartView creates one SeriesRenderer per series, computes Y ranges, and hands axis setup
 * to applyDualSeriesAxes or applySingleSeriesAxes depending on whether a second series exists. The
 * remaining helpers only set options on the ChartRenderer they receive.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import chartlib.*;

public class TrackChartFactory {
	
	/**
	 * Returns null when trackStats is null or no enabled series has any point; segn picks one
	 * segment index, or -1 for all segments, and eje_x 0 plots against distance while any other
	 * value plots against time.
	 */
	public static View buildTrackChart(Activity activity, int elColor, int veloColor, boolean waApp, Track trackStats, int segn, float wsize, boolean ver_bpm, boolean ver_el, boolean ver_vel, boolean ver_rit, boolean ver_pot, int eje_x, boolean fitLegend, boolean marker, int segm, int ptom) {
		
		Aplicacion app = Aplicacion.instance;
		
		if (trackStats==null)
			return null;
		
		// The first series with data goes on the left axis, the last other one with data on the right axis
		ChartSeries mainData = null, secondData = null, markerData = null;
		ChartSeries cs = null;
		
		String xTitle;
		int size;
		String yTitle1=null, yTitle2=null;
		double factor;
		
		if (eje_x == 0) {
			xTitle = "d (" + app.settings.distanceUnit + " )";
			factor = app.settings.distanceFactor;
		} else {
			xTitle = "t (m)";
			// Milliseconds to minutes
			factor = 1.6666666666666667E-5;
		}
		
		// size holds the segment count; the two lists are reused by every series block, cleared
		// before each refill, and hold per-segment x and y arrays at matching positions.
		List<float[]> timesArrayList = new ArrayList<float[]>(size = trackStats.segments.size());
		List<float[]> elevArrayList = new ArrayList<float[]>(size);
		
		if (ver_el) {
			for (int i = 0; i < size; i++) {
				if(segn == -1 || i == segn) {
					ChartDataBuilder.ChartSeries mt=ChartDataBuilder.buildProfile(trackStats.segments.get(i).points, null, eje_x);
					timesArrayList.add(mt.xValues);
					elevArrayList.add(mt.yValues);
				}
			}
			cs = new ChartSeries(activity.getString(R.string.alt), 0);
			
			double offset = 0;
			// Segments are laid end to end: if segment 0's x values end at 5000 and segment 1 has
			// a point at 2000, that point is plotted at (2000 + 5000) * factor. With eje_x 1,
			// 120000 ms becomes 2 minutes on the axis.
			for (int i = 0; i < timesArrayList.size(); i++) {
				float[] times = timesArrayList.get(i);
				float[] elev = elevArrayList.get(i);
				for (int j = 0; j < times.length; j++) {
					// x is scaled by factor and y by altitudeFactor into the user's altitude unit.
					cs.add((times[j] + offset) * factor, elev[j] * app.settings.altitudeFactor);
				}
				
				
				// Sumo el último punto de tiempo
				if (times.length > 0) {
					offset += times[times.length - 1];
				}
			}
			if (cs.getItemCount() > 0) {
				yTitle1 = app.settings.altitudeUnit;
				mainData = cs;
			}
			
			// The marker is only shown for the selected segment
			if(segn != -1 && segm != segn) {
				marker = false;
			}
		}
		
		if (ver_vel) {
			timesArrayList.clear();
			elevArrayList.clear();
			for (int i = 0; i < size; i++) {
				if(segn == -1 || i == segn)  {
					// Speed and pace both read buildDistanceSeries with the same window argument,
					// wsize / altitudeFactor; the two differ only in the converter applied to y.
					ChartDataBuilder.ChartSeries mt=ChartDataBuilder.buildDistanceSeries(trackStats.segments.get(i).points, eje_x, (float) (wsize / app.settings.altitudeFactor));
					timesArrayList.add(mt.xValues);
					elevArrayList.add(mt.yValues);
				}
			}
			
			// If no earlier block produced points, this series takes slot 0 and the first Y title;
			// otherwise it takes slot 1. The later blocks follow the same pattern.
			if(mainData == null) {
				cs = new ChartSeries(activity.getString(R.string.velo), 0);
				yTitle1 = app.settings.speedUnit;
			} else {
				cs = new ChartSeries(activity.getString(R.string.velo), 1);
				yTitle2 = app.settings.speedUnit;
			}
			
			double offset = 0;
			for (int i = 0; i < timesArrayList.size(); i++) {
				float[] times = timesArrayList.get(i);
				float[] data = elevArrayList.get(i);
				for (int j = 0; j < times.length; j++) {
					cs.add((times[j] + offset) * factor, app.settings.speedConverter.convert(data[j]));
				}
				
				// Sumo el último punto de tiempo
				if (times.length > 0) {
					offset += times[times.length - 1];
				}
			}
			if (cs.getItemCount() > 0) {
				if (mainData == null) {
					mainData = cs;
				} else {
					secondData = cs;
				}
			}
		}
		
		if (ver_rit) {
			timesArrayList.clear();
			elevArrayList.clear();
			for (int i = 0; i < size; i++) {
				if(segn == -1 || i == segn) {
					ChartDataBuilder.ChartSeries mt=ChartDataBuilder.buildDistanceSeries(trackStats.segments.get(i).points, eje_x, (float) (wsize / app.settings.altitudeFactor));
					timesArrayList.add(mt.xValues);
					elevArrayList.add(mt.yValues);
				}
			}
			if(mainData == null) {
				cs = new ChartSeries(activity.getString(R.string.aw_ritmo), 0);
				yTitle1 = app.settings.paceUnit;
			} else {
				cs = new ChartSeries(activity.getString(R.string.aw_ritmo), 1);
				yTitle2 = app.settings.paceUnit;
			}
			
			double offset = 0;
			for (int i = 0; i < timesArrayList.size(); i++) {
				float[] times = timesArrayList.get(i);
				float[] data = elevArrayList.get(i);
				for (int j = 0; j < times.length; j++) {
					cs.add((times[j] + offset) * factor, app.settings.paceConverter.convert(data[j]));
				}
				
				// Sumo el último punto de tiempo
				if (times.length > 0) {
					offset += times[times.length - 1];
				}
			}
			if (cs.getItemCount() > 0) {
				if (mainData == null) {
					mainData = cs;
				} else {
					secondData = cs;
				}
			}
		}
		
		if (ver_pot) {
			timesArrayList.clear();
			elevArrayList.clear();
			for (int i = 0; i < size; i++) {
				if(segn == -1 || i == segn) {
					ChartDataBuilder.ChartSeries mt=ChartDataBuilder.buildSpeedSeries(trackStats.segments.get(i).points, eje_x, (float) (wsize / app.settings.altitudeFactor));
					timesArrayList.add(mt.xValues);
					elevArrayList.add(mt.yValues);
				}
			}
			if(mainData == null) {
				cs = new ChartSeries("Incl", 0);
				yTitle1 = " %";
			} else {
				cs = new ChartSeries("Incl", 1);
				yTitle2 = " %";
			}
			
			double offset = 0;
			for (int i = 0; i < timesArrayList.size(); i++) {
				float[] times = timesArrayList.get(i);
				float[] data = elevArrayList.get(i);
				for (int j = 0; j < times.length; j++) {
					// Values are multiplied by 100 to match the " %" axis title.
					cs.add((times[j] + offset) * factor, data[j] * 100.0);
				}
				
				// Sumo el último punto de tiempo
				if (times.length > 0) {
					offset += times[times.length - 1];
				}
			}
			if (cs.getItemCount() > 0) {
				if (mainData == null) {
					mainData = cs;
				} else {
					secondData = cs;
				}
			}
		}
		
		final RouteTrack session = trackStats.getSession();
		// The heart-rate series is built only on the time axis and only when the session holds
		// values. Its points are read from the session between the first and last point times of
		// each segment.
		if (ver_bpm && eje_x == 1 && session!=null && session.values.size() > 0) {
			timesArrayList.clear();
			elevArrayList.clear();
			
			long startTime, endTime;
			for (int i = 0; i < size; i++) {
				if(segn == -1 || i == segn) {
					boolean values_loaded = false;
					int s = trackStats.segments.get(i).points.size();
					// An empty segment gives startTime = endTime = 0.
					if(s > 0) {
						startTime = trackStats.segments.get(i).points.get(0).time;
						endTime = trackStats.segments.get(i).points.get(s-1).time;
					} else {
						startTime = endTime = 0;
					}
					
					
					if(session != null) {
						ChartDataBuilder.ChartSeries mt=ChartDataBuilder.buildTimeSeries(session, 0, startTime, endTime);
						if(mt.xValues != null && mt.xValues.length > 0) {
							timesArrayList.add(mt.xValues);
							elevArrayList.add(mt.yValues);
							values_loaded = true;
						}
					}
					
					if(!values_loaded && segn == -1) {
						// Rellenar con 0 si no hay cardio el segmento. Solo en caso global, ya que es absurdo para un segmento
						ChartDataBuilder.ChartSeries mt = new ChartDataBuilder.ChartSeries();
						mt.xValues = new float[1];
						// The filler is a single point at x = segment duration with y 0, so offset
						// still advances by that duration. For example, a segment lasting 600000
						// ms with no data shifts every later segment by 600000 ms.
						mt.xValues[0] = (endTime - startTime);
						mt.yValues = new float[1];
						mt.yValues[0] = 0;
						timesArrayList.add(mt.xValues);
						elevArrayList.add(mt.yValues);
					}
				}
			}
			if(mainData == null) {
				cs = new ChartSeries("Bpm", 0);
				yTitle1 = "Bpm";
			} else {
				cs = new ChartSeries("Bpm", 1);
				yTitle2 = "Bpm";
			}
			
			double offset = 0;
			for (int i = 0; i < timesArrayList.size(); i++) {
				float[] times = timesArrayList.get(i);
				float[] data = elevArrayList.get(i);
				for (int j = 0; j < times.length; j++) {
					cs.add((times[j] + offset) * factor, data[j]);
				}
				
				// Sumo el último punto de tiempo
				if (times.length > 0) {
					offset += times[times.length - 1];
				}
			}
			if (cs.getItemCount() > 0) {
				if (mainData == null) {
					mainData = cs;
				} else {
					secondData = cs;
				}
			}
		}
		
		
		// The marker is drawn only when there is no second series. Its x and y are read from cs,
		// the series built last, at the index of the marked point.
		if(marker && secondData == null && cs != null) {
			markerData = new ChartSeries("", secondData == null ? 1 : 2);
			int off = 0;
			if(segn == -1) {
				// With all segments shown, the index is the sum of the point counts before segment
				// segm plus ptom. For example, segments of 100 and 80 points with segm 1 and ptom
				// 5 give index 105. An index beyond cs leaves markerData empty.
				for(int i = 0; i<segm; i++) off += trackStats.segments.get(i).points.size();
			}
			final int point = off + ptom;
			if(cs.getItemCount() > point)
				markerData.add(cs.getXValue(point), cs.getYValue(point));
		}
		
		// The chart gets an empty title, axis colour 0 and labels colour -1.
		return mainData != null ? createChartView(waApp, elColor, veloColor, activity, "", xTitle, yTitle1, yTitle2, mainData, markerData, secondData, 0, -1, fitLegend) : null;
	}
	
	/**
	 * altitudeData is the primary series and velocityData the optional second one, whatever they
	 * actually hold. With waApp true the chart activity is started and null is returned.
	 */
	public static View createChartView(boolean waApp, int plotColor1, int plotColor2, Context context, String chartTitle, String xTitle, String yTitle1, String yTitle2, ChartSeries altitudeData, ChartSeries markerData, ChartSeries velocityData, int axesColor, int labelsColor, boolean fitLegend) {
		float scale = Aplicacion.instance.settings.density;
		SeriesRenderer xyR1 = new SeriesRenderer();
		xyR1.setColor(plotColor1);
		applySeriesWidth(xyR1, scale);
		SeriesRenderer markerR = null;
		if(markerData != null) {
			markerR = new SeriesRenderer();
			markerR.setColor(plotColor2);
			markerR.setPointStyle(PointStyle.SQUARE);
			markerR.setFillPoints(true);
		}
		SeriesRenderer xyR2 = null;
		if(velocityData != null) {
			xyR2 = new SeriesRenderer();
			xyR2.setColor(plotColor2);
			applySeriesWidth(xyR2, scale);
		}

		// The renderer count and order (primary, second, marker) match the dataset built below,
		// and both axis helpers test this count to detect a marker.
		ChartRenderer renderer = new ChartRenderer((velocityData == null?1:2) + (markerData==null?0:1));
		renderer.addSeriesRenderer(xyR1);
		if(velocityData != null) renderer.addSeriesRenderer(xyR2);
		if(markerData != null) renderer.addSeriesRenderer(markerR);

		renderer.setAxesColor(axesColor);
		renderer.setShowLegend(true);
		applyRendererDefaults(renderer, scale, fitLegend);
		if(velocityData != null) {
			// Y ranges cover the data and at least 15% around its midpoint
			double min1 = altitudeData.getMinY();
			double max1 = altitudeData.getMaxY();
			double m1 = (min1 + max1) / 2;
			double ran1 = Math.abs(m1 * 0.15);
			min1 = m1 - ran1;
			if(!(min1 < altitudeData.getMinY())) min1 = altitudeData.getMinY();
			max1 = m1 + ran1;
			if(!(max1 > altitudeData.getMaxY())) max1 = altitudeData.getMaxY();
			double min2 = velocityData.getMinY();
			double max2 = velocityData.getMaxY();
			double m2 = (min2 + max2) / 2;
			double ran2 = Math.abs(m2 * 0.15);
			min2 = m2 - ran2;
			if(!(min2 < velocityData.getMinY())) min2 = velocityData.getMinY();
			max2 = m2 + ran2; 
			if(!(max2 > velocityData.getMaxY())) max2 = velocityData.getMaxY();
			// The axesColor parameter went to setAxesColor above; the helpers receive a fixed
			// light grey that they use as the grid colour.
			applyDualSeriesAxes(renderer, chartTitle, xTitle, yTitle1, yTitle2, altitudeData.getMinX(), altitudeData.getMaxX(), min1, max1, min2, max2, 0xffcccccc, labelsColor);
		} else {
			double min = altitudeData.getMinY();
			double max = altitudeData.getMaxY();
			double m = (min + max) / 2;
			double ran = Math.abs(m * 0.15);
			min = m - ran;
			if(!(min < altitudeData.getMinY())) min = altitudeData.getMinY();
			max = m + ran;
			if(!(max > altitudeData.getMaxY())) max = altitudeData.getMaxY();
			applySingleSeriesAxes(renderer, chartTitle, xTitle, yTitle1, altitudeData.getMinX(), altitudeData.getMaxX(), min, max, 0xffcccccc, labelsColor);
		}
		
		ChartDataset dataset = new ChartDataset();
		dataset.addSeries(altitudeData);
		if(velocityData != null) dataset.addSeries(velocityData);
		if(markerData != null) dataset.addSeries(markerData);
		if(waApp) {
			Intent intent = ChartViewFactory.createIntent(context, dataset, renderer);
			context.startActivity(intent);
			return null;
		} else {
			return ChartViewFactory.createView(context, dataset, renderer);
		}
	}
	
	/**
	 * Text sizes, point size and margins are all multiplied by settings.density.
	 */
	protected static void applyRendererDefaults(ChartRenderer renderer, float scale, boolean fitLegend) {
		renderer.setAxisTitleTextSize(10 * scale);
		renderer.setLabelsTextSize(10 * scale);
		renderer.setLegendTextSize(10 * scale);
		renderer.setPointSize(3 * scale);
		
		renderer.setShowAxes(true);
		
		renderer.setShowGrid(true);
		
		renderer.setFitLegend(fitLegend);
        renderer.setMargins(new int[] {(int)(4 * scale), (int)(12 * scale), (int)(12 * scale), (int)(12 * scale)});
	}
	
	protected static void applySeriesWidth(SeriesRenderer renderer, float scale) {
		renderer.setLineWidth(2 * scale);
	}
	
	protected static void applyDualSeriesAxes(ChartRenderer renderer, String chartTitle,
			String xTitle, String yTitle1, String yTitle2, double minX, double maxX,
			double minY1, double maxY1, double minY2, double maxY2, int axesColor,
			int labelsColor) {
		renderer.setChartTitle(chartTitle);
		renderer.setXTitle(xTitle);
		// Every scale index gets its own limits: both share the X span, scale 0 uses the first Y
		// range and scale 1 the second.
		renderer.setXMinAt(minX,0);
		renderer.setXMaxAt(maxX,0);
		renderer.setXMinAt(minX,1);
		renderer.setXMaxAt(maxX,1);
		renderer.setYMinAt(minY2,1);
		renderer.setYMaxAt(maxY2,1);
		renderer.setYMinAt(minY1,0);
		renderer.setYMaxAt(maxY1,0);
		// Three renderers means a marker is present; index 2 is given the X span and the first
		// series' Y range, with its axes aligned left.
		if(renderer.getSeriesRendererCount() == 3) {
			renderer.setXMinAt(minX,2);
			renderer.setXMaxAt(maxX,2);
			renderer.setYMinAt(minY1,2);
			renderer.setYMaxAt(maxY1,2);
			renderer.setXAxisAlignAt(Paint.Align.LEFT, 2);
			renderer.setYAxisAlignAt(Paint.Align.LEFT, 2);
		}
		
		renderer.setGridColor(axesColor);
		renderer.setTextColor(Color.WHITE);
		renderer.setXLabelsCount(6);
		renderer.setYLabelsCount(6);
		
		renderer.setSeriesColor(0, Color.rgb(0, 174, 239));
		renderer.setSeriesColor(1, Color.rgb(205, 126, 255));
		
		renderer.setYTitleAt(yTitle1,0);
		renderer.setYTitleAt(yTitle2,1);
		
		// Scale 0's axis is aligned left and scale 1's is aligned right.
		renderer.setXAxisAlignAt(Paint.Align.LEFT,0);
		renderer.setYAxisAlignAt(Paint.Align.LEFT,0);
		renderer.setXAxisAlignAt(Paint.Align.RIGHT,1);
		renderer.setYAxisAlignAt(Paint.Align.RIGHT,1);
		renderer.setXAxisAlign(Paint.Align.RIGHT);
	}
	
	protected static void applySingleSeriesAxes(ChartRenderer renderer, String chartTitle,
			String xTitle, String yTitle, double minX, double maxX,
			double minY, double maxY, int axesColor,int labelsColor) {
		renderer.setChartTitle(chartTitle);
		renderer.setXTitle(xTitle);
		renderer.setXMin(minX);
		renderer.setXMax(maxX);
		renderer.setYMin(minY);
		renderer.setYMax(maxY);
		renderer.setYAxisAlign(Paint.Align.LEFT);
		renderer.setXAxisAlign(Paint.Align.RIGHT);
		
		// Two renderers here means primary plus marker; both scales get identical limits so that a
		// marker on scale 1 lines up with the primary series.
		if(renderer.getSeriesRendererCount() == 2) {
			
			renderer.setXMinAt(minX,0);
			renderer.setXMaxAt(maxX,0);
			renderer.setXMinAt(minX,1);
			renderer.setXMaxAt(maxX,1);
			renderer.setYMinAt(minY,0);
			renderer.setYMaxAt(maxY,0);
			renderer.setYMinAt(minY,1);
			renderer.setYMaxAt(maxY,1);
			renderer.setYAxisAlignAt(Paint.Align.LEFT, 1);
		}
		
		renderer.setGridColor(axesColor);
		renderer.setTextColor(Color.WHITE);
		renderer.setSeriesColor(0, Color.rgb(205, 255, 32));
		renderer.setXLabelsCount(6);
		renderer.setYLabelsCount(6);
		
		renderer.setYTitle(yTitle);
	}
}
