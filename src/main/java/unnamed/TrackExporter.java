/*
 * Writes a recorded Track out as GPX or KML text, either to a file in a given directory or, for
 * GPX, into an in-memory byte stream. saveGpx and gpxToStream only open the output and hand a
 * Writer to writeGpx, which emits the metadata, waypoints and segments; saveKml writes its own KML
 * and, when media are included, packs a working folder into a .kmz. Both writers hold the track's
 * pointLock read lock while walking waypoints and its segmentLock read lock while walking
 * segments. describeTrack supplies the HTML summary placed in the GPX track description, and both
 * save methods record the output path in track.description.
 */
package unnamed;

import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseIntArray;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.HeartLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stateless holder of static export helpers; every method takes what it needs as arguments or
 * reads app-wide settings and resources through Aplicacion.instance.
 */
public class TrackExporter {
    /**
     * Strips characters that file systems commonly reject and turns line feeds into underscores;
     * all other characters, spaces included, pass through. For example "Day 1: hills/valley\nend"
     * becomes "Day 1 hillsvalley_end". A null input throws, which is why both save methods replace
     * a null track.date with an empty string first.
     */
    public static String sanitizeFileName(String input) {
        return input.replace("<","").replace(">","").replace("\"","").replace("\'","").replace(":","").replace("?","").replace("/","").replace("|","").replace("*","").replace('\n','_');
    }

    /**
     * Builds the file name from the sanitised track.date, two underscores and the creation time,
     * then streams the GPX into that file through writeGpx. dirPath is joined by plain
     * concatenation, so it must already end with a separator. Returns false when the file cannot
     * be opened or writing fails; the cause is only logged.
     */
    public static boolean saveGpx(String dirPath, Track track) {
        String dateStr;
        String path;
        // Pattern gives four-digit year, month, day, an underscore, then hour and minute on the
        // 24-hour clock; no zone is set, so it uses the device default, unlike the UTC stamps
        // written inside the file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH);
        if (track.createdAt == null)
            dateStr = sdf.format(new Date());
        else
            dateStr = sdf.format(track.createdAt);

        // track.date is written back as empty, so the sanitiser never sees null; an untitled track
        // yields a file name that starts with the two underscores.
        if (track.date == null)
            track.date = "";
        // With dirPath ending in a separator and a title of "Ride", the name is that directory,
        // then "Ride__", the stamp and ".gpx".
        path = dirPath + sanitizeFileName(track.date)+"__"+dateStr+ ".gpx";
        boolean ok;
        try {
            FileOutputStream fout = new FileOutputStream(path);
            // Only reached once the file could be opened, so track.description holds a path that
            // really exists.
            track.description = path;
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
            // On success writeGpx has already closed the writer, which flushes the text and closes
            // the file stream.
            ok = writeGpx(track, bw, "UTF-8");
            if (!ok) bw.close();
        } catch (Exception e) {
            Log.e("aswings-->", "error creando tracklog:" + path);
            ok=false;
        }
        return ok;
    }

    /**
     * Produces the same GPX as saveGpx but kept in memory, in the caller's chosen encoding.
     * writeGpx closes the writer on success, which flushes the buffered text into the byte stream,
     * so the returned bytes are complete. Null means either the encoding could not be set up or
     * writeGpx returned false.
     */
    public static ByteArrayOutputStream gpxToStream(Track track, String sEncoding) {
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout, sEncoding));
            if (!writeGpx(track, bw, sEncoding)) fout = null;
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error creando tracklog:");
            fout = null;
        }
        return fout;
    }

    /**
     * Writes a whole GPX 1.1 document: XML header, metadata with name, optional description, time
     * and bounds, then one wpt per waypoint and, if any segment exists, a single trk with one
     * trkseg per segment. Returns true only after the closing tag is written and the writer
     * closed; any exception inside is logged and turned into false. sEncoding is only echoed into
     * the XML declaration, so it must match the encoding the Writer actually uses.
     */
    public static boolean writeGpx(Track track, Writer bw, String sEncoding) throws Exception {

        // Every timestamp in the file uses this pattern in UTC with a literal Z suffix, which is
        // why the zone is forced; the same formatter serves the metadata time, waypoint times and
        // track point times.
        SimpleDateFormat sdfFilename = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdfFilename.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fecha;
        if (track.createdAt == null)
            fecha = sdfFilename.format(new Date());
        else
            fecha = sdfFilename.format(track.createdAt);

        double[] bounds;

        try {

            //cabecera del fichero
            bw.write("<?xml version=\"1.0\" encoding=\"" + sEncoding + "\" standalone=\"no\" ?>\n");
            // Besides the default GPX namespace, the gpxtpx prefix is declared here because track
            // points later carry heart-rate values in that namespace.
            bw.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"");
            bw.write(" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"");
            // The creator attribute is the text of an app string resource, so it follows the
            // device language.
            bw.write(" creator=\"" + Aplicacion.instance.getString(R.string.msg_acercade0) + "\" version=\"1.1\"");
            bw.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            bw.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

            //body
            //Metadata
            bw.write("<metadata>\n<name><![CDATA[");

            // Falls back to a fixed name when track.date is blank, so the metadata name is never
            // empty. Titles go inside CDATA, so characters such as < or & in user text need no
            // escaping.
            bw.write(track.date != null && track.date.trim().length() > 0 ? track.date : "AsWings Track");

            bw.write("]]></name>\n");

            // The desc element appears only when the category has non-blank text.
            if (track.category != null && track.category.trim().length() > 0) {
                bw.write("<desc><![CDATA[");
                bw.write(track.category);
                bw.write("]]></desc>\n");
            }

            bw.write("<link href=\"http://www.tracklogs.example\">\n<text>OruxMaps</text>\n</link>\n");

            bw.write("<time>"+fecha+"</time>");

            // computeBounds returns null when no segment holds a point, and then the bounds
            // element is left out. Array order is min latitude, max latitude, min longitude, max
            // longitude, each written with seven decimals under Locale.US so the separator is
            // always a dot.
            bounds = computeBounds(track.segments);
            if (bounds != null) {
                bw.write("<bounds maxlat=\"" + String.format(Locale.US, "%.7f", bounds[1]) + "\" maxlon=\"" + String.format(Locale.US, "%.7f", bounds[3]) + "\" minlat=\"" + String.format(Locale.US, "%.7f", bounds[0]) + "\" minlon=\"" + String.format(Locale.US, "%.7f", bounds[2]) + "\"/>\n");
            }

            bw.write("</metadata>\n");

            //waypoints
            try {
                // The read lock is taken once for the whole waypoint loop and released in finally,
                // so a write that throws midway still unlocks it before the outer catch runs.
                track.pointLock.readLock().lock();

                for (Waypoint poi : track.waypoints) {
                    bw.write("<wpt lat=\"" + String.format(Locale.US, "%.7f", poi.latitude) + "\" lon=\"" + String.format(Locale.US, "%.7f", poi.longitude) + "\">\n");

                    // Altitude is always written, with two decimals, even for waypoints whose time
                    // is unset.
                    bw.write("<ele>" + String.format(Locale.US, "%.2f", poi.altitude) + "</ele>\n");
                    // A waypoint without a date simply gets no time element.
                    if (poi.date != null) {
                        bw.write("<time>"+sdfFilename.format(poi.date)+"</time>\n");
                    }
                    bw.write("<name><![CDATA[");
                    // Blank or null labels become "Waypoint", so every wpt has a name.
                    bw.write(poi.label!=null && poi.label.trim().length()>0 ? poi.label : "Waypoint");
                    bw.write("]]></name>\n");
                    // desc appears only when the note has non-blank text.
                    if (poi.note != null && poi.note.trim().length() > 0) {
                        bw.write("<desc><![CDATA[");
                        bw.write(poi.note!=null ? poi.note : "");
                        bw.write("]]></desc>\n");
                    }
                    bw.write("<sym>Waypoint</sym>\n");


                    // type carries the readable type name, while the ICON extension below stores
                    // String.valueOf(poi.type).
                    bw.write("<type>");
                    bw.write(poi.getTypeName());
                    bw.write("</type>\n");
                    bw.write("<extensions>\n");

                    bw.write("<om:oruxmapsextensions xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
                    bw.write("<om:ext type=\"ICON\" subtype=\"0\">");
                    bw.write(String.valueOf(poi.type));
                    bw.write("</om:ext>\n");
                    //Ficheros adjuntos del Waypoint
                    for (MediaAttachment att : poi.attachments) {
                        // Each attachment becomes one extension entry whose type attribute is the
                        // attachment type's name and whose text is its file path.
                        bw.write("<om:ext type=\""+att.type.toString()+"\" subtype=\"0\">");
                        bw.write(att.getPath());
                        bw.write("</om:ext>\n");
                    }
                    bw.write("</om:oruxmapsextensions>\n");

                    bw.write("</extensions>\n");
                    bw.write("</wpt>\n");
                }
            } finally {
                track.pointLock.readLock().unlock();
            }

            // Fetched once before the segment loop; when the track has no session, track points
            // carry no extensions at all.
            RouteTrack hrLog = track.getSession();
            // The trk element is only written when at least one segment exists, so a waypoint-only
            // track yields a file with just metadata and wpt elements.
            if (track.segments != null && track.segments.size() > 0) {
                bw.write("<trk>\n<name><![CDATA["+(track.date!=null ? track.date : "")+"]]></name>\n");
                // The description is the HTML summary built by describeTrack, wrapped in CDATA.
                bw.write("<desc><![CDATA["+describeTrack(track)+"]]></desc>\n");
                try {
                    track.segmentLock.readLock().lock();
                    // One trkseg per segment, with segmentLock's read lock held for the whole loop
                    // and released in finally.
                    for (Track.Segment trackSegment : track.segments) {
                        bw.write("<trkseg>\n");
                        for (TrackPoint trackPoint : trackSegment.points) {

                            bw.write("<trkpt lat=\"" + String.format(Locale.US, "%.7f", trackPoint.latitude) + "\" lon=\"" + String.format(Locale.US, "%.7f", trackPoint.longitude) + "\">\n");

                            //write data
                            bw.write("<ele>" + String.format(Locale.US, "%.2f", trackPoint.altitude) + "</ele>\n");
                            // A time of 0 or less is treated as missing and left out. format
                            // receives the millisecond long directly, which DateFormat accepts as
                            // a Number.
                            if (trackPoint.time > 0)
                                bw.write("<time>"+sdfFilename.format(trackPoint.time)+"</time>\n");
                            if (hrLog != null) {
                                // Heart rate is looked up at the point's own time; only positive
                                // values produce an extension block, so points without a reading
                                // stay plain.
                                int value = hrLog.valueAtTime(trackPoint.time);
                                if (value > 0) {
                                    bw.write("<extensions><gpxtpx:TrackPointExtension>\n");
                                    if (value > 0) {
                                        bw.write("<gpxtpx:hr>");
                                        bw.write(String.valueOf(value));
                                        bw.write("</gpxtpx:hr>\n");
                                    }
                                    bw.write("</gpxtpx:TrackPointExtension></extensions>\n");
                                }
                            }
                            bw.write("</trkpt>\n");


                        }
                        bw.write("</trkseg>\n");
                    }
                } finally {
                    track.segmentLock.readLock().unlock();
                }
                bw.write("</trk>\n");
            }
            bw.write("</gpx>\n");
            // Closing flushes the BufferedWriter and closes the stream beneath it; saveGpx and
            // gpxToStream rely on this to get their output written.
            bw.close();


            return true;
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error creando tracklog");
        }
        return false;
    }

    /**
     * Writes the track as KML: shared line styles, one icon style per waypoint type, then three
     * folders holding waypoints, timed gx:Track segments and plain LineString paths. With withData
     * false the result is one .kml file; with withData true a folder named like that file is made,
     * attachments are copied into its files subfolder, doc.kml is written beside it, and the
     * folder is zipped into a .kmz and deleted. iconImages, resizeImages and
     * absoluteInfoWindowSize only matter when withData is true. Returns false on any failure.
     */
    public static boolean saveKml(String dirPath, Track track, boolean withData, boolean iconImages, boolean resizeImages, boolean absoluteInfoWindowSize) {
        String dateStr;
        // sdfDate builds the file name in the device zone; sdfFilename below formats the UTC when
        // elements of each gx:Track.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.US);

        SimpleDateFormat sdfFilename = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdfFilename.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (track.createdAt == null)
            dateStr = sdfDate.format(new Date());
        else
            dateStr = sdfDate.format(track.createdAt);

            if (track.date == null)
                track.date = "";
        // Same null-to-empty rule for track.date as in saveGpx, so the name can be sanitised.
        String fname = sanitizeFileName(track.date);
        String filePath = dirPath;
        File files=null;
        FileOutputStream fout = null;
        boolean ok;
            try {
                if (withData) {
                    // The folder name matches the .kml file name without its extension; mkdir
                    // fails if the folder already exists, and the thrown exception makes the
                    // method return false.
                    File dir = new File(dirPath + fname+"__"+dateStr);
                    if (!dir.mkdir()) throw new Exception("aswings--> error creating dir");
                    files = new File(dir, "files");
                    // Attachments are copied here and referenced as files/ plus their name, so the
                    // relative links still resolve inside the .kmz.
                    files.mkdir();
                    filePath = dir.getAbsolutePath() + File.separator + "doc.kml";
                } else {
                    filePath = dirPath + fname + "__" + dateStr + ".kml";
                }

                fout = new FileOutputStream(filePath);
                // When withData is true this is replaced by the .kmz path once zipping is done.
                track.description = filePath;
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF8"));

                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                // The gx namespace is declared because the Tracks folder uses gx:Track and
                // gx:coord.
                bw.write("<kml xmlns=\"http://earth.google.com/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
                bw.write("<Document>\n");


                bw.write("<name><![CDATA[" + (track.date != null ? track.date : "") + "]]></name>\n");
                bw.write("<description><![CDATA[" + (track.category != null ? track.category : "") + "]]></description>\n");


                //multitrack canales
                bw.write("<StyleMap id=\"multiTrack\"><Pair><key>normal</key><styleUrl>#multiTrack_n</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#multiTrack_h</styleUrl></Pair></StyleMap>\n");
                // Normal and highlight styles for the multiTrack map written just above; they
                // differ only in icon scale and line width, 6 versus 8, and every Placemark in the
                // Tracks folder points to the map.
                bw.write("<Style id=\"multiTrack_n\"><IconStyle><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>99ffac59</color><width>6</width></LineStyle></Style>\n");
                bw.write("<Style id=\"multiTrack_h\"><IconStyle><scale>1.2</scale><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>99ffac59</color><width>8</width></LineStyle></Style>\n");

                // Used as a set of waypoint type codes whose Style is already written; get with
                // default -1 tests membership, so each type gets one Style however many waypoints
                // share it.
                SparseIntArray styles = new SparseIntArray();

                try {
                    track.pointLock.readLock().lock();
                    for (Waypoint poi : track.waypoints) {
                        if (styles.get(poi.type.code, -1) == -1) {
                            // one style per waypoint icon type
                            try {
                                // The Style id is the type's string form, matched by the styleUrl
                                // written for each Placemark below. The code is only recorded
                                // after the write succeeds, so a failed write is tried again at
                                // the next waypoint of that type.
                                bw.write("<Style id=\""
                                        + poi.type
                                        + "\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text></BalloonStyle><IconStyle><Icon><href>" +
                                        poi.type.iconUrl +  "</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode><hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0.5\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>\n"

                                );
                                styles.put(poi.type.code, poi.type.code);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    track.pointLock.readLock().unlock();
                }

                //Waypoints
                bw.write("<Folder>\n");
                bw.write("<name>Waypoints</name>\n");
                try {
                    track.pointLock.readLock().lock();

                    // The read lock is taken again for this second pass over the same waypoints,
                    // since the first pass released it.
                    for (Waypoint poi : track.waypoints) {
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[" + (poi.label != null ? poi.label : "") + "]]></name>\n");
                        // Waypoints of the RUTA_AW category get neither description nor styleUrl,
                        // only their name and point.
                        if (poi.type.category != Waypoint.Category.RUTA_AW) {
                            bw.write("<description><![CDATA[");
                            bw.write(poi.note != null ? poi.note: "");

                            //Imágenes y otros ficheros del Waypoint
                            if (withData && poi.attachments.size() > 0) {
                                bw.write("<table border=\"1\">\n");
                                for (MediaAttachment att : poi.attachments) {
                                    // The last piece of the path is the file name used both for
                                    // the copy inside files and for the relative link; a path
                                    // ending in photos/a.jpg gives a.jpg and src files/a.jpg.
                                    String[] s = att.getPath().split(File.separator);
                                    if (s.length > 0) {
                                        bw.write("<tr><td>\n");
                                        switch (att.type) {
                                            case IMAGEN:
                                                // Images are only copied and shown when iconImages
                                                // is set; with resizeImages the file goes through
                                                // FileHelper.writeDecodedFile instead of a straight
                                                // copy. A failed copy drops the img tag but keeps
                                                // the empty cell.
                                                if (iconImages) {
                                                    try{
                                                    if(resizeImages) FileHelper.writeDecodedFile(att.getPath(), files.getAbsolutePath() + File.separator + s[s.length - 1], 1024);
                                                    else FileHelper.copyFile(att.getPath(), files.getAbsolutePath() + File.separator + s[s.length - 1]);
                                                    bw.write("<img width=\"320\" src=\"files/" + s[s.length - 1] + "\" />");
                                                    } catch (Exception e){

                                                    }
                                                }
                                                break;
                                            case AUDIO:
                                            case VIDEO:
                                                // Audio and video are copied and embedded only when
                                                // absoluteInfoWindowSize is set; otherwise the user
                                                // gets a toast naming the file and the cell stays
                                                // empty.
                                                if (absoluteInfoWindowSize) {
                                                    try {
                                                        FileHelper.copyFile(att.getPath(), files.getAbsolutePath() + File.separator + s[s.length - 1]);
                                                        bw.write("<embed src=\"files/" + s[s.length - 1] + "\" />");
                                                    } catch (Exception e){
                                                    }
                                                } else
                                                    Aplicacion.instance.showToast(Aplicacion.instance.getString(R.string.aw_no_video, s[s.length - 1]), 0);
                                                break;
                                            case TEXTO: {
                                                // Text attachments put the path string itself into
                                                // the cell, not the file's contents.
                                                bw.write(att.getPath());
                                            } break;
                                        }
                                        bw.write("</td></tr>\n");
                                    }
                                }
                                bw.write("</table>\n");
                            }

                            bw.write("]]></description>\n");
                            // Points at the per-type Style written in the first pass over the
                            // waypoints.
                            bw.write("<styleUrl>#" + poi.type + "</styleUrl>\n");
                        }
                        bw.write("<Point>\n");
                        bw.write("<altitudeMode>");
                        // The altitude mode comes from the clampAltitude setting and is shared by
                        // waypoint points and path lines.
                        bw.write(Aplicacion.instance.settings.clampAltitude?"clampToGround":"absolute");
                        bw.write("</altitudeMode>\n");
                        // KML order is longitude, latitude, altitude. Latitude and longitude use
                        // Double's own string form, which always uses a dot, while altitude uses
                        // Locale.US with two decimals.
                        bw.write("<coordinates>" + poi.longitude + "," + poi.latitude + "," + String.format(Locale.US, "%.2f", poi.altitude) + "</coordinates>\n");
                        bw.write("</Point>\n");
                        bw.write("</Placemark>\n");
                    }
                } finally {
                    track.pointLock.readLock().unlock();
                }
                bw.write("<visibility>1</visibility>\n");
                bw.write("</Folder>\n");

                //Tracks
                bw.write("<Folder>\n");
                bw.write("<name>Tracks</name>\n");

                try {
                    track.segmentLock.readLock().lock();
                    for (Track.Segment trackSegment : track.segments) {
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[" + (trackSegment.name != null ? trackSegment.name : "") + "]]></name>\n");
                        bw.write("<description><![CDATA[" + (trackSegment.comment != null ? trackSegment.comment : "") + "]]></description>\n");
                        bw.write("<styleUrl>#multiTrack</styleUrl>\n");
                        bw.write("<gx:Track>\n");
                        // gx:Track expects all when elements before the gx:coord elements, in
                        // matching order, so one pass fills two buffers that are then written one
                        // after the other; the n-th when pairs with the n-th coord.
                        StringBuffer sb = new StringBuffer();
                        StringBuffer sbc = new StringBuffer();
                        for (TrackPoint trackPoint : trackSegment.points) {
                            // Times come from the UTC formatter, just as in the GPX output.
                            sb.append("<when>").append(sdfFilename.format(trackPoint.time)).append("</when>\n");
                            sbc.append("<gx:coord>").append(trackPoint.longitude).append(" ").append(trackPoint.latitude).append(" ").append(String.format(Locale.US, "%.2f", trackPoint.altitude)).append("</gx:coord>\n");
                        }
                        bw.write(sb.toString());
                        bw.write(sbc.toString());
                        bw.write("</gx:Track>\n");
                        bw.write("</Placemark>\n");
                    }
                } finally {
                    track.segmentLock.readLock().unlock();
                }

                bw.write("<open>0</open>\n");
                bw.write("<visibility>1</visibility>\n");
                bw.write("</Folder>\n");

                //Paths
                bw.write("<Folder>\n");
                bw.write("<name>Paths</name>\n");

                try {
                    track.segmentLock.readLock().lock();

                    // Second rendering of the same segments as one LineString each, with a fixed
                    // magenta-like line style, no timestamps and tessellate set.
                    for (Track.Segment trackSegment : track.segments) {
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[" + (trackSegment.name != null ? trackSegment.name : "") + "]]></name>\n");
                        bw.write("<description><![CDATA[" + (trackSegment.comment != null ? trackSegment.comment : "") + "]]></description>\n");

                        bw.write("<MultiGeometry>\n");
                        bw.write("<LineString>\n");
                        bw.write("<altitudeMode>");
                        bw.write(Aplicacion.instance.settings.clampAltitude?"clampToGround":"absolute");
                        bw.write("</altitudeMode>\n");
                        bw.write("<coordinates>\n");
                        for (TrackPoint trackPoint : trackSegment.points) {
                            bw.write(trackPoint.longitude + "," + trackPoint.latitude + "," + String.format(Locale.US, "%.2f", trackPoint.altitude) + "\n");
                        }
                        bw.write("</coordinates>\n");
                        bw.write("<tessellate>1</tessellate>\n");
                        bw.write("</LineString>\n");
                        bw.write("</MultiGeometry>\n");
                        bw.write("<Style><LineStyle><color>FFE600E6</color><width>4</width></LineStyle></Style>\n");
                        bw.write("</Placemark>\n");
                    }
                } finally {
                    track.segmentLock.readLock().unlock();
                }

                bw.write("<open>0</open>\n");
                bw.write("<visibility>1</visibility>\n");
                bw.write("</Folder>\n");

                // The document itself opens expanded, while the Tracks and Paths folders were
                // written closed.
                bw.write("<open>1</open>\n");
                bw.write("<visibility>1</visibility>\n");

                bw.write(" </Document>\n");
                bw.write("</kml>\n");

                // Closing here flushes doc.kml to disk before the zip step reads the folder.
                bw.close();

                if (withData) {
                    // pack the folder into a .kmz and remove it
                    track.description = files.getParentFile().getParent() + File.separator + files.getParentFile().getName()+".kmz";
                    ZipUtils.zipDirectory(files.getParent(), track.description,false);

                    // The working folder, with doc.kml and the copied files, is removed once its
                    // contents are in the archive.
                    deleteRecursively(files.getParentFile());
                }
                ok=true;
            } catch (Exception e) {
                Log.e("aswings-->", "error creando tracklog:" + filePath);
                // Releases the file handle if the stream had been opened before the failure.
                if (fout != null) try { fout.close(); } catch (Exception ignored) { }
                ok=false;
            }

        return ok;
    }
    /**
     * Deletes children before the directory itself, since File.delete on a directory only succeeds
     * once it is empty.
     */
    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) deleteRecursively(c);
            f.delete();
        } else {
            f.delete();
        }
    }

    /**
     * Builds an HTML summary of the whole track for the GPX track description: title, first and
     * last point times, distance, durations, speeds, altitudes, climb rates and, when a heart-rate
     * session exists, pulse and calories. Labels come from string resources and values pass
     * through the units, factors and speed converter in the app settings, so the text follows the
     * user's current preferences.
     */
    public static String describeTrack(Track track) {
        // df pads hours and minutes to two digits; df1 keeps at most one decimal, so 12.34 prints
        // as 12.3 and 5.0 as 5.
        DecimalFormat df = new DecimalFormat("00");
        DecimalFormat df1 = new DecimalFormat("#.#");
        StringBuilder sb = new StringBuilder();
        Aplicacion app = Aplicacion.instance;
        final Resources res = app.getResources();

        sb.append("<h1>AsWings</h1><br />");
        sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
        sb.append("<h2>").append(res.getString(R.string.nombre)).append(": ").append(track.date).append("</h2><br />");

        // Start and end lines are left out when the track has no first or last point.
        TrackPoint pt = track.firstTrackPoint();
        if (pt != null) {
            sb.append("<p>").append(res.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", pt.time)).append("</p>");
        }
        pt = track.lastTrackPoint();
        if (pt != null) {
            sb.append("<p>").append(res.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", pt.time)).append("</p>");
        }

        // Distance is scaled by distanceFactor and followed by the total duration as hours:minutes
        // in brackets.
        sb.append("<p>").append(res.getString(R.string.pref_dash_dist)).append(": ").append(
                (df1.format(track.distance * app.settings.distanceFactor) + app.settings.distanceUnit
                        + " (" + df.format(track.duration / 3600000) + ":" + df.format((int) (track.duration - 3600000 * (track.duration / 3600000)) / 60000) + ")")
        ).append("</p>");

        // This moving time is duration minus pausedTime, split into hours and minutes the same
        // way; it is separate from the movingTime field used further down.
        sb.append("<p>").append(res.getString(R.string.time_mov)).append(": ").append(
                (df.format(((track.duration - track.pausedTime) / 3600000)) + ":" + df.format((int) (track.duration - track.pausedTime - 3600000 * ((track.duration - track.pausedTime) / 3600000)) / 60000))
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.pref_dash_avgspeed)).append(": ").append((df1.format(app.settings.speedConverter.convert(track.averageSpeed))
                + app.settings.speedUnit)
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.avgspeedMov)).append(": ").append((df1.format(app.settings.speedConverter.convert(track.averageMovingSpeed))
                + app.settings.speedUnit)
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.v_max)).append(": ").append((
                df1.format(app.settings.speedConverter.convert(track.maxSpeed))
                        + app.settings.speedUnit)
        ).append("</p>");


        // Min and max altitude lines are skipped while the values still equal Integer.MAX_VALUE
        // and Integer.MIN_VALUE, which are treated as unset.
        if (track.minAltitude < Integer.MAX_VALUE) {
            sb.append("<p>").append(res.getString(R.string.alt_min)).append(": ").append((int) (track.minAltitude * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        }
        if (track.maxAltitude > Integer.MIN_VALUE) {
            sb.append("<p>").append(res.getString(R.string.alt_max)).append(": ").append((int) (track.maxAltitude * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        }
        // Both times must be positive so neither division is by zero. The ascent rate is ascent
        // per millisecond times 3.6E06; for example 300 units of ascent over 1,800,000 ms of
        // moving time gives 300 × 3.6E06 / 1.8E06 = 600 per hour, before altitudeFactor.
        if (track.stoppedTime > 0 && track.movingTime > 0) {
            sb.append("<p>").append(res.getString(R.string.velo_up)).append(": ").append(df1.format(track.totalAscent * app.settings.altitudeFactor * 3.6E06 / track.movingTime) + app.settings.altitudeUnit + "/h").append("</p>");
            sb.append("<p>").append(res.getString(R.string.velo_down)).append(": ").append(df1.format(track.totalDescent * app.settings.altitudeFactor * 3.6E06 / track.stoppedTime) + app.settings.altitudeUnit + "/h").append("</p>");
        }
        sb.append("<p>").append(res.getString(R.string.pref_dash_upalt)).append(": ").append((int) (track.totalAscent * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        sb.append("<p>").append(res.getString(R.string.pref_dash_downalt)).append(": ").append((int) (track.totalDescent * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");

        // Whole hours first, then the leftover minutes; 5,430,000 ms gives f = 1 and (5,430,000 −
        // 3,600,000) / 60000 = 30, printed as 01:30.
        long f = track.movingTime / 3600000; // moving in hours
        sb.append("<p>").append(res.getString(R.string.tiempo_up)).append(": ").append(
                (df.format(f) + ":" + df.format((track.movingTime - f * 3600000) / 60000))
        ).append("</p>");
        f = track.stoppedTime / 3600000; // stopped in hours
        sb.append("<p>").append(res.getString(R.string.tiempo_down)).append(": ").append(
                (df.format(f) + ":" + df.format((track.stoppedTime - f * 3600000) / 60000))
        ).append("</p>");

        // Pulse lines and calories appear only when the track has a heart-rate session; calories
        // come from the HeartLogger service's calculator, given total duration and mean pulse.
        RouteTrack rt = track.getSession();
        if (rt != null) {
            sb.append("<p>").append(res.getString(R.string.pref_dash_min_hrm)).append(": ").append(rt.minPulse).append("</p>");
            sb.append("<p>").append(res.getString(R.string.pref_dash_max_hrm)).append(": ").append(rt.maxPulse).append("</p>");
            sb.append("<p>").append(res.getString(R.string.pref_dash_med_hrm)).append(": ").append((int) rt.meanPulse).append("</p>");
            sb.append("<p>").append(res.getString(R.string.calories)).append(": ").append((int) ((HeartLogger) HeartLogger.getServicio()).getCalculator().calculateCalories(track.duration, rt.meanPulse)).append("</p>");
        }

        sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");

        return sb.toString();
    }

    /**
     * Same HTML summary as describeTrack but for one segment and its own fields, without the
     * title, the rules and the heart-rate lines. The end time is startTime plus duration rather
     * than a point's time, and the name falls back to empty when null.
     */
    public static String describeSegment(Track.Segment track) {
        DecimalFormat df = new DecimalFormat("00");
        DecimalFormat df1 = new DecimalFormat("#.#");
        StringBuilder sb = new StringBuilder();
        Aplicacion app = Aplicacion.instance;
        final Resources res = app.getResources();

        sb.append("<br /><h3>").append(res.getString(R.string.nombre)).append(": ").append(track.name != null ? track.name : "").append("</h3><br />");

        sb.append("<p>").append(res.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", track.startTime)).append("</p>");
        sb.append("<p>").append(res.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", track.startTime + track.duration)).append("</p>");

        sb.append("<p>").append(res.getString(R.string.pref_dash_dist)).append(": ").append(
                (df1.format(track.distance * app.settings.distanceFactor) + app.settings.distanceUnit
                        + " (" + df.format(track.duration / 3600000) + ":" + df.format((int) (track.duration - 3600000 * (track.duration / 3600000)) / 60000 ) + ")")
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.time_mov)).append(": ").append(
                (df.format(((track.duration - track.pausedTime) / 3600000)) + ":" + df.format((int) (track.duration - track.pausedTime - 3600000 * ((track.duration - track.pausedTime) / 3600000)) / 60000))
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.pref_dash_avgspeed)).append(": ").append((df1.format(app.settings.speedConverter.convert(track.speed))
                + app.settings.speedUnit)
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.avgspeedMov)).append(": ").append((df1.format(app.settings.speedConverter.convert(track.averageSpeed))
                + app.settings.speedUnit)
        ).append("</p>");

        sb.append("<p>").append(res.getString(R.string.v_max)).append(": ").append((
                df1.format(app.settings.speedConverter.convert(track.maxSpeed))
                        + app.settings.speedUnit)
        ).append("</p>");


        if (track.minAltitude < Integer.MAX_VALUE) {
            sb.append("<p>").append(res.getString(R.string.alt_min)).append(": ").append((int) (track.minAltitude * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        }
        if (track.maxAltitude > Integer.MIN_VALUE) {
            sb.append("<p>").append(res.getString(R.string.alt_max)).append(": ").append((int) (track.maxAltitude * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        }
        if (track.stoppedTime > 0 && track.movingTime > 0) {
            sb.append("<p>").append(res.getString(R.string.velo_up)).append(": ").append(df1.format(track.ascent * app.settings.altitudeFactor * 3.6E06 / track.movingTime) + app.settings.altitudeUnit + "/h").append("</p>");
            sb.append("<p>").append(res.getString(R.string.velo_down)).append(": ").append(df1.format(track.descent * app.settings.altitudeFactor * 3.6E06 / track.stoppedTime) + app.settings.altitudeUnit + "/h").append("</p>");
        }

        sb.append("<p>").append(res.getString(R.string.pref_dash_upalt)).append(": ").append((int) (track.ascent * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");
        sb.append("<p>").append(res.getString(R.string.pref_dash_downalt)).append(": ").append((int) (track.descent * app.settings.altitudeFactor) + app.settings.altitudeUnit).append("</p>");

        long t = track.movingTime / 3600000; // moving in hours
        sb.append("<p>").append(res.getString(R.string.tiempo_up)).append(": ").append(
                (df.format(t) + ":" + df.format((track.movingTime - t * 3600000) / 60000))
        ).append("</p>");
        t = track.stoppedTime / 3600000; // stopped in hours
        sb.append("<p>").append(res.getString(R.string.tiempo_down)).append(": ").append(
                (df.format(t) + ":" + df.format((track.stoppedTime - t * 3600000) / 60000))
        ).append("</p>");

        return sb.toString();
    }

    /**
     * Scans every point of every segment once and keeps the extremes in four slots: index 0 min
     * latitude, 1 max latitude, 2 min longitude, 3 max longitude. Slots start at Integer.MAX_VALUE
     * for minima and Integer.MIN_VALUE for maxima, far outside any coordinate, so the first point
     * replaces all four.
     */
    private static double[] computeBounds(ArrayList<Track.Segment> segments) {
        double[] bounds = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (Track.Segment segment : segments) {
            for (TrackPoint trackPoint : segment.points) {
                if (trackPoint.longitude > bounds[3]) {
                    bounds[3] = trackPoint.longitude;
                }
                if (trackPoint.latitude > bounds[1]) {
                    bounds[1] = trackPoint.latitude;
                }
                if (trackPoint.longitude < bounds[2]) {
                    bounds[2] = trackPoint.longitude;
                }
                if (trackPoint.latitude < bounds[0]) {
                    bounds[0] = trackPoint.latitude;
                }
            }
        }
        // no points: the bounds keep their start values
        for (int i = 0; i < bounds.length; i++) {
            // A slot still at its start value means no point was seen, and null tells writeGpx to
            // omit bounds. With a single point all four slots are set and each minimum equals its
            // maximum.
            if (bounds[i] == Integer.MAX_VALUE || bounds[i] == Integer.MIN_VALUE)
                return null;
        }
        return bounds;
    }

}
