/*
 * Turns a JSON feedback response into a FeedbackSummary holding an overall rating, its count and a
 * list of individual feedback entries. parse drops any text before the first brace and requires an
 * error field. It then copies the optional fields, and any field that is absent keeps its Java
 * default of 0 or null.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackParser {

	private static String errorKey = "error";
	private static String commentKey = "comment";
	private static String feedbackKey = "feedback";

	private static String rateKey = "rate";
	private static String rateCountKey = "rate_count";
	private static String nameKey = "name";
	private static String emailKey = "email";
	private static String idKey = "id";
	private static String createdKey = "created";

	public class FeedbackSummary {
		public int error;
		public int rateCount;
		public float rate;
		public ArrayList<Feedback>feedback = new ArrayList<Feedback>();
	}

	public static class Feedback {
		public String name;
		public String comment;
		public String email;
		public long created;
		public float rating;
		public long id;
	}

	public FeedbackSummary parse(String response) throws Exception {
		FeedbackSummary result = new FeedbackSummary();
		
		// indexOf gives -1 when there is no brace and 0 when the text already starts with one, so
		// only a positive index trims: for example, 'ok{...}' becomes '{...}'.
		int startIndex = response.indexOf("{");
		if (startIndex > 0) {
			response = response.substring(startIndex);
		}
		
		JSONObject o = new JSONObject(response);
		// A response without an error field counts as malformed, and parsing stops with an
		// exception.
		if (!o.has(errorKey)) {
			// not a Json as expected
			throw new Exception("Unknown error");
		} 
		result.error = o.getInt(errorKey);
		if (o.has(rateKey)) {
			JSONObject rate = o.getJSONObject(rateKey);
			// The rating object nests its value under the same 'rate' key. A JSON null is skipped,
			// so the summary keeps 0.
			if (rate.has(rateKey) && !rate.isNull(rateKey)) {
				result.rate = (float)rate.getDouble(rateKey);
			}
			if (rate.has(rateCountKey) && !rate.isNull(rateCountKey)) {
				result.rateCount = rate.getInt(rateCountKey);
			}
		}

		if (o.has(feedbackKey)) {
			JSONArray users = o.getJSONArray(feedbackKey);
			int len = users.length();
			for(int i = 0; i < len; i++) {
				Feedback u = new Feedback();
				JSONObject user = users.getJSONObject(i);
				if (user.has(nameKey)) {
					u.name = user.getString(nameKey);
				}
				if (user.has(emailKey)) {
					u.email = user.getString(emailKey);
				}
				if (user.has(commentKey)) {
					u.comment = user.getString(commentKey);
				}
				if (user.has(rateKey) && !user.isNull(rateKey)) {
					u.rating = (float)user.getDouble(rateKey);
				}
				if (user.has(createdKey) && !user.isNull(createdKey)) {
					u.created = user.getLong(createdKey);
				}
				if (user.has(idKey) && !user.isNull(idKey)) {
					u.id = user.getLong(idKey);
				}
				result.feedback.add(u);
			}
		}
				
		return result;
		
	}

}
