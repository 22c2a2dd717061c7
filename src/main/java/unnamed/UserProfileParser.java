/*
 * Parses a user-profile response into a UserProfileResult made of top-level account fields, an
 * optional profile turned into MultitrackSettings, and user positions turned into MapMarker
 * objects. parse trims any prefix before the first brace and requires an error field. It then
 * delegates each marker to parseUser and the profile to parseProfile, which also saves the avatar
 * to a file. Both date formats are shared instance state, and SimpleDateFormat is not thread-safe,
 * so one parser should not run on several threads at once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMultitrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileParser {
	
	private static String emailKey = "email";
	private static String recordedKey = "recorded";
	private static String latKey = "lat";
	private static String lonKey = "lon";
	private static String altKey = "alt";
	private static String activeKey = "active";
	private static String errorKey = "error";
	private static String clubKey = "club";
	private static String clubNameKey = "name_club";
	private static String typeKey = "type";
	private static String profileKey = "profile";
	private static String mtKey = "mt";
	private static String publicsKey = "publics";
	private static String allowKey = "allow";
	private static String requestKey = "request";
	private static String registrationKey = "registration";
	private static String statusKey = "status";
	private static String unsubscribeKey = "unsubscribe";
	private static String nameKey = "name";
	private static String sexKey = "sex";
	private static String birthdayKey = "birthday";
	private static String heightKey = "height";
	private static String weightKey = "weight";
	private static String activityKey = "activity";
	private static String avatarKey = "avatar";

	/**
	 * Parses 'recorded' times. The constructor sets this format to UTC, so those strings are read
	 * as UTC rather than as device local time.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Parses birthdays and keeps the default time zone, because the constructor changes only
	 * dateTimeFormat.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	
	public class UserProfileResult {
		public int error;
		public int club;
		public boolean emailConfirmed;
		public String type;
		public int status;
		public boolean unsubscribed;
		public String name;
		public MultitrackSettings profile;
		/**
		 * Holds either a list of two MapMarker lists or a single flat MapMarker list, depending on
		 * whether the response has a profile, so callers must cast to match.
		 */
		public Object groups;
	}
	
	public UserProfileParser() {
		try {
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch (Exception e) {
		}
	}

	public UserProfileResult parse(String response) throws Exception {
		UserProfileResult result = new UserProfileResult();
		
		// This cutoff applies only in the branch without a profile, where markers recorded within
		// the last 3,600,000 ms (one hour) are kept.
		long nowTime = System.currentTimeMillis() - 3600000; // 1 hour ago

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
		if (o.has(emailKey)) {
			result.emailConfirmed = o.getBoolean(emailKey);
		}
		if (o.has(clubKey)) {
			result.club = o.getInt(clubKey);
		}
		if (o.has(typeKey)) {
			result.type = o.getString(typeKey);
		}
		if (o.has(nameKey)) {
			result.name = o.getString(nameKey);
		}
		if (o.has(statusKey)) {
			result.status = o.getInt(statusKey);
		}
		if (o.has(unsubscribeKey)) {
			result.unsubscribed = o.getBoolean(unsubscribeKey);
		}

		if (o.has(profileKey)) {
			result.profile = parseProfile(o.getJSONObject(profileKey));
		}

		// With a profile, groups becomes a two-element list: index 0 collects 'allow' users tagged
		// COMPARTIDOS, and index 1 collects 'request' users tagged DESEADOS. Both lists exist even
		// when 'mt' is absent.
		if (o.has(profileKey)) {
			result.groups = new ArrayList<Object>(2);
			((ArrayList)result.groups).add(new ArrayList<MapMarker>()); // compartidos
			((ArrayList)result.groups).add(new ArrayList<MapMarker>()); // deseados
			if (o.has(mtKey)) {
				JSONObject mt = o.getJSONObject(mtKey);
				// compartidos
				if (mt.has(allowKey)) {
					JSONArray users = mt.getJSONArray(allowKey);
					int len = users.length();
					ArrayList<MapMarker> users1 = (ArrayList)((ArrayList)result.groups).get(0);
					for (int i = 0; i < len; i++) {
						MapMarker u = parseUser(users.getJSONObject(i));
						if (u != null) {
							u.type = ActivityMultitrack.ListType.COMPARTIDOS;
							users1.add(u);
						}
					}
				}
				if (mt.has(requestKey)) { // solicitudes
					JSONArray users = mt.getJSONArray(requestKey);
					int len = users.length();
					ArrayList<MapMarker> users1 = (ArrayList)((ArrayList)result.groups).get(1);
					for (int i = 0; i < len; i++) {
						MapMarker u = parseUser(users.getJSONObject(i));
						if (u != null) {
							u.type = ActivityMultitrack.ListType.DESEADOS;
							users1.add(u);
						}
					}
				}
			}
		} else {
			// Without a profile, groups is one list merging recent 'mt' and 'publics' entries. If
			// 'mt' is missing, groups stays null and 'publics' is not read. optJSONArray returns
			// null for a value that is not an array, so such a value adds nothing.
			if (o.has(mtKey)) {

				ArrayList<MapMarker> users = new ArrayList<MapMarker>();
				result.groups = users;
				
				JSONArray mt = o.optJSONArray(mtKey);
				if (mt != null) {
					int len = mt.length();
					for (int i = 0; i < len; i++) {
						MapMarker u = parseUser(mt.getJSONObject(i));
						if (u != null) {
							// The comparison is strict, so a marker recorded exactly at the cutoff
							// is excluded.
							if (u.timestamp > nowTime) {
								users.add(u);
							}
						}
					}
				}
	
				if (o.has(publicsKey)) {
					JSONArray publics = o.optJSONArray(publicsKey);
					if (publics != null) {
						int len = publics.length();
						for (int i = 0; i < len; i++) {
							MapMarker u = parseUser(publics.getJSONObject(i));
							if (u != null) {
								if (u.timestamp > nowTime) {
									users.add(u);
								}
							}
						}
					}
				}
			}
		}

		return result;

	}

	/**
	 * Builds a marker from one user entry, using the email as the name and 'name' as the
	 * description, and returns null when there is no email. visible is true only when 'active' is
	 * the string "1", and defaults to true when the field is absent. A 'recorded' string that does
	 * not match the format makes the parse throw, which aborts the whole response.
	 */
	private MapMarker parseUser(JSONObject user) throws Exception {
		MapMarker u = new MapMarker();
		if (user.has(emailKey)) {
			u.name = user.getString(emailKey);
			if (user.has(nameKey)) {
				u.description = user.getString(nameKey);
			}
			if (user.has(latKey)) {
				u.latitude = user.getDouble(latKey);
			}
			if (user.has(lonKey)) {
				u.longitude = user.getDouble(lonKey);
			}
			if (user.has(altKey)) {
				u.altitude = user.getDouble(altKey);
			}
			if (user.has(recordedKey)) {
				String date = user.getString(recordedKey);
				Date d = dateTimeFormat.parse(date);
				u.timestamp = d.getTime();
			}
			if (user.has(activeKey)) {
				String active = user.getString(activeKey);
				u.visible = "1".equals(active);
			} else {
				u.visible = true;
			}
			return u;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the profile has no email. Otherwise each missing field falls back to a
	 * default: empty name, sex true, the current date as birthday, zero height and weight,
	 * activity level 8, the current time as registration, and no club or avatar.
	 */
	private MultitrackSettings parseProfile(JSONObject user) throws Exception {
		MultitrackSettings u = null;
		String email, name = "";
		boolean sex = true;
		Date birthday = new Date();
		float weight = 0, height = 0;
		int activityLevel = 8;
		String avatarUrl = null;
		long registration = System.currentTimeMillis();
		ClubDirectory.Club c = null;

		if (user.has(emailKey)) {
			email = user.getString(emailKey);
			if (user.has(nameKey)) {
				name = user.getString(nameKey);
			}
			if (user.has(sexKey)) {
				// sex is true when the server sends 0, and false for any other value.
				sex = user.getInt(sexKey) == 0;
			}

			if (user.has(birthdayKey)) {
				try {
					birthday = dateFormat.parse(user.getString(birthdayKey));
				} catch (Exception e) {
				}
			}

			if (user.has(heightKey) && !user.isNull(heightKey)) {
				height = (float) user.getDouble(heightKey);
			}

			if (user.has(weightKey) && !user.isNull(weightKey)) {
				weight = (float) user.getDouble(weightKey);
			}
			
			if (user.has(activityKey) && !user.isNull(activityKey)) {
				// Maps the level to 8 plus twice its value: 0 gives 8, 1 gives 10 and 2 gives 12.
				activityLevel = 8 + 2 * user.getInt(activityKey);
			}

			if (user.has(clubNameKey) && !user.isNull(clubNameKey)) {
				c = ClubDirectory.clubs.get(user.getString(clubNameKey));
			}

			if (user.has(registrationKey) && !user.isNull(registrationKey)) {
				// Scaled by 1000, treating the value as seconds and storing milliseconds; for
				// example, 1500 becomes 1,500,000.
				registration = user.getLong(registrationKey) * 1000;
			}

			if (user.has(avatarKey) && !user.isNull(avatarKey)) {
				String avatar64 = user.getString(avatarKey);
				File path = new File(Aplicacion.instance.storagePath + "/aswings/pictures/");
				try {
					// The file name comes from BitmapPoint.sha1Hex(email), so a later parse for
					// the same email overwrites the same file. Any failure while decoding or
					// writing is printed, and avatarUrl stays null.
					byte[] imageAsBytes = ByteCodec.decode(avatar64);
					Bitmap p = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					p.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					File file = new File(path, BitmapPoint.sha1Hex(email));
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(imageAsBytes);
					fos.flush();
					fos.close();
					avatarUrl = file.getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			u = new MultitrackSettings(email, null, name, avatarUrl, birthday,
					sex, weight, height, activityLevel, c, true, registration, 0);
		}
		return u;
	}


}
