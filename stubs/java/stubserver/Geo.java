// Part of the local stand-in server (see StubServer): distances on the sphere, Google's encoded polylines,
// reading an uploaded KMZ into track figures, and a plain route through given points in GraphHopper's reply form.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Geo {
    static final double EARTH_RADIUS = 6371008.8;

    private Geo() {
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial bearing in degrees, 0 = north, clockwise. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Google's encoded polyline (precision 1e5) of lat/lon pairs. */
    static String encodePolyline(List<double[]> latLon) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : latLon) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - pLat);
            encodeValue(sb, lon - pLon);
            pLat = lat;
            pLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> decodePolyline(String s) {
        List<double[]> out = new ArrayList<double[]>();
        int i = 0;
        long lat = 0, lon = 0;
        while (i < s.length()) {
            long[] r = decodeValue(s, i);
            lat += r[0];
            r = decodeValue(s, (int) r[1]);
            lon += r[0];
            i = (int) r[1];
            out.add(new double[] { lat / 1e5, lon / 1e5 });
        }
        return out;
    }

    private static long[] decodeValue(String s, int i) {
        long result = 0;
        int shift = 0, b;
        do {
            if (i >= s.length()) return new long[] { 0, i };
            b = s.charAt(i++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return new long[] { (result & 1) != 0 ? ~(result >> 1) : (result >> 1), i };
    }

    /** What an uploaded track holds, worked out from its KML. */
    static final class TrackFigures {
        String name = "", description = "";
        final List<double[]> points = new ArrayList<double[]>(); // lat, lon, alt, time ms (or -1)
        int waypoints;
        double distance, altMin, altMax, altGain, altLoss;
        long timeTotal, timeAscent, timeDescent, startTime;
        boolean loop;
        String summary = "";
    }

    /** Reads the first .kml of a KMZ (or a bare KML) and works out the figures; null if it holds no track. */
    static TrackFigures readKmz(byte[] data) throws Exception {
        byte[] kml = null;
        if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.getName().toLowerCase(Locale.US).endsWith(".kml")) {
                    kml = readAll(zin);
                    break;
                }
            }
            zin.close();
        } else {
            kml = data;
        }
        if (kml == null) return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(kml));
        TrackFigures t = new TrackFigures();
        Element document = first(doc.getDocumentElement(), "Document");
        Element root = document != null ? document : doc.getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("name")) t.name = n.getTextContent().trim();
            if (n instanceof Element && ((Element) n).getTagName().equals("description")) t.description = n.getTextContent().trim();
        }
        NodeList tracks = doc.getElementsByTagName("gx:Track");
        for (int i = 0; i < tracks.getLength(); i++) {
            Element tr = (Element) tracks.item(i);
            NodeList whens = tr.getElementsByTagName("when");
            NodeList coords = tr.getElementsByTagName("gx:coord");
            for (int j = 0; j < coords.getLength(); j++) {
                String[] c = coords.item(j).getTextContent().trim().split("\\s+");
                if (c.length < 2) continue;
                long time = j < whens.getLength() ? parseTime(whens.item(j).getTextContent().trim()) : -1;
                t.points.add(new double[] { Double.parseDouble(c[1]), Double.parseDouble(c[0]),
                        c.length > 2 ? Double.parseDouble(c[2]) : 0, time });
            }
        }
        if (t.points.isEmpty()) {
            NodeList lines = doc.getElementsByTagName("LineString");
            for (int i = 0; i < lines.getLength(); i++) {
                Element c = first((Element) lines.item(i), "coordinates");
                if (c == null) continue;
                for (String tuple : c.getTextContent().trim().split("\\s+")) {
                    String[] v = tuple.split(",");
                    if (v.length < 2) continue;
                    t.points.add(new double[] { Double.parseDouble(v[1]), Double.parseDouble(v[0]),
                            v.length > 2 ? Double.parseDouble(v[2]) : 0, -1 });
                }
            }
        }
        NodeList marks = doc.getElementsByTagName("Placemark");
        for (int i = 0; i < marks.getLength(); i++) {
            if (first((Element) marks.item(i), "Point") != null) t.waypoints++;
        }
        if (t.points.isEmpty()) return null;
        figure(t);
        return t;
    }

    private static void figure(TrackFigures t) {
        List<double[]> p = t.points;
        t.altMin = Double.MAX_VALUE;
        t.altMax = -Double.MAX_VALUE;
        for (int i = 0; i < p.size(); i++) {
            double[] a = p.get(i);
            t.altMin = Math.min(t.altMin, a[2]);
            t.altMax = Math.max(t.altMax, a[2]);
            if (i == 0) continue;
            double[] b = p.get(i - 1);
            t.distance += distance(b[0], b[1], a[0], a[1]);
            double dAlt = a[2] - b[2];
            long dt = (a[3] >= 0 && b[3] >= 0) ? (long) ((a[3] - b[3]) / 1000) : 0;
            if (dAlt > 0) {
                t.altGain += dAlt;
                t.timeAscent += dt;
            } else if (dAlt < 0) {
                t.altLoss -= dAlt;
                t.timeDescent += dt;
            }
        }
        double[] s = p.get(0), e = p.get(p.size() - 1);
        t.startTime = s[3] >= 0 ? (long) (s[3] / 1000) : System.currentTimeMillis() / 1000;
        t.timeTotal = (s[3] >= 0 && e[3] >= 0) ? (long) ((e[3] - s[3]) / 1000) : 0;
        t.loop = p.size() > 2 && t.distance > 400 && distance(s[0], s[1], e[0], e[1]) < 200;
        // The summary is the track's outline for static-map thumbnails: at most 40 points as "lat,lon|lat,lon...",
        // which stays a valid URL once the app turns each '|' into %7C.
        StringBuilder outline = new StringBuilder();
        int step = Math.max(1, (p.size() + 39) / 40);
        for (int i = 0; i < p.size(); i += step) outline.append(String.format(Locale.US, "%.5f,%.5f|", p.get(i)[0], p.get(i)[1]));
        if ((p.size() - 1) % step != 0) outline.append(String.format(Locale.US, "%.5f,%.5f|", e[0], e[1]));
        t.summary = outline.substring(0, outline.length() - 1);
    }

    static long parseTime(String s) {
        String[] forms = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd HH:mm:ss" };
        for (String form : forms) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(form, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (Exception ignored) {
                // next form
            }
        }
        return -1;
    }

    private static Element first(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Speed in km/h of each GraphHopper vehicle; unknown vehicles walk. */
    static double speedKmh(String vehicle) {
        if (vehicle == null) return 5;
        switch (vehicle) {
            case "car": case "motorcycle": return 50;
            case "small_truck": return 45;
            case "truck": return 40;
            case "scooter": return 30;
            case "racingbike": return 25;
            case "bike": return 15;
            case "mtb": return 12;
            case "hike": return 4;
            default: return 5;
        }
    }

    /**
     * A plain route through the points (lat, lon) in the order given: straight legs, distance by haversine,
     * time from the vehicle's speed, one instruction per leg with the turn at each via point. Texts in Spanish
     * for an "es" locale, else in English.
     */
    static Map<String, Object> route(List<double[]> points, String vehicle, String locale) {
        boolean es = locale != null && locale.toLowerCase(Locale.US).startsWith("es");
        double mps = speedKmh(vehicle) / 3.6;
        List<Object> coords = new ArrayList<Object>();
        for (double[] p : points) {
            List<Object> c = new ArrayList<Object>();
            c.add(p[1]);
            c.add(p[0]);
            coords.add(c);
        }
        List<Object> instructions = new ArrayList<Object>();
        double total = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            double d = distance(a[0], a[1], b[0], b[1]);
            total += d;
            int sign = 0;
            String text;
            if (i == 0) {
                text = (es ? "Dirígete al " : "Head ") + compass(bearing(a[0], a[1], b[0], b[1]), es);
            } else {
                double[] z = points.get(i - 1);
                double turn = bearing(a[0], a[1], b[0], b[1]) - bearing(z[0], z[1], a[0], a[1]);
                while (turn > 180) turn -= 360;
                while (turn <= -180) turn += 360;
                double m = Math.abs(turn);
                int level = m < 15 ? 0 : m < 45 ? 1 : m < 120 ? 2 : 3;
                sign = turn < 0 ? -level : level;
                // Each instruction text names only the turn, with no street, whereas GraphHopper's
                // own texts add the street ("onto ...") and the reply carries a street_name field.
                text = turnText(sign, es);
            }
            List<Object> interval = new ArrayList<Object>();
            interval.add(i);
            interval.add(i + 1);
            instructions.add(Json.obj("distance", round1(d), "sign", sign, "interval", interval, "text", text,
                    "time", (long) (d / mps * 1000)));
        }
        List<Object> last = new ArrayList<Object>();
        last.add(points.size() - 1);
        last.add(points.size() - 1);
        instructions.add(Json.obj("distance", 0.0, "sign", 4, "interval", last,
                "text", es ? "Llegada al destino" : "Arrive at destination", "time", 0));
        // The path has only distance, time, points and instructions, whereas GraphHopper's own
        // path also carries fields such as bbox and snapped_waypoints. Its time comes from one
        // fixed speed per vehicle (speedKmh) instead of the road network.
        Map<String, Object> path = Json.obj("distance", round1(total), "time", (long) (total / mps * 1000),
                "points_encoded", false, "points", Json.obj("type", "LineString", "coordinates", coords),
                "instructions", instructions);
        List<Object> paths = new ArrayList<Object>();
        paths.add(path);
        return Json.obj("paths", paths, "info", Json.obj("copyrights", new ArrayList<Object>()));
    }

    private static double round1(double d) {
        return Math.round(d * 10) / 10.0;
    }

    private static String turnText(int sign, boolean es) {
        if (sign == 0) return es ? "Continúa recto" : "Continue";
        String side = sign < 0 ? (es ? "a la izquierda" : "left") : (es ? "a la derecha" : "right");
        int m = Math.abs(sign);
        if (es) return (m == 1 ? "Gira ligeramente " : m == 2 ? "Gira " : "Gira bruscamente ") + side;
        return (m == 1 ? "Turn slight " : m == 2 ? "Turn " : "Turn sharp ") + side;
    }

    private static String compass(double b, boolean es) {
        String[] en = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
        String[] sp = { "norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste" };
        int i = (int) Math.round(b / 45) % 8;
        return es ? sp[i] : en[i];
    }
}
