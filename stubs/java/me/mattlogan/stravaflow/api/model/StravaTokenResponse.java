// Stand-in for StravaFlow's token reply model (StravaFlow is a sample app, not a published library): the
// JSON reply of Strava's POST /oauth/token.
package me.mattlogan.stravaflow.api.model;

public class StravaTokenResponse {
    public String access_token;
    public String token_type;
}
