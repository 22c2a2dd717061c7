// Part of the local stand-in server (see StubServer): the images it draws from each request (map tiles that
// show their own z/x/y, WMS maps of a bounding box, static-map thumbnails of a path, club logos, site-type
// icons and pictures named in descriptions). Nothing is a stored answer.
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Images {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    static Color colorOf(String name) {
        int h = name == null ? 0 : name.hashCode();
        return Color.getHSBColor((h & 0xffff) / 65536f, 0.35f, 0.95f);
    }

    /** A map tile: a colour per source, a border, and its z/x/y with the latitude/longitude of its corner. */
    static byte[] tile(String source, int z, int x, int y, String format) throws Exception {
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(im, colorOf(source));
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        double n = Math.PI - 2 * Math.PI * y / Math.pow(2, z);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        double lon = x / Math.pow(2, z) * 360 - 180;
        text(g, z + "/" + x + "/" + y, 20, 118, 22);
        text(g, source, 20, 150, 12);
        text(g, String.format(Locale.US, "%.4f, %.4f", lat, lon), 8, 16, 11);
        return encode(im, format);
    }

    /** A WMS map: the bounding box's grid and edges, the layers and the projection asked for. */
    static byte[] wmsMap(String layers, String srs, double[] bbox, int w, int h, String format) throws Exception {
        w = Math.max(1, Math.min(w, 4096));
        h = Math.max(1, Math.min(h, 4096));
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(im, colorOf(layers));
        g.setColor(Color.GRAY);
        double spanX = bbox[2] - bbox[0], spanY = bbox[3] - bbox[1];
        double step = Math.pow(10, Math.floor(Math.log10(Math.max(spanX, 1e-9))));
        for (double gx = Math.ceil(bbox[0] / step) * step; gx <= bbox[2]; gx += step) {
            int px = (int) ((gx - bbox[0]) / spanX * w);
            g.drawLine(px, 0, px, h);
        }
        for (double gy = Math.ceil(bbox[1] / step) * step; gy <= bbox[3]; gy += step) {
            int py = h - (int) ((gy - bbox[1]) / spanY * h);
            g.drawLine(0, py, w, py);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        text(g, layers + " " + srs, 6, 16, 11);
        text(g, String.format(Locale.US, "%.5f,%.5f", bbox[0], bbox[3]), 6, 32, 10);
        text(g, String.format(Locale.US, "%.5f,%.5f", bbox[2], bbox[1]), 6, h - 8, 10);
        return encode(im, format);
    }

    /**
     * A static-map thumbnail: the path given as Google's "color:..|weight:..|enc:<polyline>" or as
     * "lat,lon|lat,lon..." fitted into the picture, with its start and end marked.
     */
    static byte[] staticMap(int w, int h, List<String> paths) throws Exception {
        w = Math.max(1, Math.min(w, 2048));
        h = Math.max(1, Math.min(h, 2048));
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(im, new Color(0xEE, 0xEA, 0xE0));
        List<List<double[]>> lines = new ArrayList<List<double[]>>();
        List<Color> colors = new ArrayList<Color>();
        List<Float> weights = new ArrayList<Float>();
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (String path : paths) {
            Color color = Color.BLUE;
            // A path with no weight is drawn 3 pixels wide here, while Google's Static Maps API
            // draws it 5 pixels wide when no weight is given.
            float weight = 3;
            List<double[]> pts = new ArrayList<double[]>();
            for (String part : path.split("\\|")) {
                if (part.startsWith("color:")) color = parseColor(part.substring(6));
                else if (part.startsWith("weight:")) weight = Float.parseFloat(part.substring(7));
                else if (part.startsWith("enc:")) pts.addAll(Geo.decodePolyline(part.substring(4)));
                else if (part.contains(",")) {
                    String[] c = part.split(",");
                    pts.add(new double[] { Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim()) });
                }
            }
            for (double[] p : pts) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLon = Math.min(minLon, p[1]);
                maxLon = Math.max(maxLon, p[1]);
            }
            lines.add(pts);
            colors.add(color);
            weights.add(weight);
        }
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max((maxLon - minLon) * cos, 1e-6), spanY = Math.max(maxLat - minLat, 1e-6);
        double scale = Math.min((w - 12) / spanX, (h - 12) / spanY);
        double ox = (w - spanX * scale) / 2, oy = (h - spanY * scale) / 2;
        for (int i = 0; i < lines.size(); i++) {
            List<double[]> pts = lines.get(i);
            if (pts.isEmpty()) continue;
            Path2D.Double line = new Path2D.Double();
            for (int j = 0; j < pts.size(); j++) {
                double px = ox + (pts.get(j)[1] - minLon) * cos * scale;
                double py = h - (oy + (pts.get(j)[0] - minLat) * scale);
                if (j == 0) line.moveTo(px, py);
                else line.lineTo(px, py);
            }
            g.setColor(colors.get(i));
            g.setStroke(new BasicStroke(weights.get(i), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(line);
            // This stub puts a green start dot and a red end dot on every path it draws, while
            // Google's Static Maps API draws markers only where the request asks for them.
            dot(g, ox + (pts.get(0)[1] - minLon) * cos * scale, h - (oy + (pts.get(0)[0] - minLat) * scale), Color.GREEN);
            double[] e = pts.get(pts.size() - 1);
            dot(g, ox + (e[1] - minLon) * cos * scale, h - (oy + (e[0] - minLat) * scale), Color.RED);
        }
        return encode(im, "png");
    }

    /** A club logo: a disc in the club's colour with its initials. */
    static byte[] logo(String name, String format) throws Exception {
        BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(im, null);
        g.setColor(colorOf(name).darker());
        g.fillOval(2, 2, 92, 92);
        g.setColor(Color.WHITE);
        text(g, initials(name), 20, 60, 30);
        return encode(im, format);
    }

    /** A site-type icon: a pin in the type's colour with its first letter. */
    static byte[] icon(String name, String format) throws Exception {
        BufferedImage im = new BufferedImage(32, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(im, null);
        g.setColor(colorOf(name).darker());
        g.fillOval(2, 2, 28, 28);
        g.fillPolygon(new int[] { 6, 26, 16 }, new int[] { 22, 22, 39 }, 3);
        g.setColor(Color.WHITE);
        text(g, initials(name).substring(0, 1), 10, 22, 16);
        return encode(im, format);
    }

    /** A picture named in a description: a frame in the name's colour with the name written in it. */
    static byte[] picture(String name, String format) throws Exception {
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(im, colorOf(name));
        g.setColor(Color.DARK_GRAY);
        g.drawRect(4, 4, 311, 231);
        text(g, name, 14, 124, 14);
        return encode(im, format);
    }

    private static String initials(String name) {
        String base = name.replaceAll("\\.[A-Za-z]+$", "").replaceAll("^aw_filtro_", "");
        StringBuilder sb = new StringBuilder();
        for (String w : base.split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 0 && sb.length() < 2) sb.append(Character.toUpperCase(w.charAt(0)));
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    /**
     * Only hex colours are read here, so a colour name such as "red" falls back to blue in this
     * stub, while Google's Static Maps API also accepts a set of colour names for a path.
     */
    private static Color parseColor(String s) {
        try {
            String hex = s.startsWith("0x") ? s.substring(2) : s;
            long v = Long.parseLong(hex, 16);
            if (hex.length() == 8) return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
            return new Color((int) v);
        } catch (Exception e) {
            return Color.BLUE;
        }
    }

    private static void dot(Graphics2D g, double x, double y, Color c) {
        g.setColor(c);
        g.fillOval((int) x - 3, (int) y - 3, 7, 7);
    }

    private static Graphics2D start(BufferedImage im, Color background) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, im.getWidth(), im.getHeight());
        }
        g.setColor(Color.BLACK);
        return g;
    }

    private static void text(Graphics2D g, String s, int x, int y, int size) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.drawString(s, x, y);
        } catch (Throwable noFonts) {
            // a host without fonts still gets the drawing, without its words
        }
    }

    private static byte[] encode(BufferedImage im, String format) throws Exception {
        String f = format == null ? "png" : format.toLowerCase(Locale.US);
        f = f.contains("jp") ? "jpg" : f.contains("gif") ? "gif" : "png";
        BufferedImage out = im;
        if (f.equals("jpg") && im.getType() != BufferedImage.TYPE_INT_RGB) {
            out = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, im.getWidth(), im.getHeight());
            g.drawImage(im, 0, 0, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, f, bytes);
        return bytes.toByteArray();
    }
}
