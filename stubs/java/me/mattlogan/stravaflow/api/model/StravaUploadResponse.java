// Stand-in for StravaFlow's me.mattlogan.stravaflow.api.model.StravaUploadResponse (StravaFlow is a sample
// app, not a published library): the JSON reply of Strava's POST /api/v3/uploads.
package me.mattlogan.stravaflow.api.model;

public class StravaUploadResponse {
    public long id;
    public String external_id;
    public String error;
    public String status;
    public Long activity_id;
}
