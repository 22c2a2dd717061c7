/*
 * Parses a JSON status reply into an error code and an optional result id, dropping any text
 * before the first brace. A reply without "error" throws, and a missing "id" leaves resultId at 0.
 */
package unnamed;

import org.json.JSONObject;

public class StatusResponseParser {
	public class StatusResponse {
		public StatusResponse() {
			
		}
		
		public int errorCode;
		public int resultId;
	}
	
	private static String errorKey = "error";
	private static String idKey = "id";
	
	public StatusResponseParser() {
	}
	
	public StatusResponse parseStatus(String input) throws Exception {
		StatusResponse response = new StatusResponse();
		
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
