/*
 * Lets the user pick a city through a CityPickerFragment and downloads up to three map packages
 * into the app's files directory. checkMapFiles records which of the three .ecw files exist, and
 * onCreateOptionsMenu uses that either to open the first-download dialog (id 33) at once or to
 * show a reload button that opens dialog 34. Both dialogs turn the checked boxes into a flat array
 * of URL and file-name pairs and hand it to DownloadTask, which fetches, decodes and unzips each
 * pair while a progress dialog shows the share done. When the task ends, saved routes are reloaded
 * on success and the file flags are checked again.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.RutaTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.CityPickerFragment;
import unnamed.CustomDialogFragment;
import unnamed.FileHelper;
import android.support.v4.app.FragmentTransaction;
import unnamed.ViewCleaner;
import unnamed.ZipUtils;

public class ActivityCiudadesSelector extends SherlockFragmentActivity {

	private Aplicacion app;
	/**
	 * True when megamap_aw.ecw is present in the files directory; set by checkMapFiles.
	 */
	private boolean megamapAw;
	/**
	 * True when either the club or the groups map file is present; set by checkMapFiles.
	 */
	private boolean megamapExtra;
	// %s=nombre del club sin espacios
	private static String[] premiumUrls = { "https://maps.example/down_premium/dumpAWH.dump",
			"https://maps.example/down_premium/dumpAWH_%s_.dump", "https://maps.example/down_premium/dumpAWH_grupos.dump" };
	private static String[] testUrls = { "https://maps.example/down_test/dumpAWH.dump",
			"https://maps.example/down_test/dumpAWH_%s_.dump", "https://maps.example/down_test/dumpAWH_grupos.dump" };
	/**
	 * Target names line up by index with the URL arrays: 0 is the general map, 1 the club map
	 * whose URL takes the club name at %s, 2 the groups map.
	 */
	private static String[] mapFileNames = { "megamap_aw.ecw", "megamap_aw2.ecw", "megamap_aw3.ecw" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		// Passing null instead of the saved state keeps earlier fragments from being restored, so
		// the CityPickerFragment added below is the only one.
		super.onCreate(null);
		app = Aplicacion.instance;
		// While the app is still starting, this screen closes immediately without building
		// anything.
		if (app.getState() == Aplicacion.AppState.INICIANDO) {
			finish();
		} else {
			app.applyLocale();
			// Must run before the menu is created, because onCreateOptionsMenu reads the flags it
			// sets.
			checkMapFiles();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			CityPickerFragment fmap = new CityPickerFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fmap).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean rc = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:

			finish();

			break;
		case 0:

			// Reload button: opens the re-download dialog.
			showDialog(34);
			break;
		default:
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem sub = menu.addSubMenu(0, 0, 0, "").getItem();
		sub.setIcon(R.drawable.aw_boton_recargar);
		sub.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The reload button starts hidden and is shown only when at least one map file exists;
		// otherwise the first-download dialog opens right away.
		sub.setVisible(false);
		if (!megamapAw && !megamapExtra)
			showDialog(33);
		else
			sub.setVisible(true);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both dialog ids build the same flow and differ only in layout; each is shown as a
		// fragment and the method returns null, so no managed dialog is created.
		if (id == 33) {
			final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.aw_dialog_down_aw, true, true,
					true);
			dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {

				@Override
				public void onPrimaryClick() {
					boolean rbClub = ((CheckBox) dialog.findView(R.id.Rb_clubs)).isChecked();
					boolean rbAw = ((CheckBox) dialog.findView(R.id.Rb_aw)).isChecked();
					boolean rbGrupos = ((CheckBox) dialog.findView(R.id.Rb_grupos)).isChecked();
					// Counts the checked boxes to size the pair array; with none checked no
					// download starts.
					int totalSelected = 0;
					if (rbClub)
						totalSelected++;
					if (rbAw)
						totalSelected++;
					if (rbGrupos)
						totalSelected++;
					String[] theUrls = premiumUrls;
					if( totalSelected>0){
						// preparar datos
						String[] theFiles = new String[2*totalSelected];
						// Two slots per selection, filled in the fixed order aw, club, groups
						// whatever the order of checking. Example: aw and groups checked gives
						// [url 0, megamap_aw.ecw, url 2, megamap_aw3.ecw].
						int i=0;
						if (rbAw){
							theFiles[i]=theUrls[0];
							i++;
							theFiles[i]=mapFileNames[0];
							i++;
						}
						if (rbClub) {
							// Spaces are stripped from the club name before it fills the %s in the
							// club URL.
							theFiles[i]=String.format(theUrls[1],Aplicacion.instance.multitrackSettings.club.name.replaceAll(" ", ""));
							i++;
							theFiles[i]=mapFileNames[1];
							i++;
						}
						if (rbGrupos){
							theFiles[i]=theUrls[2];
							i++;
							theFiles[i]=mapFileNames[2];
							i++;
						}						
						new DownloadTask().execute(theFiles);
					}
				}
			});
			dialog.setViewListener(new CustomDialogFragment.ViewListener() {

				@Override
				public void onContentReady(View content) {
					// Without a club, the club checkbox is hidden.
					if (Aplicacion.instance.multitrackSettings.club == null)
					content.findViewById(R.id.Rb_clubs).setVisibility(View.GONE);
			
				}
			});
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, null);
			// commitAllowingStateLoss lets the dialog be added even after the activity state has
			// been saved.
			ft.commitAllowingStateLoss();

		} else if (id == 34) {
			// Same flow as dialog 33, with the reload layout.
			final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.aw_dialog_r_down_aw, true, true,
					true);
			dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {

				@Override
				public void onPrimaryClick() {
					boolean rbClub = ((CheckBox) dialog.findView(R.id.Rb_clubs)).isChecked();
					boolean rbAw = ((CheckBox) dialog.findView(R.id.Rb_aw)).isChecked();
					boolean rbGrupos = ((CheckBox) dialog.findView(R.id.Rb_grupos)).isChecked();
					int totalSelected = 0;
					if (rbClub)
						totalSelected++;
					if (rbAw)
						totalSelected++;
					if (rbGrupos)
						totalSelected++;
					String[] theUrls = premiumUrls;
					if( totalSelected>0){
						// preparar datos
						String[] theFiles = new String[2*totalSelected];
						int i=0;
						if (rbAw){
							theFiles[i]=theUrls[0];
							i++;
							theFiles[i]=mapFileNames[0];
							i++;
						}
						if (rbClub) {
							theFiles[i]=String.format(theUrls[1],Aplicacion.instance.multitrackSettings.club.name.replaceAll(" ", ""));
							i++;
							theFiles[i]=mapFileNames[1];
							i++;
						}
						if (rbGrupos){
							theFiles[i]=theUrls[2];
							i++;
							theFiles[i]=mapFileNames[2];
							i++;
						}						
						new DownloadTask().execute(theFiles);
					}
				}
			});
			dialog.setViewListener(new CustomDialogFragment.ViewListener() {

				@Override
				public void onContentReady(View content) {
					if (Aplicacion.instance.multitrackSettings.club == null)
					content.findViewById(R.id.Rb_clubs).setVisibility(View.GONE);
			
				}
			});
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, null);
			ft.commitAllowingStateLoss();
		}

		return null;
	}

	/**
	 * Takes alternating URL and file-name strings, processes them one pair at a time on a
	 * background thread, and returns "ok" or null to onPostExecute.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		PowerManager.WakeLock wakeLock;
		ProgressDialog progressDialog;
		/**
		 * Kept in a field so the cancel listener can disconnect the connection currently in use.
		 */
		private HttpURLConnection connection;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running during the download even with the screen
			// off; it is acquired in doInBackground and released in onPostExecute or onCancelled.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

			progressDialog = new ProgressDialog(ActivityCiudadesSelector.this, R.style.MyThemeDialogCustom) {
				@Override
				public boolean onSearchRequested() {
					return false;
				}
			};
			progressDialog.setMessage(getString(R.string.proceso_largo));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Back cancels the dialog and with it the task; touches outside the dialog do not.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// cancel(false) does not interrupt the worker, so the connection is
					// disconnected as well to end a blocked read; both run on a separate thread to
					// keep network calls off the UI thread.
					new Thread() {
						@Override
						public void run() {
							try {
								DownloadTask.this.cancel(false);
								connection.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

				}
			});
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			int count;
			File zipFile = null;
			File tempFile = null;
			acquireWakeLock();

			String status = "ok";
			// Each pair gets an equal share of 100; for example, two pairs give step 50.
			float step = 100f / (sUrl.length / 2);
			try {
				// Steps by two over the pairs and starts no new pair once the task is cancelled.
				for (int i = 0; !isCancelled() && i < sUrl.length; i += 2) {
					// download the file
					connection = (HttpURLConnection) new URL(unnamed.ServerAddress.url(sUrl[i])).openConnection();

					connection.setRequestMethod("GET");

					String userpassword = "username:password";
					String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);

					connection.setDoOutput(true);
					connection.connect();

					// this will be used in reading the data from the internet
					int lenghtOfFile = connection.getContentLength();

					// this is where the file will be seen after the download
					zipFile = new File(getFilesDir().getAbsolutePath() + File.separator + sUrl[i + 1]);
					// limpiar temporal descarga
					if (zipFile.exists())
						zipFile.delete();
					// Bytes are streamed to a fixed .temp file, which is first removed if left
					// over from an earlier run.
					tempFile = new File(getFilesDir().getAbsolutePath() + File.separator + ".temp");
					if (tempFile.exists())
						tempFile.delete();
					FileOutputStream fos = new FileOutputStream(tempFile);
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[1024];
					long total = 0;
					// Progress is the finished pairs' share plus this pair's fraction, with i / 2
					// as integer division: with step 50, half of the second pair (i = 2) gives
					// 1·50 + 0.5·50 = 75.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress(new Integer[] { (int) ((i / 2 * step) + (total * step / lenghtOfFile)) });
						// writing buffer to file
						fos.write(buffer, 0, count);
					}
					// close streams
					fos.flush();
					fos.close();
					in.close();
					// A cancelled download is neither decoded nor unzipped; the temp file is
					// deleted either way.
					if (!isCancelled()) {
						FileHelper.xorFile(tempFile.getAbsolutePath());
						// Extracts into the files directory, the parent of the target path.
						ZipUtils.unzip(tempFile.getAbsolutePath(), zipFile.getParent());
					}
					tempFile.delete();

				}

			} catch (Exception e) {
				// Any exception skips all remaining pairs, makes the result null and removes the
				// current target and temp files.
				status = null;
				// limpiar
				if (zipFile != null && zipFile.exists())
					zipFile.delete();
				if (tempFile != null && tempFile.exists())
					tempFile.delete();
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs only when the task was not cancelled; any result other than "ok" shows the
			// failure toast.
			progressDialog.dismiss();
			if ("ok".equals(result))
				app.showToast(R.string.aw_down_ok, Toast.LENGTH_LONG);
			else
				app.showToast(R.string.aw_down_ko, Toast.LENGTH_LONG);
			((RutaTracker) RutaTracker.getServicio()).loadSavedRoutes();
			// After the lock is released, megamapAw and megamapExtra are refreshed from what is
			// now on disk.
			this.releaseWakeLock();
			checkMapFiles();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after a cancel; the cancel itself already dismissed
			// the progress dialog, and saved routes are not reloaded here.
			super.onCancelled();
			app.showToast(R.string.aw_down_ko, Toast.LENGTH_LONG);
			this.releaseWakeLock();
			checkMapFiles();
		}

		private void acquireWakeLock() {
			// Synchronized on the lock and guarded by isHeld, so repeated acquire or release calls
			// cannot unbalance its count.
			synchronized (wakeLock) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
		}

		private void releaseWakeLock() {
			synchronized (wakeLock) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3 * 60000);
		// Sessions resumed within 3 × 60000 = 180000 ms continue the same analytics session;
		// location reporting and crash capture are turned off.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(ActivityCiudadesSelector.this);
	}

	private void checkMapFiles() {
		// The same three names as mapFileNames, looked up directly in the files directory.
		File megamap_aw = new File(getFilesDir().getAbsolutePath() + File.separator + "megamap_aw.ecw");
		File megamap_aw2 = new File(getFilesDir().getAbsolutePath() + File.separator + "megamap_aw2.ecw");
		File megamap_aw3 = new File(getFilesDir().getAbsolutePath() + File.separator + "megamap_aw3.ecw");

		megamapAw = megamap_aw.exists();
		megamapExtra = megamap_aw2.exists() || megamap_aw3.exists();

	}

	/**
	 * Read-only accessors for the flags that checkMapFiles sets.
	 */
	public boolean isMegamapAw() {
		return megamapAw;
	}

	public boolean isMegamapExtra() {
		return megamapExtra;
	}
}
