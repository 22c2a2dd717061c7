/*
 * Parses a statistics response into a single Friend describing the signed-in user. Nick, user and
 * url come from the application's multitrack settings. Id, track and waypoint counts, and distance
 * and time totals come from the first element of the 'stats' array. Without credentials, or with
 * an absent or empty 'stats' array, friend stays null and only the error code is filled in.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.Friend;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsParser {

	private static String statsKey = "stats";

	private static String errorKey = "error";
	private static String idKey = "id";
	private static String tracksKey = "tracks";
	private static String wpKey = "wp";
	private static String disTotalKey = "dis_total";
	private static String timeTotalKey = "time_total";

	public class StatsResult {
		public int error;
		public Friend friend;
	}

	public StatsResult parse(String response) throws Exception {
		StatsResult result = new StatsResult();

		int startIndex = response.indexOf("{");
		if (startIndex > 0) {
			response = response.substring(startIndex);
		}

		JSONObject o = new JSONObject(response);
		if (!o.has(errorKey)) {
			// not a Json as expected
			throw new Exception("Unknown error");
		}
		result.error = o.getInt(errorKey);
		// The stats array is read only when credentials are stored; otherwise it is ignored.
		if (Aplicacion.instance.hasCredentials()) {
			MultitrackSettings mtSettings = 
					Aplicacion.instance.multitrackSettings;
			if (o.has(statsKey)) {
				JSONArray a = o.getJSONArray(statsKey);
				if (a.length() > 0) {
					Friend u;
					String email, name = "";  
					name = mtSettings.nick;
					email = mtSettings.user;
					int id = 0, tracks = 0, wp = 0;
					double disTotal = 0;
					long timeTotal = 0;
					String avatar = mtSettings.url;
					// Only the first stats element is used, and any further elements are ignored.
					JSONObject user = a.getJSONObject(0);
					if (user.has(idKey)) {
						id = user.getInt(idKey);
					}
					if (user.has(tracksKey) && !user.isNull(tracksKey)) {
						tracks = user.getInt(tracksKey);
					}
					if (user.has(wpKey) && !user.isNull(wpKey)) {
						wp = user.getInt(wpKey);
					}
					if (user.has(disTotalKey) && !user.isNull(disTotalKey)) {
						disTotal = user.getDouble(disTotalKey);
					}
					if (user.has(timeTotalKey) && !user.isNull(timeTotalKey)) {
						timeTotal = user.getLong(timeTotalKey);
					}
					// The false flag matches how FriendsParser builds entries from its 'friends'
					// list.
					u = new Friend(name, id, tracks, wp, email, disTotal, timeTotal, avatar, false);
					result.friend = u;
				}
			}
			
		}

		return result;

	}

}
