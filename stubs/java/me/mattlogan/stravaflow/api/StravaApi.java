// Stand-in for StravaFlow's retrofit 1.9 interface to the Strava API (StravaFlow is a sample app, not a
// published library): the OAuth code exchange and the activity file upload.
package me.mattlogan.stravaflow.api;

import me.mattlogan.stravaflow.api.model.StravaTokenResponse;
import me.mattlogan.stravaflow.api.model.StravaUploadResponse;
import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface StravaApi {
    @FormUrlEncoded
    @POST("/oauth/token")
    StravaTokenResponse exchangeToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
            @Field("code") String code);

    @Multipart
    @POST("/api/v3/uploads")
    void uploadActivity(@Part("name") String name, @Part("description") String description,
            @Part("private") String privacy, @Part("activity_type") String activityType, @Part("data_type") String dataType,
            @Part("file") TypedFile file, Callback<StravaUploadResponse> callback);
}
