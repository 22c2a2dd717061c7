/*
 * Reads a JSON reply into an error code and an optional result id. Text before the first brace is
 * dropped, a missing "error" throws, and a missing "id" leaves resultId at 0.
 */
package unnamed;

import org.json.JSONObject;

public class WpResponseParser {
	public class WpResponse {
		public WpResponse() {
			
		}
		
		public int errorCode;
		public int resultId;
	}
	
	private static String errorKey = "error";
	private static String idKey = "id";
	private static String wpKey = "wp";
	
	public WpResponseParser() {
	}
	
	public WpResponse parseResponse(String input) throws Exception {
		WpResponse response = new WpResponse();
		
		int jsonStartIndex = input.indexOf("{");
		JSONObject json = new JSONObject(jsonStartIndex > 0 ? input.substring(jsonStartIndex) : input);
		
		if (!json.has(errorKey))
			throw new Exception("Unknown error");
		
		response.errorCode = json.getInt(errorKey);
		
		if (json.has(idKey))
			response.resultId = json.getInt(idKey);
		
		return response;
	}
}
