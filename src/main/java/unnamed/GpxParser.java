/*
 * Reads a GPX document into a Track using a SAX handler. startElement opens a point, waypoint,
 * segment or text buffer and sets a flag for the open element. characters appends text while the
 * right flags are set, and endElement converts that text and stores it on the open object or on
 * the track. The open point, waypoint, segment and attachment live in static fields that the
 * handler shares, which is why parse is synchronized on the class. After parsing, parse fills an
 * empty track.date from the file name, takes createdAt from the first timed track point, and can
 * pass the track to TrackFilter for splitting.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parser that can parse a Gpx formatted file into our Track object.
 */
public class GpxParser {
	/** The current point currently under consideration during parsing. It holds the value until closing tag occur */
	private static TrackPoint currentPoint = null;
	/** The current waypoint currently under consideration during parsing. It holds the value until closing tag occur */
	private static Waypoint currentWaypoint = null;
	/** The segment that receives the parsed points. */
	private static Track.Segment currentSegment = null;
	/** The waypoint extension (ext or cmt) currently being read. */
	private static MediaAttachment currentExtension = null;
	
	/**
	 * Parses one single gpx xml file, and returns a track.
	 */
	public static synchronized Track parse(String fileName, InputStream file, boolean checkSplit) {
		// Returns null if both parse attempts fail, otherwise the track or the result of splitting
		// it. date starts as null so the fallback after parsing can tell whether a metadata name
		// was found.
		final Track track = new Track();
		track.date = null;
		// parseDate chooses among these four formats: readerA reads an RFC 822 offset such as
		// +0100, readerB and readerC read a literal Z as UTC without and with milliseconds, and
		// readerD has no zone and so uses the device default.
		final SimpleDateFormat readerA = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US); //+01:00
		final SimpleDateFormat readerB = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US);
		readerB.setTimeZone(TimeZone.getTimeZone("UTC"));
		final SimpleDateFormat readerC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
		readerC.setTimeZone(TimeZone.getTimeZone("UTC"));
		final SimpleDateFormat readerD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US); //+01:00
		InputSource source = null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// localName and namespaceURI below are only filled in by a namespace-aware parser
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ex) {
				// the reader keeps its defaults
			}
			DefaultHandler dh = new DefaultHandler() {
				// Holds the text of the element being read. A new builder is made at each element
				// whose text is kept, because characters may arrive in several calls for one
				// element.
				private StringBuilder buffer;
				
				// These flags record which elements are open. endElement uses the container flags
				// (waypoint, route point, track point, metadata, author) to decide where a leaf
				// element's text goes.
				boolean inMetadata = false;
				boolean inWaypoint = false;
				boolean inTrack =false;
				boolean inName = false;
				boolean inDesc = false;
				boolean inRoutePoint = false;
				boolean inTrackPoint = false;
				boolean inEle = false;
				boolean inType = false;
				boolean inTime = false;
				boolean inExt = false;
				boolean inAuthor = false;
				boolean inCmt = false;
				boolean inIcon = false;
				
				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
				}
				@Override
				public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException {
					/*<rtept lat="42.352248" lon="-83.061576">
						<ele>181.100006</ele>
						<time>2007-12-13T03:37:25.000Z</time>
					</rtept>*/
					if (localName.compareTo("rtept")==0) {
						// A route point yields both a track point for the current segment and a
						// waypoint at the same place. If lat or lon is missing or not a number,
						// both are dropped and the flag is cleared, so the point's children are
						// ignored.
						inRoutePoint = true;
						String lats = atts.getValue("lat");
						String lons = atts.getValue("lon");
						try {
							GpxParser.currentPoint = new TrackPoint(Double.parseDouble(lons), Double.parseDouble(lats),0.0F,0L);
							
							GpxParser.currentWaypoint = new Waypoint(track,0,0,
									GpxParser.currentPoint.longitude, GpxParser.currentPoint.latitude,
									0.0F,null,0,null,null);
						} catch (Exception ex) {
							GpxParser.currentWaypoint=null;
							GpxParser.currentPoint = null;
							inRoutePoint = false;
						}
					/*<wpt lon="7.075342" lat="43.622911">
						<ele>-17.4257</ele>
						<time>2006-02-24T07:49:55Z</time>
						<name>100_0.21</name>
						<desc>Picture: DSCN5852.JPG	</desc>
						<ext>
							<x-wpt-0>/sd/DCIM/100OLYMP/P2240030.JPG</x-wpt-0>
						</ext>
					</wpt>*/
					} else if (localName.compareTo("wpt")== 0) { 
						// A waypoint without a valid lat/lon is dropped the same way. A valid one
						// is added to the track only when its end tag arrives.
						inWaypoint = true;
						String lats = atts.getValue("lat");
						String lons = atts.getValue("lon");
						try {
							GpxParser.currentWaypoint = new Waypoint(track,0,0,
									Double.parseDouble(lons), Double.parseDouble(lats),
									0.0F,null,0,null,null);
						} catch(Exception ex) {
							GpxParser.currentWaypoint=null;
							inWaypoint = false;
						}
					/*<trkpt lat="37.46434155" lon="-122.38815672">
						<ele>5.531000</ele>
						<time>2007-12-18T02:15:48.000Z</time>
					</trkpt>*/
					} else if (localName.compareTo("trkpt")== 0) {
						inTrackPoint = true;
						String lats = atts.getValue("lat");
						String lons = atts.getValue("lon");
						try {
							GpxParser.currentPoint = new TrackPoint(Double.parseDouble(lons), Double.parseDouble(lats),0.0F,0L);
						} catch (Exception ex) {
							GpxParser.currentPoint = null;
							inTrackPoint = false;
						}
					} else if (localName.compareTo("rte")==0) {
						// a route is a segment of points.
						GpxParser.currentSegment = track.currentOrNewSegment();
					} else if (localName.compareTo("trk")==0) {
						// a track is a collection of segments
						inTrack = true;
						// Later points are appended to whatever segment this field holds.
						GpxParser.currentSegment = track.currentOrNewSegment();
					} else if (localName.compareTo("trkseg")==0) {
						// a new one is required is not already included and not there is a previous one created but empty
						if (GpxParser.currentSegment==null || GpxParser.currentSegment.points.size()>0) {
							// Reached only when there is no segment yet or the current one already
							// has points, so a <trk><trkseg> pair keeps the empty segment opened
							// by <trk> instead of making a second one.
							GpxParser.currentSegment = track.currentOrNewSegment();
						}
					} else if (localName.compareTo("metadata")==0) {
						inMetadata = true;
					} else if (localName.compareTo("name")==0) {
						inName = true;
						buffer = new StringBuilder();
					} else if (localName.compareTo("desc")==0) {
						inDesc = true;
						buffer = new StringBuilder();
					} else if (localName.compareTo("bounds")==0) {
						// ignored.
					} else if (localName.compareTo("ele")==0) {
						inEle = true;
						buffer = new StringBuilder();
					} else if (localName.compareTo("time")==0) {
						inTime = true;
						buffer = new StringBuilder();
					} else if (localName.compareTo("type")==0) {
						inType = true;
						buffer = new StringBuilder();
					} else if (localName.compareTo("ext")==0) {
						/*<x-wpt--1>D:\Botella1.jpg</x-wpt--1><x-wpt--6>3</x-wpt--6></ext>*/
						if (inWaypoint) {
							// Only <ext> elements in this namespace inside a waypoint are read.
							// localName and namespaceURI are compared separately, so any prefix
							// works.
							if (namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
								inExt=true;
								buffer = new StringBuilder();
								String type = atts.getValue("type");
								// An ICON extension carries a type code rather than a path, and
								// endElement handles it differently.
								inIcon = "ICON".equals(type);
								try { 
									// The type attribute must match a MediaType constant name
									// exactly. A missing attribute or an unknown name makes
									// valueOf throw, and the attachment falls back to TEXTO.
									GpxParser.currentExtension = new MediaAttachment(MediaAttachment.MediaType.valueOf(type),null,0);
								} catch(Exception ex) {
									GpxParser.currentExtension = new MediaAttachment(MediaAttachment.MediaType.TEXTO,null,0);
								}
							}
						}
					} else if (localName.compareTo("author")==0) {
						inAuthor = true;
					} else if (localName.compareTo("cmt")==0) {
						if (inWaypoint) {
							inCmt = true;
							buffer = new StringBuilder();
							// A waypoint comment becomes a TEXTO attachment whose path is the
							// comment text.
							GpxParser.currentExtension = new MediaAttachment(MediaAttachment.MediaType.TEXTO,null,0);
						}
						
					}
				}

				@Override
				public void endElement(String namespaceURI, String localName,String qName) throws SAXException {
					if (localName.compareTo("wpt")==0) {
						inWaypoint = false;
						if (GpxParser.currentWaypoint!=null) {
							track.waypoints.add(GpxParser.currentWaypoint); 
							// sortOrder is the 1-based position in the list: the third waypoint
							// added gets 3.
							currentWaypoint.sortOrder = track.waypoints.size();
						}
					} else if (localName.compareTo("rtept")==0) {
						inRoutePoint = false;
						if (GpxParser.currentPoint !=null) {
							// Each stored point widens the track's latitude and longitude bounds
							// wherever it falls outside them.
							currentSegment.points.add(GpxParser.currentPoint);
							if (GpxParser.currentPoint.latitude>track.maxLatitude) {track.maxLatitude=GpxParser.currentPoint.latitude;}
							if (GpxParser.currentPoint.latitude<track.minLatitude) {track.minLatitude=GpxParser.currentPoint.latitude;}
							if (GpxParser.currentPoint.longitude>track.maxLongitude) {track.maxLongitude=GpxParser.currentPoint.longitude;}
							if (GpxParser.currentPoint.longitude<track.minLongitude) {track.minLongitude=GpxParser.currentPoint.longitude;} 
						}
						if (GpxParser.currentWaypoint!=null) {
							// Route points also go into the waypoint list, so a route of five
							// points adds five waypoints.
							track.waypoints.add(GpxParser.currentWaypoint);
							currentWaypoint.sortOrder = track.waypoints.size();
						}
					} else if (localName.compareTo("trkpt")==0) {
						inTrackPoint = false;
						if (GpxParser.currentPoint !=null) {
							currentSegment.points.add(GpxParser.currentPoint);
							if (GpxParser.currentPoint.latitude>track.maxLatitude) {track.maxLatitude=GpxParser.currentPoint.latitude;}
							if (GpxParser.currentPoint.latitude<track.minLatitude) {track.minLatitude=GpxParser.currentPoint.latitude;}
							if (GpxParser.currentPoint.longitude>track.maxLongitude) {track.maxLongitude=GpxParser.currentPoint.longitude;}
							if (GpxParser.currentPoint.longitude<track.minLongitude) {track.minLongitude=GpxParser.currentPoint.longitude;}
						}
					} else if (localName.compareTo("time")==0) {
						inTime = false;
						try {
							String t = buffer.toString();
							if (inRoutePoint) {
								// A route point's time goes both to the point, as epoch
								// milliseconds, and to its waypoint. An unreadable time string
								// throws inside the try and leaves the old values.
								GpxParser.currentPoint.time= parseDate(t).getTime();
								GpxParser.currentWaypoint.date = new Date(GpxParser.currentPoint.time);
							} else if(inTrackPoint) {
								GpxParser.currentPoint.time=parseDate(t).getTime();
							} else if (inWaypoint) {
								GpxParser.currentWaypoint.date=parseDate(t);
							} else if (inMetadata) {
								// parse later replaces this value when the first track point has a
								// positive time.
								track.createdAt = parseDate(t);
							}
						} catch(Exception ex) {
							// ignore errors
						}
					} else if (localName.compareTo("rte")==0) {
						// do nothing, route must have at least one..
					} else if (localName.compareTo("trkseg")==0) {
						// do nothing, like <trk>, actually it may be ignored.
					} else if (localName.compareTo("ele")==0) {
						inEle = false;
						try {
							// Text that is not a number is skipped by the catch, and the altitude
							// keeps its constructed value.
							double d = Double.parseDouble(buffer.toString());
							if (inWaypoint) {
								GpxParser.currentWaypoint.altitude = (float)d;
							} else if (inTrackPoint) {
								// Track point altitudes are truncated, so 181.100006 becomes 181,
								// while waypoints keep the float.
								GpxParser.currentPoint.altitude = (int)d;
							} else if (inRoutePoint) {
								GpxParser.currentWaypoint.altitude = (float)d;
								GpxParser.currentPoint.altitude = (int)d;
							}
						} catch(Exception ex) {
							// ignore errors
						}
					} else if (localName.compareTo("metadata")==0) {
						inMetadata = false;
					} else if (localName.compareTo("name")==0) {
						inName = false;
						if (inWaypoint || inRoutePoint) {
							if (GpxParser.currentWaypoint!=null) {
								GpxParser.currentWaypoint.label = buffer.toString();
							}
						} else if (inMetadata && !inAuthor) {
							// Only a <name> directly in <metadata> reaches here. A name inside
							// <author> is excluded by the inAuthor check.
							track.date = buffer.toString();
						}
					} else if (localName.compareTo("desc")==0) {
						inDesc = false;
						if (inWaypoint || inRoutePoint) {
							if (GpxParser.currentWaypoint!=null) {
								if (GpxParser.currentWaypoint.note==null) {
									GpxParser.currentWaypoint.note = buffer.toString();
								} else {
									// Several <desc> elements on one waypoint are joined with
									// newlines instead of replacing each other.
									GpxParser.currentWaypoint.note+="\n"+buffer.toString();
								}
							}
						} else if (inMetadata) {
							track.category = buffer.toString();
						}
					} else if (localName.compareTo("cmt")==0) {
						inCmt = false;
						if (GpxParser.currentExtension!=null && GpxParser.currentWaypoint!=null) {
							GpxParser.currentExtension.setPath(buffer.toString());
							GpxParser.currentWaypoint.attachments.add(GpxParser.currentExtension);
							GpxParser.currentExtension = null;
						}
					} else if (localName.compareTo("trk")==0) {
						inTrack = false;
					} else if (localName.compareTo("type")==0) {
						inType = false;
						if ((inWaypoint || inRoutePoint) && GpxParser.currentWaypoint!=null) {
							// The text is looked up by name in Waypoint.TYPES.
							GpxParser.currentWaypoint.type= Waypoint.TYPES.findByName(buffer.toString());
						}
					} else if (localName.compareTo("ext")==0) {
						if (inWaypoint) {
							if (namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
								inExt = false;
								if (inIcon && GpxParser.currentWaypoint!=null) {
									// <om:ext type="ICON">#code</om:ext> carries the waypoint type
									try {
										// For the text "#12", trimming and removing '#' leave 12,
										// which getTypeByCode resolves. Text that is not an
										// integer leaves the type read earlier.
										GpxParser.currentWaypoint.type = Waypoint.TYPES.getTypeByCode(Integer.parseInt(buffer.toString().trim().replace("#", "")));
									} catch (NumberFormatException ex) {
										// keeps the type read from <type>
									}
									// The ICON extension is discarded instead of being attached.
									GpxParser.currentExtension = null;
								} else if (GpxParser.currentExtension!=null && GpxParser.currentWaypoint!=null) {
									GpxParser.currentExtension.setPath(buffer.toString());
									GpxParser.currentWaypoint.attachments.add(GpxParser.currentExtension);
									GpxParser.currentExtension = null;
								}
							}
						}
					} else if (localName.compareTo("author")==0) {
						inAuthor = false;
					}
				}
				
				// Chooses a format by the string's shape. "2006-02-24T07:49:55Z" ends in Z and
				// parses with readerB. "2007-12-13T03:37:25.000Z" fails readerB at the dot and is
				// retried with readerC. "2006-02-17T20:49:08" is 19 characters long and goes to
				// readerD. Anything else, such as "2006-02-17T20:49:08+0100", goes to readerA.
				// Parse errors reach the caller's catch.
				private Date parseDate(String d) throws Exception {
					if (d.endsWith("Z")) {
						try {
							return readerB.parse(d);
						} catch (Exception ex) {
							// too times happens the format "2006-02-17T20:49:08.000Z" or "2006-02-17T20:49:08Z"
							return readerC.parse(d);
						}
					} else if(d.length()==19) {
						// Locale
						return readerD.parse(d);
					}
					return readerA.parse(d);
				}
				
				
				@Override
				public void characters(char ch[], int start, int length) throws SAXException {
					// Text is buffered only while a wanted leaf element is open inside a container
					// that uses it. For example, a <name> outside metadata, waypoints and route
					// points is dropped.
					String str = new String(ch, start, length);
					if (inName || inDesc || inCmt) {
						if (!inRoutePoint && !inWaypoint && !inMetadata ) {
						} else {
							buffer.append(str);
						}
					} else if (inEle) {
						buffer.append(str);
					} else if (inTime) {
						if (inWaypoint || inTrackPoint || inRoutePoint  || inMetadata) {
							buffer.append(str);
						}
					} else if (inExt) {
						// Extension text is kept only while an attachment is pending.
						if (GpxParser.currentExtension!=null) {
							buffer.append(str);
						}
					} else if (inType) {
						buffer.append(str);
					}
					
				}
			};
			xr.setContentHandler(dh);

			try {
				// The stream is tried first. A failure can only be retried when a file name is
				// given; otherwise the error is wrapped and the outer catch makes parse return
				// null.
				source = new InputSource(file);
				xr.parse(source);
			} catch (Exception e) {
				if (fileName==null) {
					throw new Exception(e);
				}
				// retry with file
				source = new InputSource(new InputStreamReader(new FileInputStream(fileName), detectEncoding(fileName) ));
				xr.parse(source);
			}
		} catch(Exception e) {
			if (e.getMessage() != null) {
				// Any failure, including a failed retry, is logged when it has a message, and
				// parse returns null.
				Log.e("oruxmaps-->",e.getMessage());
			}
			return null;
		}

		// The shared static fields are cleared after a successful parse, so the next call starts
		// with no open segment, point or waypoint.
		currentSegment = null;
		currentPoint = null;
		currentWaypoint = null;

		if (track.date == null || track.date.length() == 0) {
			if (fileName==null) {
				track.date = "Track AsWings "+System.currentTimeMillis();
			} else {
				// Without a metadata name, the file name minus ".gpx" or ".GPX" is used, so
				// "/sd/run.gpx" gives "run". With no file name, a fixed prefix plus the current
				// time in milliseconds is used.
				track.date = new File(fileName).getName().replace(".gpx", "").replace(".GPX", "");
			}
		}

		TrackPoint firstPoint = track.firstTrackPoint();
		if (firstPoint != null && firstPoint.time > 0) {
			// The first timed track point takes precedence over any metadata time.
			track.createdAt = new Date(firstPoint.time);
		}

		if(checkSplit) {
			Track splitedTrack = TrackFilter.splitLongTracks(track);
			return splitedTrack;
		}
		
		return track;
	}
	
	/** Reads the encoding declared in the first line of the file, e.g. <?xml ... encoding="utf-8"?>; defaults to utf-8. */
	public static String detectEncoding(String fileName) {
		String encoding="utf-8";
		BufferedReader b = null;
		try {
			 b = new BufferedReader(new FileReader(fileName));
			 // Only the first line is examined, in lower case. For <?xml version="1.0"
			 // encoding="ISO-8859-1"?>, the text between the first two quotes after "encoding"
			 // gives "iso-8859-1". An empty file makes readLine return null, and the resulting
			 // exception keeps utf-8.
			 String s = b.readLine().toLowerCase();
			 int n = s.indexOf("encoding"); 
			 if (n>-1) {
				int n2 = s.indexOf("\"",n);
				int n3 = s.indexOf("\"",n2+1);
				encoding = s.substring(n2+1, n3); 
			 }
		} catch(Exception ex) {
			// stay with utf-8
		} finally {
			if (b!=null) { 
				// Close errors are ignored because the encoding has already been decided.
				try { b.close(); } catch(IOException ex) {}
			}
		}
		return encoding;
	}
}
