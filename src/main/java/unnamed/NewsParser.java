/*
 * Turns a JSON news reply into a sorted array of NewsManager.NewsItem objects. parseNews drops any
 * text before the first brace and requires an "error" field. It then walks the "noticias" array,
 * using a default for each field that is absent or null, and pulls one image URL out of each
 * description. Club-only items for other clubs are dropped. The rest are sorted by NewsItem's
 * natural order, and their id fields are rewritten to their sorted index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsParser {
	public class NewsResponse {
		public NewsResponse() {
	    	this.items = new NewsManager.NewsItem[0];
	    }
		
		public int errorCode;
		public NewsManager.NewsItem items[];
	}
	
	private static String errorKey = "error";
	private static String idKey = "id";
	private static String newsKey = "noticias";
	private static String clubKey = "club";
	private static String clubNameKey = "club_name";
	private static String createdKey = "created";
	private static String typeKey = "type";
	private static String scopeKey = "scope";
	private static String titleKey = "title";
	private static String descKey = "desc";
	private static String dateStartKey = "date_start";
	private static String dateEndKey = "date_end";
	private static String modeKey = "mode";
	private static String clubLogoKey = "club_logo";
	private static String locationLonKey = "location_lon";
	private static String locationLatKey = "location_lat";
	
	public NewsParser() {
	}
	
	/**
	 * Throws when the input holds no parsable object or lacks "error". A nonzero error code does
	 * not stop item parsing, and a missing news array yields an empty items array.
	 */
	public NewsResponse parseNews(String input, ClubDirectory.Club activeClub) throws Exception {
		NewsResponse response = new NewsResponse();
		ArrayList<NewsManager.NewsItem> items = new ArrayList<NewsManager.NewsItem>();
		
		// Skips leading text: for "OK{...}" the index is 2 and parsing starts at the brace, while
		// 0 or -1 passes the input unchanged.
		int jsonStartIndex = input.indexOf("{");
		JSONObject json = new JSONObject(jsonStartIndex > 0 ? input.substring(jsonStartIndex) : input);
		
		if (!json.has(errorKey))
			throw new Exception("Unknown error");
	
		response.errorCode = json.getInt(errorKey);
		
		if (json.has(newsKey)) {
			JSONArray news = json.getJSONArray(newsKey);
			int newsLength = news.length();
			response.items = new NewsManager.NewsItem[newsLength];
			
			for (int i = 0; i < newsLength; ++i) {
				String clubName = null;
				String logoUrl = null;
				String descText = "";
				String imageUrl = null;
				String title = "";
				long createdDate = 0;
				long dateStart = 0;
				long dateEnd = 0;
				double lat = 0f;
				double lon = 0f;
				int mode = 0;
				int id = 0;
				int scope = 0;
				int type = 0;
				int club = 0;
				
				JSONObject item = news.getJSONObject(i);
				
				if (item.has(idKey) && !item.isNull(idKey))
					id = item.getInt(idKey);
				
				// scope must be read before club_name because the club-only filter below tests it;
				// a scope-1 item with no club_name is kept.
				if (item.has(scopeKey) && !item.isNull(scopeKey))
					scope = item.getInt(scopeKey);
				
				if (item.has(modeKey) && !item.isNull(modeKey))
					mode = item.getInt(modeKey);
				
				if (item.has(typeKey) && !item.isNull(typeKey))
					type = item.getInt(typeKey);
				
				if (item.has(clubKey) && !item.isNull(clubKey))
					club = item.getInt(clubKey);
				
				if (item.has(clubLogoKey) && !item.isNull(clubLogoKey))
					logoUrl = "http://rollerline.example/RL/contributor/uploads/logos/" + item.getString(clubLogoKey);
				
				if (item.has(clubNameKey) && !item.isNull(clubNameKey)) {
					clubName = item.getString(clubNameKey);
					
					// Club-only news is skipped unless it belongs to the active club
					if (scope == 1 && (activeClub == null || !activeClub.name.equals(clubName)))
						continue;
				}
				
				if (item.has(descKey) && !item.isNull(descKey)) {
					String descContent = item.getString(descKey);

					int imgIndex = 0;
					int imgUrlIndex;
					int imgUrlEndIndex;
					String imgUrl;

					// Keep the last absolute image URL found in the description
					while ((imgIndex = descContent.indexOf("<img", imgIndex)) >= 0) {
						// Copies from five characters past "src=", assuming a double quote
						// follows, up to the next quote; if "src=" sits at 20 the copy starts at
						// 25. Only values beginning with http are kept.
						imgUrlIndex = descContent.indexOf("src=", imgIndex + 1);

						if (imgUrlIndex >= 0 && (imgUrlEndIndex = descContent.indexOf("\"", imgUrlIndex + 5)) >= 0) {
							imgUrl = descContent.substring(imgUrlIndex + 5, imgUrlEndIndex);

							if (imgUrl.startsWith("http"))
								imageUrl = imgUrl;
						}

						// Stepping one past the current match keeps indexOf from finding the same
						// tag again and looping forever.
						imgIndex++;
					}

					// The first pattern removes paired img elements together with their content,
					// with (?s) letting them span lines; the second removes the lone img tags that
					// remain.
					descText = descContent.replaceAll("(?s)<img[^>]*>.*?</img>", "").replaceAll("(?s)<img[^>]*>", "");
				}

				if (item.has(clubNameKey) && !item.isNull(clubNameKey))
					clubName = item.getString(clubNameKey);
				
				if (item.has(titleKey) && !item.isNull(titleKey))
					title = item.getString(titleKey);
				
				if (item.has(createdKey) && !item.isNull(createdKey))
					createdDate = item.getLong(createdKey);
				
				if (item.has(dateStartKey) && !item.isNull(dateStartKey))
					dateStart = item.getLong(dateStartKey);
				
				if (item.has(dateEndKey) && !item.isNull(dateEndKey))
					dateEnd = item.getLong(dateEndKey);
				
				if (item.has(locationLatKey) && !item.isNull(locationLatKey))
					lat = item.getDouble(locationLatKey);
				
				if (item.has(locationLonKey) && !item.isNull(locationLonKey))
					lon = item.getDouble(locationLonKey);
				
				// mode indexes the enum constants directly: 0, the default, picks the first, and a
				// value past the last throws ArrayIndexOutOfBoundsException, ending the whole
				// parse.
				NewsManager.NewsDisplayMode displayMode = NewsManager.NewsDisplayMode.values()[mode];
				
				// Times arrive in seconds and are multiplied into milliseconds for Date, so 1500
				// gives 1500000; a missing time yields a Date at zero.
				items.add(new NewsManager.NewsItem(i, 0, clubName, new Date(createdDate * 1000), logoUrl, imageUrl, lat, lon, title, descText, displayMode, new Date(dateStart * 1000), new Date(dateEnd * 1000), id, scope, type, club));
			}
		}
		
		Collections.sort(items);
		
		response.items = new NewsManager.NewsItem[items.size()];
		items.toArray(response.items);
		
		// Renumber according to sort
		for (int i = 0; i < response.items.length; ++i)
			response.items[i].id = i;
		
		return response;
	}
}
