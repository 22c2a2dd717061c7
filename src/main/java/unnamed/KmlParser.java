package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads KML and KMZ files into a Track: what TrackExporter.saveKml writes (Document name and
 * description, waypoint Placemarks with a Point and a "##code" styleUrl, one gx:Track per segment
 * plus the same segment again as a LineString) and plain KML with Points and LineStrings.
 */
public class KmlParser {
    private static final Pattern MEDIA = Pattern.compile("<(img|embed)[^>]*src=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL = Pattern.compile("<td>(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Parses a KML stream. path is the file it came from (for the fallback name and relative
     * attachment paths); split cuts long segments as GpxParser does.
     */
    public static Track readKml(String path, InputStream in, boolean split) {
        String base = null;
        if (path != null && new File(path).getParent() != null)
            base = new File(path).getParent() + File.separator;
        return parse(path, in, base, split);
    }

    /**
     * Parses the first .kml entry (doc.kml) of a KMZ archive; attachments in the archive become
     * "jar://<kmz>!<entry>" paths, which MediaAttachment opens.
     */
    public static Track readKmz(String path, boolean split) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(path));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).endsWith(".kml")) {
                    String dir = entry.getName().contains("/") ? entry.getName().substring(0, entry.getName().lastIndexOf('/') + 1) : "";
                    return parse(path, zis, "jar://" + path + "!" + dir, split);
                }
            }
        } catch (Exception e) {
            Log.e("aswings-->", "error reading kmz " + path);
        } finally {
            if (zis != null) try {
                zis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static Track parse(String path, InputStream in, final String attachmentBase, boolean split) {
        final Track track = new Track();
        track.date = null;
        final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        final ArrayList<Track.Segment> lineSegments = new ArrayList<Track.Segment>();
        final boolean[] hasGxTrack = {false};
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            XMLReader xr = spf.newSAXParser().getXMLReader();
            xr.setContentHandler(new DefaultHandler() {
                private final StringBuilder text = new StringBuilder();
                private int depth;
                private int placemarkDepth = -1;
                private String pmName, pmDesc, pmStyle;
                private double[] pmPoint;
                private ArrayList<Long> whens = new ArrayList<Long>();
                private ArrayList<TrackPoint> gxPoints = new ArrayList<TrackPoint>();
                private ArrayList<TrackPoint> linePoints = new ArrayList<TrackPoint>();
                private Date pmTime;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    depth++;
                    text.setLength(0);
                    if ("Placemark".equals(localName)) {
                        placemarkDepth = depth;
                        pmName = pmDesc = pmStyle = null;
                        pmPoint = null;
                        pmTime = null;
                        whens.clear();
                        gxPoints.clear();
                        linePoints.clear();
                    } else if ("Style".equals(localName) || "StyleMap".equals(localName)) {
                        depth += 1000; // names and descriptions inside styles are not ours
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String t = text.toString().trim();
                    text.setLength(0);
                    boolean inPlacemark = placemarkDepth > 0 && depth > placemarkDepth && depth < 1000;
                    if ("Style".equals(localName) || "StyleMap".equals(localName)) {
                        depth -= 1000;
                    } else if (depth > 1000) {
                        // inside a style
                    } else if ("name".equals(localName)) {
                        if (inPlacemark && depth == placemarkDepth + 1) pmName = t;
                        else if (placemarkDepth < 0 && track.date == null && depth == 3) track.date = t;
                    } else if ("description".equals(localName)) {
                        if (inPlacemark && depth == placemarkDepth + 1) pmDesc = t;
                        else if (placemarkDepth < 0 && depth == 3) track.category = t;
                    } else if ("styleUrl".equals(localName) && inPlacemark) {
                        pmStyle = t;
                    } else if ("when".equals(localName) && inPlacemark) {
                        Date d = parseDate(t);
                        whens.add(d != null ? d.getTime() : 0L);
                        if (pmTime == null) pmTime = d;
                    } else if ("coord".equals(localName) && inPlacemark) {
                        double[] c = parseCoord(t.split("\\s+"));
                        if (c != null) gxPoints.add(new TrackPoint(c[0], c[1], (float) c[2], 0L));
                    } else if ("coordinates".equals(localName) && inPlacemark) {
                        String[] tuples = t.split("\\s+");
                        if (tuples.length == 1) {
                            pmPoint = parseCoord(tuples[0].split(","));
                        } else for (String tuple : tuples) {
                            double[] c = parseCoord(tuple.split(","));
                            if (c != null) linePoints.add(new TrackPoint(c[0], c[1], (float) c[2], 0L));
                        }
                    } else if ("Placemark".equals(localName)) {
                        endPlacemark();
                        placemarkDepth = -1;
                    }
                    depth--;
                }

                private void endPlacemark() {
                    if (gxPoints.size() > 0) {
                        hasGxTrack[0] = true;
                        Track.Segment s = newSegment(track, pmName, pmDesc);
                        for (int i = 0; i < gxPoints.size(); i++) {
                            TrackPoint p = gxPoints.get(i);
                            if (i < whens.size()) p.time = whens.get(i);
                            addPoint(track, s, p);
                        }
                    } else if (linePoints.size() > 0) {
                        Track.Segment s = track.new Segment();
                        s.name = pmName;
                        s.comment = pmDesc;
                        s.points.addAll(linePoints);
                        lineSegments.add(s);
                    } else if (pmPoint != null) {
                        int code = 0;
                        if (pmStyle != null) try {
                            code = Integer.parseInt(pmStyle.replace("#", ""));
                        } catch (NumberFormatException e) {
                        }
                        String note = pmDesc;
                        ArrayList<MediaAttachment> media = new ArrayList<MediaAttachment>();
                        if (pmDesc != null) {
                            int table = pmDesc.indexOf("<table border=\"1\">");
                            if (table >= 0) {
                                note = pmDesc.substring(0, table);
                                readAttachments(pmDesc.substring(table), media);
                            }
                        }
                        Waypoint w = new Waypoint(track, 0, 0, pmPoint[0], pmPoint[1], (float) pmPoint[2], pmTime, code,
                                pmName, note != null && note.length() > 0 ? note : null);
                        w.attachments.addAll(media);
                        track.waypoints.add(w);
                        w.sortOrder = track.waypoints.size();
                    }
                }

                private void readAttachments(String html, ArrayList<MediaAttachment> media) {
                    Matcher cell = CELL.matcher(html);
                    while (cell.find()) {
                        String content = cell.group(1).trim();
                        Matcher m = MEDIA.matcher(content);
                        if (m.find()) {
                            String src = m.group(2);
                            String lower = src.toLowerCase(Locale.US);
                            MediaAttachment.MediaType type = MediaAttachment.MediaType.IMAGEN;
                            if (m.group(1).equalsIgnoreCase("embed"))
                                type = lower.endsWith(".mp3") || lower.endsWith(".amr") || lower.endsWith(".ogg") || lower.endsWith(".wav") || lower.endsWith(".m4a")
                                        ? MediaAttachment.MediaType.AUDIO : MediaAttachment.MediaType.VIDEO;
                            media.add(new MediaAttachment(type, attachmentBase != null ? attachmentBase + src : src, 0));
                        } else if (content.length() > 0) {
                            media.add(new MediaAttachment(MediaAttachment.MediaType.TEXTO, content, 0));
                        }
                    }
                }

                private Date parseDate(String s) {
                    try {
                        if (s.endsWith("Z") && s.length() > 20) s = s.substring(0, 19) + "Z"; // drops fractions
                        return utc.parse(s);
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            xr.parse(new InputSource(in));
        } catch (Exception e) {
            if (e.getMessage() != null) Log.e("aswings-->", e.getMessage());
            return null;
        }

        // saveKml writes every segment twice (gx:Track and LineString); the timed copy wins.
        if (!hasGxTrack[0]) {
            for (Track.Segment line : lineSegments) {
                Track.Segment s = newSegment(track, line.name, line.comment);
                for (TrackPoint p : line.points) addPoint(track, s, p);
            }
        }

        if (track.date == null || track.date.length() == 0) {
            track.date = path == null ? "Track AsWings " + System.currentTimeMillis()
                    : new File(path).getName().replaceAll("(?i)\\.km[lz]$", "");
        }
        TrackPoint first = track.firstTrackPoint();
        if (first != null && first.time > 0) track.createdAt = new Date(first.time);

        if (split) return TrackFilter.splitLongTracks(track);
        return track;
    }

    /** KML tuples are longitude, latitude[, altitude]. */
    private static double[] parseCoord(String[] v) {
        try {
            if (v.length < 2) return null;
            return new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : 0.0};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Track.Segment newSegment(Track track, String name, String comment) {
        Track.Segment s = track.new Segment();
        s.name = name != null && name.length() > 0 ? name : "Segment " + (track.segments.size() + 1);
        s.comment = comment;
        track.segments.add(s);
        track.currentSegment = s;
        return s;
    }

    /** Adds the point and widens the track's latitude and longitude bounds. */
    private static void addPoint(Track track, Track.Segment s, TrackPoint p) {
        if (s.points.isEmpty()) s.startTime = p.time;
        s.points.add(p);
        if (p.latitude > track.maxLatitude) track.maxLatitude = p.latitude;
        if (p.latitude < track.minLatitude) track.minLatitude = p.latitude;
        if (p.longitude > track.maxLongitude) track.maxLongitude = p.longitude;
        if (p.longitude < track.minLongitude) track.minLongitude = p.longitude;
    }
}
