/*
 * Turns a JSON friends response into a FriendsResult holding an array of Friend objects. After
 * trimming any prefix before the first brace and requiring an error field, it reads the 'friends'
 * array with full per-user statistics. Only when that array is absent does it read the 'other'
 * array, which supplies just name, id and avatar. Entries without a non-null email are skipped, so
 * the final array can be shorter than the JSON array.
 */
package unnamed;

import com.obdera.oruxmaps.modelo.Friend;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsParser {

	private static String emailKey = "email";
	private static String friendsKey = "friends";
	private static String otherKey = "other";

	private static String errorKey = "error";
	private static String idKey = "id";
	private static String avatarKey = "avatar";
	private static String tracksKey = "tracks";
	private static String wpKey = "wp";
	private static String disTotalKey = "dis_total";
	private static String timeTotalKey = "time_total";
	private static String nameKey = "name";
	
	public class FriendsResult {
		public int error;
		/**
		 * Starts as an empty array, so a response with neither list still yields zero friends
		 * rather than null.
		 */
		public Friend[] friends = new Friend[0];
	}

	public FriendsResult parse(String response) throws Exception {
		FriendsResult result = new FriendsResult();
		
		ArrayList<Friend> list = new ArrayList<Friend>();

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
		if (o.has(friendsKey)) { // has friends of a group
			JSONArray users = o.getJSONArray(friendsKey);
			int len = users.length();
			result.friends = new Friend[len];
			
			for(int i = 0; i < len; i++) {
				Friend u;
				// These defaults are declared fresh for each entry: empty name, zero counts and
				// totals, and a null avatar. Missing fields therefore never carry values over from
				// the previous user.
				String email, name = "";  
				int id = 0, tracks = 0, wp = 0;
				double disTotal = 0;
				long timeTotal = 0;
				String avatar = null;
				JSONObject user = users.getJSONObject(i);
				if (user.has(emailKey) && !user.isNull(emailKey)) {
					email = user.getString(emailKey);
					if (user.has(idKey)) {
						id = user.getInt(idKey);
					}
					if (user.has(tracksKey) && !user.isNull(tracksKey)) {
						tracks = user.getInt(tracksKey);
					}
					if (user.has(wpKey) && !user.isNull(wpKey)) {
						wp = user.getInt(wpKey);
					}
					if (user.has(nameKey) && !user.isNull(nameKey)) {
						name = user.getString(nameKey);
					}
					if (user.has(avatarKey) && !user.isNull(avatarKey)) {
						avatar = user.getString(avatarKey);
					}
					if (user.has(disTotalKey) && !user.isNull(disTotalKey)) {
						disTotal = user.getDouble(disTotalKey);
					}
					if (user.has(timeTotalKey) && !user.isNull(timeTotalKey)) {
						timeTotal = user.getLong(timeTotalKey);
					}
					// The final flag is false for entries from 'friends' and true for entries
					// built from 'other'.
					u = new Friend(name, id, tracks, wp, email, disTotal, timeTotal, avatar, false);
					list.add(u);
				}
			}
		} else if (o.has(otherKey)) { // has other friends
			JSONArray users = o.getJSONArray(otherKey);
			int len = users.length();
			result.friends = new Friend[len];
			for(int i = 0; i < len; i++) {
				Friend u;
				String email, name = "";  
				int id = 0;
				String avatar = null;
				JSONObject user = users.getJSONObject(i);
				if (user.has(emailKey) && !user.isNull(emailKey)) {
					email = user.getString(emailKey);
					if (user.has(idKey)) {
						id = user.getInt(idKey);
					}
					if (user.has(nameKey) && !user.isNull(nameKey)) {
						name = user.getString(nameKey);
					}
					if (user.has(avatarKey) && !user.isNull(avatarKey)) {
						avatar = user.getString(avatarKey);
					}
					u = new Friend(name, id, 0, 0, email, 0, 0, avatar, true);
					list.add(u);
				}
			}
		}
		
		// The array is rebuilt from the list so that its length equals the number of accepted
		// entries; for example, three JSON users of which one lacks an email give an array of two.
		result.friends = new Friend[list.size()];
		list.toArray(result.friends);
		
		return result;
		
	}

}
