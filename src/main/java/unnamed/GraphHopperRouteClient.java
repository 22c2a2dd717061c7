/*
 * Requests a route through the given track points from the GraphHopper routing API on a background
 * thread, parses the JSON reply into a Route with its geometry and instruction waypoints, and
 * reports it to a RouteListener. requestRoute drives the flow: it fetches the reply with
 * downloadRouteJson, retries once with the English locale, parses, then calls onResult with status
 * 0 and a null message on success or status 1 and an error string otherwise. The callback runs on
 * the worker thread, not on the caller's.
 */
package unnamed;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RouteData.Route;
import unnamed.RouteData.RouteListener;

public class GraphHopperRouteClient {
	 /**
	  * Returns at once; the download, the parsing and the callback all happen inside the started
	  * thread.
	  */
	 public void requestRoute(final List<TrackPoint> points, final String type, final String lang, final RouteListener callback) {
		 
		 new Thread(){
			 @Override
			 public void run(){
				 final String[] lastData = new String[1];
				 lastData[0] = downloadRouteJson(points, type, lang);
				 
				 // Retry with the English locale when the requested one is rejected
				 if(lastData[0]==null || lastData[0].contains("\"statuscode\":400")){
					 lastData[0] = downloadRouteJson(points, type, "en_US");
				 }

					Route res = null;
						try {
							// An empty body from a failed download makes this constructor throw,
							// which ends in the error callback below.
							JSONObject obj = new JSONObject(lastData[0]);
							// Without "paths", res stays null and the notify below reports status
							// 1.
							if(obj.has("paths")){
								JSONArray itineraries = obj.getJSONArray("paths");
								// Only the first path is used; an empty array throws here and goes
								// to the error callback.
								JSONObject itin = itineraries.getJSONObject(0);
								double distance = 0;
								int duration = 0;
								if(itin.has("distance"))
									distance = itin.getDouble("distance");
								if(itin.has("time"))
									duration = itin.getInt("time");
								res = new Route(
										distance,
										duration);

								if(itin.has("points")){
									// The request sets points_encoded=false, so the geometry
									// arrives as a plain array of coordinate pairs rather than an
									// encoded string.
									JSONArray wayPoints = itin.getJSONObject("points").getJSONArray("coordinates");
									for(int i = 0; i < wayPoints.length(); i++){
										JSONArray wayPoint;
										wayPoint = wayPoints.getJSONArray(i);
										// A malformed pair is logged and skipped, so the point
										// list can be shorter than the coordinates array.
										try{
											// Coordinates come as [longitude, latitude]
											Route.Point wp = res.new Point(wayPoint.getDouble(1),wayPoint.getDouble(0));
											res.points.add(wp);
										}catch(Exception e){
											e.printStackTrace();
										}
								    }
								}
								if(itin.has("instructions")){
									// numPts bounds the interval index, so an instruction that
									// points past the parsed geometry is dropped.
									int numPts = res.points.size();
									JSONArray labels = itin.getJSONArray("instructions");
									int labelCount = labels.length();
									for(int k = 0; k < labelCount; k++){
										JSONObject lpt = labels.getJSONObject(k);
										double distanceLabel = 0;
										int timeLabel = 0;
										int sign = 0;
										String text = "";
										int exit = 0;
											
										if(lpt.has("distance"))
											distanceLabel = lpt.getDouble("distance");
										if(lpt.has("time"))
											timeLabel = lpt.getInt("time");
										if(lpt.has("text"))
											text = lpt.getString("text");
										if(lpt.has("sign"))
											sign = lpt.getInt("sign");
										if(lpt.has("exit_number"))
											exit = lpt.getInt("exit_number");
										
										// turn stays 0; the manoeuvre is carried by sign and exit
										// instead.
										int turn = 0;
										if(lpt.has("interval")){
											// The first interval element is the index in the point
											// list where the instruction starts, e.g. interval
											// [12, 20] places the waypoint at res.points.get(12).
											int idpoint = lpt.getJSONArray("interval").getInt(0);
											if(idpoint<numPts) {
												Route.Point pt = res.points.get(idpoint);
												double lat = pt.latitude;
												double lon =  pt.longitude;
												Route.Waypoint newlbl;
												newlbl = res.new Waypoint(text, lon, lat, timeLabel, distanceLabel, turn, null, sign, exit);
												res.waypoints.add(newlbl);
											}
										}
									}
								}
							}
						} catch (Exception e1) {
							// Any parse error reports status 1 with whatever res holds, and
							// returns so the success notify is not reached.
							callback.onResult(res, 1, Aplicacion.instance.getString(R.string.err_mapquest));
							return;
						}
					// If onResult itself throws, it is called a second time with status 1.
					try {
						//Notify result
						callback.onResult(res, res != null ? 0 : 1, res != null ? null : Aplicacion.instance.getString(R.string.err_mapquest));
					} catch (Exception e) {
						callback.onResult(res, 1, Aplicacion.instance.getString(R.string.err_mapquest));
					}
			 };
		 }.start();
	 } 
	 
	 /**
	  * Blocking call that must run off the UI thread. Returns the body of a 200 or 400 reply (a 400
	  * names the rejected request), else an empty string. Lines are joined without separators.
	  */
	 public String downloadRouteJson(List<TrackPoint> points, String type, String lang){
		    StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			StringBuilder spts = new StringBuilder();
			
		    // Each point adds "&point=lat,lon" in list order, e.g. two points give
		    // "&point=40.1,-3.7&point=40.2,-3.6".
		    for(TrackPoint pt : points){
		    	spts.append("&point=");
		    	spts.append(pt.latitude);
		    	spts.append(",");
		    	spts.append(pt.longitude);
		    }
		   HttpGet httpGet = new HttpGet(ServerAddress.url("https://graphhopper.com/api/1/route?&debug=false&key=YOUR_GRAPHHOPPER_API_KEY&type=json&points_encoded=false"+spts.toString()+"&vehicle="+type+"&locale="+lang));
		   httpGet.addHeader("Referer", "http://www.navigation.example");
		   try {
		    HttpResponse response = client.execute(httpGet);
		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    // Any other status leaves builder empty, so the method returns "".
		    if (statusCode == 200 || statusCode == 400) {
		     HttpEntity entity = response.getEntity();
		     InputStream content = entity.getContent();
		     BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		     String line;
		     while ((line = reader.readLine()) != null) {
		      builder.append(line);
		     }
		     reader.close();
		    } 
		   } catch (Exception e) {
		    e.printStackTrace();
		   } finally {
		    // Runs on every path, including failures, so the client's connections are released
		    // after each call.
		    client.getConnectionManager().shutdown();
		   }
		   
		   return builder.toString();
	 }
	 



}
