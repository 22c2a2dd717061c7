/*
 * Builds form requests for a tracking service and sends each one on its own thread through
 * HttpClientHelper. Every public action fills a HashMap with the account email and password, an
 * API key, a "do" field naming the action, the language and its own fields. It then calls post, or
 * postWithFiles for the file upload. No method returns a result: replies go to the callback built
 * from the Handler given to the constructor. cancel delegates to the helper's cancelAll.
 */
package unnamed;

import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

// Sends account, friend and track requests to the tracking backend
public class TrackApiClient {
	/**
	 * Created once in the constructor and shared by every request thread this client starts.
	 */
	private HttpClientHelper apiClient;
	
	public TrackApiClient(android.os.Handler handler) {
		// The Handler is wrapped by createCallback, which is how replies reach the caller; this
		// class never reads a reply itself.
		apiClient = new HttpClientHelper(HttpClientHelper.createCallback(handler));
	}
	
	public void cancel() {
		apiClient.cancelAll();
	}
	
    /**
     * Account creation uses the action "new2" and sends every profile field as the string given,
     * so formatting birthday, weight or height is up to the caller.
     */
    public void register(String email, String password, String name, String birthday, String sex, String activity, String weight, String height, String club, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "new2");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
    	params.put("name", name);
    	params.put("birthday", birthday);
    	params.put("sex", sex);
    	params.put("activity", activity);
    	params.put("weight", weight);
    	params.put("height", height);
    	params.put("club", club);

    	post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
    
    public void login(String email, String password, String token, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "login");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
    	
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
	/**
	 * Sends two marker lists as pipe-separated strings: "allow" built from trackShared and
	 * "request" built from trackFriends.
	 */
	public void shareTrack(String email, String password, ArrayList<MapMarker> trackShared, ArrayList<MapMarker> trackFriends, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "share");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
	    
    	StringBuffer sb = new StringBuffer();
    	
    	// Each marker adds its name, its description and a 1 or 0 visibility flag, each followed
    	// by a pipe. For markers A (description x, visible) and B (description y, hidden), the
    	// buffer reads "A|x|1|B|y|0|" before trimming.
    	for (MapMarker marker : trackShared)
    		sb.append(marker.name).append("|").append(marker.description).append("|").append(marker.visible ? "1" : "0").append("|");
    	
    	// Drops the trailing pipe; an empty list leaves an empty buffer, so the field is sent as
    	// an empty string.
    	if (sb.length() > 0)
    		sb.deleteCharAt(sb.length() - 1);
    	
    	params.put("allow", sb.toString());
    	
    	// A fresh buffer is needed because the first one already holds the allow list.
    	sb = new StringBuffer();
    	
    	for (MapMarker marker : trackFriends)
    		sb.append(marker.name).append("|").append(marker.description).append("|").append(marker.visible ? "1" : "0").append("|");
    	
    	if (sb.length() > 0)
    		sb.deleteCharAt(sb.length() - 1);
    	
    	params.put("request", sb.toString());
	    
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
   
    /**
     * Needs only the credentials. Like every action here, it returns at once, and the outcome
     * arrives through the Handler callback.
     */
    public void deleteAccount(String email, String password, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "delete");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
	    
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
	public void requestStats(String email, String password, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "my_stats");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
	    
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
	
	/**
	 * Subscribing sends the club under "club", while unsubscribeClub carries no club field.
	 */
	public void subscribeClub(String email, String password, String lang, String club) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "subscribe_club");
    	params.put("club", club);
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
	    
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
	
	public void unsubscribeClub(String email, String password, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("do", "unsubscribe_club");
    	params.put("lang", lang);
    	params.put("key", "YOUR_API_KEY");
	    
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
	
	/**
	 * Sends the position, recording time, share flag and radius under the same "request" action
	 * that requestNearbyTracks uses without a position.
	 */
	public void requestLocation(String email, String password, ArrayList<MapMarker> markers, double lat, double lon, double alt, long recorded, boolean settingsLocationShare, double radius, String lang) {
    	// recorded is epoch milliseconds. The zone is set to UTC so the literal Z suffix holds,
    	// and Locale.US keeps the digits ASCII; a new formatter per call means no SimpleDateFormat
    	// is shared across threads.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("key", "YOUR_API_KEY");
	    params.put("do", "request");
    	params.put("lang", lang);
    	
    	// Concatenation uses Double.toString, so 40.5 becomes "40.5", but small values switch to
    	// exponent form, e.g. 0.0001 becomes "1.0E-4".
    	params.put("lat", lat + "");
    	params.put("lon", lon + "");
    	params.put("alt", alt + "");
    	params.put("recorded", format.format(new Date(recorded)));
    	// Boolean settings travel as "1" or "0", as the share flags do elsewhere.
    	params.put("public", settingsLocationShare ? "1" : "0");
    	params.put("dist", radius + "");
    	
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	/**
	 * Same "request" action without lat, lon, alt or recorded, so only the share flag and radius
	 * accompany the credentials.
	 */
	public void requestNearbyTracks(String email, String password, ArrayList<MapMarker> markers, boolean settingsLocationShare, double radius, String lang) {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("email", email);
    	params.put("password", password);
    	params.put("key", "YOUR_API_KEY");
	    params.put("do", "request");
    	params.put("lang", lang);
    	
    	params.put("public", settingsLocationShare ? "1" : "0");
    	params.put("dist", radius + "");
    	
    	post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
    /**
     * Each call starts a separate thread, so two requests made in quick succession may reach the
     * server in either order; the form is always encoded as UTF-8.
     */
    private void post(final String url, final String root, final String subfolder, final HashMap<String, String> params) {
    	new Thread() {
    		public void run() {
    		    apiClient.sendForm(url, root, subfolder, null, params, "UTF-8");
    		}
    	}.start();
    }
    
    /**
     * Multipart variant of post; uploadKmz is its only caller in this class and passes the file
     * under the key "kmz".
     */
    private void postWithFiles(final String url, final String root, final String subfolder, final HashMap<String, String> params, final HashMap<String, File> files) {
    	new Thread() {
    		public void run() {
			    apiClient.sendMultipart(url, root, subfolder, null, params, files);
    		}
    	}.start();
    }
    
	/**
	 * Both the current and the new password are sent, under "password" and "new_password".
	 */
	public void changePassword(String email, String password, String newPassword, String lang) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		params.put("new_password", newPassword);
		params.put("key", "YOUR_API_KEY");
		params.put("do", "change_password");
    	params.put("lang", lang);
	    
		post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	public void changeProfile(String email,
	  String password,
	  String name,
	  String sex,
	  String birthday,
	  String weight,
	  String height,
	  String activity,
	  String photo,
	  String lang) {
        HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		params.put("key", "YOUR_API_KEY");
		params.put("do", "change_profile");
    	params.put("lang", lang);
    	
		params.put("name", name);
		params.put("birthday", birthday);
		params.put("sex", sex);
		params.put("activity", activity);
		params.put("weight", weight);
		params.put("height", height);
		
		// A null photo sends no avatar field at all, rather than an empty one.
		if (photo != null) {
		    params.put("avatar", photo);
		}
		
		post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	public void recoverPassword(String email, String password, String lang) {
	    HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "forgotten");
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	public void resendConfirmation(String email, String password, String lang) {
	    HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "resend");
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	/**
	 * The three friend actions share one field layout and differ only in the "do" value
	 * (add_friend, allow_friend or delete_friend), with the other account in email_friend.
	 */
	public void addFriend(String email, String password, String friendEmail, String lang) {
	    HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "add_friend");
      	params.put("email_friend", friendEmail);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	public void allowFriend(String email, String password, String friendEmail, String lang) {
	    HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "allow_friend");
      	params.put("email_friend", friendEmail);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
	public void deleteFriend(String email, String password, String friendEmail, String lang) {
	    HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "delete_friend");
      	params.put("email_friend", friendEmail);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
	}
	
    /**
     * difficulty, shared and type go out as the strings given. The File is handed to the helper on
     * the upload thread after this method has returned, so the file should still exist then.
     */
    public void uploadKmz(String email, String password, String lang, String difficulty, String shared, String type, File fileReference) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "upload_kmz");
        params.put("difficulty", difficulty);
        params.put("type", type);
        params.put("shared", shared);
        params.put("lang", lang);
        
        HashMap<String, File> files = new HashMap<String, File>();
        files.put("kmz", fileReference);
        
        postWithFiles("https://rollerline.example/multitracking4/service/", null, null, params, files);
    }
    
    /**
     * The track and comment actions all carry their target in the same "id" field: delete_track
     * and comment_track take a track id, and delete_comment_track takes a comment id.
     */
    public void deleteTrack(String email, String password, String trackNumber, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "delete_track");
        params.put("id", trackNumber);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
    public void commentTrack(String email, String password, String trackId, String comment, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "comment_track");
        params.put("id", trackId);
        params.put("comment", comment);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
    public void deleteComment(String email, String password, String commentId, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "delete_comment_track");
        params.put("id", commentId);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
    /**
     * rating is forwarded as text under "rate", with no range check here.
     */
    public void rateTrack(String email, String password, String trackId, String rating, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "rate_track");
        params.put("id", trackId);
        params.put("rate", rating);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
    public void feedbackTrack(String email, String password, String trackId, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "feedback_track");
        params.put("id", trackId);
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
    
    /**
     * Each filter is added only when non-null, while limit and lang are always put. Several fields
     * are renamed on the way: id goes out as "ids", name as "emails", search as "text" and date as
     * "created".
     */
    public void searchTrack(String email, String password,
    		String id, String users, String name, String search, String city, String date,
    		String rate, String distance, String difficulty, String time, String position,
    		String limit, String lang) {
    	HashMap<String, String> params = new HashMap<String, String>();
      	params.put("email", email);
      	params.put("password", password);
      	params.put("key", "YOUR_API_KEY");
        params.put("do", "search_track");
        
        if (users != null)
        	params.put("users", users);
        
        if (name != null)
        	params.put("emails", name);
        
        if (search != null)
        	params.put("text", search);
        
        if (city != null)
        	params.put("city", city);
        
        if (date != null)
        	params.put("created", date);
        
        if (rate != null)
        	params.put("rate", rate);
        
        if (distance != null)
        	params.put("distance", distance);
        
        if (difficulty != null)
        	params.put("difficulty", difficulty);
        
        if (position != null)
        	params.put("position", position);
        
        params.put("limit", limit);
        // alt_diff is always sent empty, whatever the other filters.
        params.put("alt_diff", "");
        
        if (id != null)
        	params.put("ids", id);
        
        if (time != null)
        	params.put("time", time);
        
        params.put("lang", lang);
        
        post("https://rollerline.example/multitracking4/service/", null, null, params);
    }
}
