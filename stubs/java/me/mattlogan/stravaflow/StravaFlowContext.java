// Stand-in for StravaFlow's me.mattlogan.stravaflow.StravaFlowContext (StravaFlow is a sample app, not a
// published library): holds the Strava access token (kept in the default shared preferences under
// "strava_access_token") and builds the retrofit 1.9 client of the Strava API. The API's base URL is the
// setting "strava_api_url" (default preferences), so it can point at a local stand-in server.
package me.mattlogan.stravaflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.mattlogan.stravaflow.api.StravaApi;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class StravaFlowContext {
    public static final String PREF_BASE_URL = "strava_api_url";
    public static final String DEFAULT_BASE_URL = "https://www.strava.example";
    public static final String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
    static final String PREF_TOKEN = "strava_access_token";

    private final SharedPreferences prefs;

    private StravaFlowContext(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static StravaFlowContext onCreate(Context context) {
        return new StravaFlowContext(context);
    }

    public String getBaseUrl() {
        return unnamed.ServerAddress.url(prefs.getString(PREF_BASE_URL, DEFAULT_BASE_URL));
    }

    public boolean hasAccessToken() {
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return prefs.getString(PREF_TOKEN, null);
    }

    public void setAccessToken(String token) {
        prefs.edit().putString(PREF_TOKEN, token).commit();
    }

    /** The API client; every request carries the access token as a bearer token when there is one. */
    public StravaApi getStravaApi() {
        return new RestAdapter.Builder().setEndpoint(getBaseUrl()).setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                String token = getAccessToken();
                if (token != null) request.addHeader("Authorization", "Bearer " + token);
            }
        }).build().create(StravaApi.class);
    }
}
