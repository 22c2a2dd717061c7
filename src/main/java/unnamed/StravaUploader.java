/*
 * Uploads a track to Strava as a GPX file and reports the outcome to a Handler. start stores the
 * track, handler and name, builds the StravaFlow context and a partial wake lock, then calls
 * upload. upload posts 6781 at once when there is no access token. Otherwise a background thread
 * holds the wake lock, writes the track to a temp GPX file and hands it to the upload API; every
 * exit path deletes the file, releases the lock and posts 6782 or 6783.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.mattlogan.stravaflow.StravaFlowContext;
import me.mattlogan.stravaflow.api.model.StravaUploadResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class StravaUploader {
	private Handler handler;
	private StravaFlowContext stravaContext;
	/**
	 * Holds the Track; in start, the parameter named activity is the Android Activity and is used
	 * only to reach the power service.
	 */
	private Track activity;
	private File gpxFile;
	private String activityName;

	private PowerManager.WakeLock wakeLock;

	public void start(Activity activity, Handler handler, Track track, String name) {
		this.activity = track;
		this.handler = handler;
		this.activityName = name;

		stravaContext = StravaFlowContext.onCreate(Aplicacion.instance);

		wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());

		upload();
	}

	/**
	 * start must have run first so that stravaContext exists. Each call that finds a token
	 * launches another upload.
	 */
	public boolean isAuthenticated() {
		if (stravaContext.hasAccessToken()) {
			upload();
		}

		return stravaContext.hasAccessToken();
	}

	private void acquireWakeLock() {
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	private void upload() {
		if (!stravaContext.hasAccessToken()) {
			// not authorized
			handler.sendEmptyMessage(6781);
			return;
		}
		
		new Thread() {
			public void run() {
				acquireWakeLock();
				FileOutputStream fos = null;
				
				try {
		        	// gpxFile is a field because the callback below, which runs after this
		        	// thread's method returns, must delete it.
		        	gpxFile = File.createTempFile("omtempfile", ".gpx");
		        	fos = new FileOutputStream(gpxFile);
		        	TrackExporter.gpxToStream(activity, "UTF-8").writeTo(fos);
		        	fos.flush();
		        	
				} catch (Exception e) {
					Log.e("oruxmaps-->", "error mandando gpx");
					
					if (gpxFile != null && gpxFile.exists())
						gpxFile.delete();
					
					gpxFile = null;
					
					releaseWakeLock();
					// upload failed
					handler.sendEmptyMessage(6783);
					return;
					
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) { }
				}
				
				TypedFile uploadFile = new TypedFile("multipart/form-data", gpxFile);
				
				// A null track date or category falls back to a fixed string. The result arrives
				// asynchronously through the callback, which does the cleanup.
				stravaContext.getStravaApi().uploadActivity(
						activity.date != null ? activity.date : "RL",
						activity.category != null ? activity.category : "RL",
						activityName,
						"inlineskate",
						"gpx",
						uploadFile,
						new Callback<StravaUploadResponse>() {
							public void success(StravaUploadResponse uploadResponse, Response response) {
								handleSuccess(uploadResponse, response);
							}
							
							public void handleSuccess(StravaUploadResponse uploadResponse, Response response) {
								if (gpxFile != null && gpxFile.exists())
									gpxFile.delete();

								gpxFile = null;
								
								releaseWakeLock();
								
								// upload succeeded
								handler.sendEmptyMessage(6782);
							}

							public void failure(RetrofitError error) {
								if (gpxFile != null && gpxFile.exists())
									gpxFile.delete();

								gpxFile = null;
								
								releaseWakeLock();

								// upload failed
								handler.sendEmptyMessage(6783);
							}
						});
			}
		}.start();
	}
}
