/*
 * Checks the map geometry against fixed worked examples. Each test builds its projections straight
 * from the factories and compares the results in one of two ways: forward results against known
 * grid values, and round trips through the inverse. Among the factories, ProjectionBuilder.build
 * calibrates an image from four corner coordinates. The tests then check datum shifts and Ordnance
 * Survey grid references, the tile URL placeholders, and the WMS bounding boxes that
 * UrlBuilders.forSource derives from a registered source.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Coordinate;
import unnamed.Datum;
import unnamed.Datums;
import unnamed.EllipsoidFactory;
import unnamed.GridProjection;
import unnamed.ImageSize;
import unnamed.MapConfig;
import unnamed.MapProjection;
import unnamed.MapSourceRegistry;
import unnamed.MercatorProjection;
import unnamed.OsGridConverter;
import unnamed.ProjectionBuilder;
import unnamed.UrlBuilders;
import unnamed.UtmUtils;

/** The projection, datum and tile-address rules the map jobs rest on, checked on published worked examples. */
@RunWith(RobolectricTestRunner.class)
public class GeoMathTest {

	/**
	 * JUnit runs this after every test, even a failing one.
	 */
	@After
	public void endApp() throws Exception {
		TestApp.endApp();
	}

	@Test
	public void mercatorTilingAndFourCornerCalibrationRoundTrip() {
		MapProjection z1 = MercatorProjection.forZoom(1);
		// At zoom 1 the world is two 256-pixel tiles wide, 512 px, so latitude 0, longitude 0
		// falls at the centre pixel 256,256.
		assertArrayEquals(new int[]{256, 256}, z1.latLonToPixelsInt(0, 0, new int[2]));
		// The Mercator square ends at this latitude, so the north-west corner of the world is
		// pixel 0,0.
		assertArrayEquals(new int[]{0, 0}, z1.latLonToPixelsInt(85.05112877980659, -180, new int[2]));
		// A zoom-15 pixel spans 360 / (256 × 2^15) ≈ 4.3e-5 degrees of longitude. Rounding through
		// integer pixels therefore stays inside the 1e-4 tolerance.
		double[] ll = MercatorProjection.forZoom(15).pixelsToLatLon(
				MercatorProjection.forZoom(15).latLonToPixelsInt(40.4168, -3.7038, new int[2])[0],
				MercatorProjection.forZoom(15).latLonToPixelsInt(40.4168, -3.7038, new int[2])[1], new double[2]);
		assertEquals(40.4168, ll[0], 1e-4);
		assertEquals(-3.7038, ll[1], 1e-4);

		// a 1000 x 800 image calibrated on its corners, over lat/lon and over Mercator
		for (String name : new String[]{"Latitude/Longitude", "Mercator"}) {
			// The four corners go in the order north-west, north-east, south-east, south-west.
			// They are pinned to image pixels 0,0 and 1000,800.
			MapProjection p = ProjectionBuilder.build(name, Datums.WGS84, new ImageSize(0, 0, 1000, 800), new Coordinate(41, -4),
					new Coordinate(41, -3), new Coordinate(40, -3), new Coordinate(40, -4), 0, new Coordinate(0, 0));
			assertArrayEquals(name, new int[]{0, 0}, p.latLonToPixelsInt(41, -4, new int[2]));
			assertArrayEquals(name, new int[]{1000, 800}, p.latLonToPixelsInt(40, -3, new int[2]));
			double[] back = p.pixelsToLatLon(500, 400, new double[2]);
			// Longitude is linear in both projections, so the middle pixel column is exactly -3.5.
			assertEquals(-3.5, back[1], 1e-6);
			// Mercator stretches latitude unevenly, so the middle pixel row is only bounded near
			// 40.5, not equal to it.
			assertTrue(name, back[0] > 40.4 && back[0] < 40.6);
		}
	}

	/** Snyder, Map Projections: A Working Manual, p. 269: 40.5 N 73.5 W on Clarke 1866, zone 18. */
	@Test
	public void utmMatchesSnyderAndZonesFollowTheLongitude() {
		EllipsoidFactory clarke = EllipsoidFactory.getEllipsoid("Clarke 1866");
		GridProjection utm = new GridProjection(clarke.getSemiMajorAxis(), clarke.getSemiMinorAxis(), UtmUtils.zoneForLongitude(-73.5), true);
		double[] en = utm.forward(40.5, -73.5, new double[2]);
		// The easting is the 500000 m false easting plus the offset from the zone's central
		// meridian.
		assertEquals(500000 + 127106.5, en[0], 0.5);
		assertEquals(4484124.4, en[1], 0.5);
		// The inverse must recover the input within 1e-7 degrees, about a centimetre.
		double[] back = utm.inverse(en[0], en[1], new double[2]);
		assertEquals(40.5, back[0], 1e-7);
		assertEquals(-73.5, back[1], 1e-7);

		// a map calibrated in a Transverse Mercator given by its parameters is the same grid as UTM zone 30
		MapProjection tm = ProjectionBuilder.build("Transverse Mercator,0,-3,0.9996,500000,0", Datums.WGS84, new ImageSize(0, 0, 1000, 1000),
				new Coordinate(41, -4), new Coordinate(41, -3), new Coordinate(40, -3), new Coordinate(40, -4), 0, new Coordinate(0, 0));
		// The parameters give central meridian -3 and scale 0.9996, which are those of zone 30.
		// The two grids must agree within 1 cm.
		assertArrayEquals(new GridProjection(30, true).forward(40.5, -3.5, new double[2]), tm.latLonToMap(40.5, -3.5, new double[2]), 0.01);
		// swisstopo's worked example of its approximate formulas: 46 2 38.87 N, 8 43 49.79 E is y 700 000, x 100 000
		MapProjection swiss = ProjectionBuilder.build("(SUI) Swiss Grid", Datums.WGS84, new ImageSize(0, 0, 1000, 1000),
				new Coordinate(47, 8), new Coordinate(47, 9), new Coordinate(46, 9), new Coordinate(46, 8), 0, new Coordinate(0, 0));
		// Degrees, minutes and seconds are converted to decimal degrees before the call.
		double[] yx = swiss.latLonToMap(46 + 2 / 60.0 + 38.87 / 3600, 8 + 43 / 60.0 + 49.79 / 3600, new double[2]);
		// Swiss results come back as y then x, so yx[0] is the easting-like y.
		assertEquals(700000, yx[0], 2);
		assertEquals(100000, yx[1], 2);
		// a point on whole minutes, 46 30 N 7 20 E, is y 591 916, x 149 860 by the same formulas
		swiss.latLonToMap(46.5, 7 + 20 / 60.0, yx);
		assertEquals(591916, yx[0], 2);
		assertEquals(149860, yx[1], 2);
		// LINZ's New Zealand Map Grid example: 34.444066 S, 172.739194 E is E 2 487 100.638, N 6 751 049.719
		MapProjection nz = ProjectionBuilder.build("(New Zealand Map Grid)", Datums.WGS84, new ImageSize(0, 0, 1000, 1000),
				new Coordinate(-34, 172), new Coordinate(-34, 173), new Coordinate(-35, 173), new Coordinate(-35, 172), 0, new Coordinate(0, 0));
		en = nz.latLonToMap(-34.444066, 172.739194, en);
		assertEquals(2487100.638, en[0], 0.1);
		assertEquals(6751049.719, en[1], 0.1);
		// The grid from getBounds() must invert the published easting and northing back to the
		// example point.
		double[] ll = nz.getBounds().inverse(2487100.638, 6751049.719, new double[2]);
		assertEquals(-34.444066, ll[0], 1e-6);
		assertEquals(172.739194, ll[1], 1e-6);

		// Worked zone: floor((-3.7 + 180) / 6) + 1 = floor(29.38) + 1 = 30.
		assertEquals(30, UtmUtils.zoneForLongitude(-3.7));
		assertEquals(1, UtmUtils.zoneForLongitude(-180));
		// Longitude 180 stays in zone 60 rather than starting a 61st.
		assertEquals(60, UtmUtils.zoneForLongitude(180));
		// false selects the southern hemisphere. There the northing is counted down from a
		// 10,000,000 m origin, which gives about 7.4 million at 23.55 S.
		double[] south = new GridProjection(23, false).forward(-23.55, -46.63, new double[2]);
		assertEquals(7395000, south[1], 10000);

		// parseUtmZone returns a hemisphere letter and a zone number. 326zz codes are north, 327zz
		// south and 258zz north; other codes give null.
		assertArrayEquals(new Object[]{"N", 30}, MapSourceRegistry.WmsServiceEntry.parseUtmZone("EPSG:32630"));
		assertArrayEquals(new Object[]{"S", 23}, MapSourceRegistry.WmsServiceEntry.parseUtmZone("EPSG:32723"));
		assertArrayEquals(new Object[]{"N", 30}, MapSourceRegistry.WmsServiceEntry.parseUtmZone("EPSG:25830"));
		assertNull(MapSourceRegistry.WmsServiceEntry.parseUtmZone("EPSG:3857"));
		assertNull(MapSourceRegistry.WmsServiceEntry.parseUtmZone("CRS84"));
	}

	/**
	 * Ordnance Survey's Caister Water Tower: ETRS89 52 39 28.8282 N, 1 42 57.8663 E is OSGB36
	 * 52 39 27.2531 N, 1 43 4.5177 E and grid TG 51409 13177 (the Helmert shift is good to a few metres).
	 */
	@Test
	public void datumShiftAndGridReferenceMatchTheOrdnanceSurveyExample() {
		double lat = 52 + 39 / 60.0 + 28.8282 / 3600, lon = 1 + 42 / 60.0 + 57.8663 / 3600;
		Datum osgb = Datums.getDatum("Ordnance Survey Great Britain 1936:7 PARAM");
		double[] out = new double[2];
		// The WGS84/ETRS89 point is shifted into OSGB36. 5e-5 degrees is about 5.5 m of latitude,
		// matching the few-metre accuracy of the Helmert shift.
		osgb.transform(new double[]{lat, lon}, out);
		assertEquals(52 + 39 / 60.0 + 27.2531 / 3600, out[0], 5e-5);
		assertEquals(1 + 43 / 60.0 + 4.5177 / 3600, out[1], 5e-5);

		// The grid reference is built from the untransformed lat/lon. It has the form "letters
		// easting northing", and the tolerance of 5 counts metres.
		String[] ref = new OsGridConverter().toGridReference(lat, lon).split(" ");
		assertEquals("TG", ref[0]);
		assertEquals(51409, Integer.parseInt(ref[1]), 5);
		assertEquals(13177, Integer.parseInt(ref[2]), 5);

		// WGS84 must be found by name and be the first datum listed. An unknown name gives null.
		assertEquals(Datums.WGS84, Datums.getDatum("WGS84"));
		assertEquals(Datums.WGS84, Datums.getDatums()[0]);
		assertNull(Datums.getDatum("No such datum"));
		for (Datum d : Datums.getDatums()) assertTrue(d.toString(), d.name != null && d.ellipsoid != null);
	}

	@Test
	public void tileUrlsFillEveryPlaceholderKind() {
		// build takes x, y, zoom: here x 3, y 5, zoom 4.
		assertEquals("http://t.example/4/3/5.png", UrlBuilders.create("http://t.example/{$z}/{$x}/{$y}.png", null, null).build(3, 5, 4));
		// Quadkey for x 3 (011) and y 5 (101) at zoom 3: each digit is xbit + 2·ybit, giving 2, 1,
		// 3.
		assertEquals("http://t.example/q/213", UrlBuilders.create("http://t.example/q/{$q}", null, null).build(3, 5, 3));
		// TMS row flip, one-based zoom, quadkey split every six digits, server from (x + y) % n
		assertEquals("http://t.example/3/2/5", UrlBuilders.create("http://t.example/{$z}/{$x}/{$y}", new String[]{null, "0", null, null, null}, null).build(2, 2, 3));
		// Zoom 3 is written as 4.
		assertEquals("http://t.example/4", UrlBuilders.create("http://t.example/{$z}", new String[]{null, null, "1", null, null}, null).build(0, 0, 3));
		// Eight zero digits at zoom 8 are split after six, giving "000000/00".
		assertEquals("http://t.example/000000/00", UrlBuilders.create("http://t.example/{$q}", new String[]{null, null, null, "2", null}, null).build(0, 0, 8));
		// (1 + 1) % 3 = 2 picks the third server, "c".
		assertEquals("http://c.t.example/1/1/1", UrlBuilders.create("http://{$s}.t.example/{$z}/{$x}/{$y}", new String[]{null, null, null, null, "3"}, "a,b,c").build(1, 1, 1));

		MapConfig wms = MapSourceRegistry.getInstance().createSource("WMS:w", 5001,
				"http://w.example/wms?SRS=EPSG:4326&BBOX=%f,%f,%f,%f", null, 0, 2, MapSourceRegistry.Projection.MERCATORESFERICA);
		wms.mapFileName = "3.2";
		// At zoom 1, tile 0,0 is the north-west quarter of the world. The box therefore runs from
		// -180 to 0 in longitude and from 0 to the Mercator limit in latitude.
		String url = UrlBuilders.forSource(wms).build(0, 0, 1);
		String[] bbox = url.substring(url.indexOf("BBOX=") + 5).split(",");
		assertEquals(-180, Double.parseDouble(bbox[0]), 1e-3);
		assertEquals(0, Double.parseDouble(bbox[1]), 1e-3);
		assertEquals(0, Double.parseDouble(bbox[2]), 1e-3);
		assertEquals(85.0511, Double.parseDouble(bbox[3]), 1e-3);

		// a UTM WMS asks for the tile holding a point with a box in metres of its zone that holds the point
		MapConfig utm = MapSourceRegistry.getInstance().createUtmSource("WMS:u", 18001,
				"http://w.example/wms?SRS=EPSG:32630&BBOX=%f,%f,%f,%f", null, 8, 12, 30, true);
		utm.mapFileName = "3.2b";
		// levels[2] is paired with zoom 10 below, two levels above the source's minimum of 8.
		// Dividing the pixel by 256 gives the tile that holds the point.
		int[] px = utm.levels[2].getProjection().latLonToPixelsInt(40.4168, -3.7038, new int[2]);
		url = UrlBuilders.forSource(utm).build(px[0] / 256, px[1] / 256, 10);
		bbox = url.substring(url.indexOf("BBOX=") + 5).split(",");
		double[] en = new GridProjection(30, true).forward(40.4168, -3.7038, new double[2]);
		// The box is in zone-30 metres and must contain the point's own UTM easting and northing.
		assertTrue(url, Double.parseDouble(bbox[0]) <= en[0] && en[0] <= Double.parseDouble(bbox[2]));
		assertTrue(url, Double.parseDouble(bbox[1]) <= en[1] && en[1] <= Double.parseDouble(bbox[3]));
	}
}
