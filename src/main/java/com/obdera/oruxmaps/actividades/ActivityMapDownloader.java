/*
 * Lets the user pick zoom levels of a map source over a latitude/longitude box passed in the
 * Intent, shows the estimated tile count and size, and downloads the tiles into a new map folder.
 * onCreate builds one checkbox per level, and each toggle reruns countTiles. The download button
 * calls startDownload, which validates the input, builds one TileTask per level and runs
 * TileDownloader on a background thread. Per-tile results reach downloadListener, which updates
 * the shared ok/fail counters and either sends a progress message to ProgressHandler or, once
 * every expected result is in, finishes the run. Completion, cancel and error paths each close the
 * downloader, re-enable the button and release the wake lock.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.Aplicacion.AppState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.ConfirmDialog;
import unnamed.ConfirmDialog.ConfirmCancelCallback;
import unnamed.ConfirmDialog.ConfirmListener;
import android.support.v4.app.FragmentTransaction;
import unnamed.MapConfig;
import unnamed.MapTile;
import unnamed.ScreenOrientation;
import unnamed.TileDownloader;
import unnamed.TileDownloader.DownloadListener;
import unnamed.TileDownloader.DownloadListener.ResultCode;
import unnamed.TileDownloader.TileTask;
import unnamed.ViewCleaner;
import unnamed.ViewUtils;

public class ActivityMapDownloader extends SherlockFragmentActivity {
   
    private EditText mapNameField;
    private CheckBox[] mapPartChecks;
    private TextView tilesCountView;
    private TextView sizeMbView;
    private Button downloadButton;
    /**
     * Corners of the area to download, read from the lat0/lon0/lat1/lon1 extras and zero when an
     * extra is missing.
     */
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    private MapConfig mapInfo;
    private Aplicacion app;
    private ProgressDialog progressDialog;
    /**
     * Set by the first cancel that runs, so later clicks or automatic stops do nothing; cleared
     * when a new download starts.
     */
    private boolean cancelled;
    private WakeLock wakeLock;
    /**
     * Copy of the no-stop checkbox taken when a download starts; while true, failures never
     * trigger the automatic cancel in ProgressHandler.
     */
    private boolean noStop;
    /**
     * Returned to the caller as the newMap extra when the back key closes the screen.
     */
    private boolean newMapCreated;
    /**
     * Number of results the run expects; completion is detected when okCount plus failCount equals
     * it.
     */
    private long totalTiles;
    private int okCount;
    private int failCount;
    /**
     * Filled with totalTiles, okCount and failCount in that order; a formatting error leaves the
     * progress message empty.
     */
    private String progressFormat = "";
    private final TileDownloader tileDownloader = new TileDownloader();
    /**
     * Posting target for UI work coming from the download thread; plain messages refresh the
     * progress dialog.
     */
    private Handler handler = new ProgressHandler(this);
    /**
     * Prefix for the delete-confirmation dialog, set by the automatic stop and cleared once the
     * user answers.
     */
    private String dialogMessage = "";
    
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public synchronized void onResult(final ResultCode result) {
            switch (result) {
                case OK: ++okCount; break;
                case FAIL: ++failCount; break;
                default: break;
            }
            // Example: totalTiles 100 with 97 OK and 3 FAIL reaches equality on the last result;
            // the finishing work runs 200 ms later through the handler because it touches views,
            // dialogs and the wake lock.
            if (okCount + failCount == totalTiles) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tileDownloader.close2();
                        downloadButton.setEnabled(true);
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        // If the activity is already finishing, a toast carries the same finished
                        // and missed text instead of the dialog.
                        if (!isFinishing()){
                        	showDialog(44);
                        } else{
                        	Aplicacion.instance.showToast(ActivityMapDownloader.this.getString(R.string.finalizado)+((failCount>0)?(" "+ActivityMapDownloader.this.getString(R.string.missed)+" "+failCount):""), Toast.LENGTH_LONG);
                        }
                        try{
                    		if (progressDialog!=null && !isFinishing()){
                    			progressDialog.dismiss();
                    			progressDialog=null;
                    		}
                    		}catch(Exception e1){}
                        // Marks that a map was produced, so the back key reports it to the caller.
                        newMapCreated = true;
                    }
                }, 200);
            }
            else {
                // Each intermediate result triggers a progress refresh in ProgressHandler.
                handler.sendEmptyMessage(0);
            }
        }
    };
    
	
    
    @Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies to the views created
		// afterwards.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		app = Aplicacion.instance;
		// While the application is still starting, the screen closes at once, before any layout is
		// set.
		if (app.getState()==AppState.INICIANDO){
			this.finish();
			return;
		} else app.applyLocale();
        progressDialog = null;
        cancelled = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapdownloader);
        if (getSupportActionBar()!=null) getSupportActionBar().hide();
        // Zoom labels are padded to two digits, e.g. zoom 7 is shown as 07.
        DecimalFormat df = new DecimalFormat("00");
        startLatitude = getIntent().getDoubleExtra("lat0", 0);
        startLongitude = getIntent().getDoubleExtra("lon0", 0);
        endLatitude = getIntent().getDoubleExtra("lat1", 0);
        endLongitude = getIntent().getDoubleExtra("lon1", 0); 
        String mapName=getIntent().getStringExtra("mapa"); 
        // Without a map name or a registered source there is nothing to download, so the screen
        // closes.
        if (mapName==null) {this.finish();return;}
        mapInfo = app.mapSourceRegistry.findSource(mapName);
        if (mapInfo==null){this.finish();return;}
        ((TextView)findViewById(R.id.tv_nombre)).setText(mapInfo.mapId);
        mapNameField = (EditText)findViewById(R.id.Et_map_name);
        
        tilesCountView = (TextView)findViewById(R.id.Tv_tiles);
        tilesCountView.setText(getString(R.string.tiles) + " " + 0);
        sizeMbView = ((TextView)findViewById(R.id.Tv_mb));
        sizeMbView.setText(getString(R.string.mb) + " 0.0");
        
        // One checkbox per level of the source, with the level index kept as its tag; every toggle
        // recounts the tiles.
        mapPartChecks = new CheckBox[mapInfo.levels.length];
        OnCheckedChangeListener listener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                countTiles();
            }
        }; 
        LinearLayout superlayout = ((LinearLayout)findViewById(R.id.Rl_botones));
        int maxwidth = 5;
        // Ceiling division into rows of five: 12 levels give 2 + 1 = 3 rows holding 5, 5 and 2
        // boxes.
        int rows = mapPartChecks.length / maxwidth + (mapPartChecks.length % maxwidth > 0?1:0);
        for (int i = 0, curidx = 0; i < rows; ++i) {
        	LinearLayout layout = new LinearLayout(this);
        	layout.setOrientation(LinearLayout.HORIZONTAL);
        	superlayout.addView(layout);
        	for (int j=0; j < maxwidth && curidx < mapPartChecks.length;j++, curidx++) {
                mapPartChecks[curidx] = new CheckBox(this);           
                mapPartChecks[curidx].setText(df.format(mapInfo.levels[curidx].zoom));
                mapPartChecks[curidx].setTag(curidx);
                mapPartChecks[curidx].setOnCheckedChangeListener(listener);
                mapPartChecks[curidx].setTextColor(Color.WHITE);
                layout.addView(mapPartChecks[curidx]);
        	}
        }

        downloadButton = (Button)findViewById(R.id.Bt_download);
        downloadButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startDownload(null); 
        	}
        });
        // A partial wake lock keeps the CPU running during the download while the screen is off;
        // it is acquired in startDownload and released on completion, cancel or error.
        wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
        ScreenOrientation.applyScreenOrientation(this);
	}    
    
    /**
     * With config null it reads the checked levels and the name field; otherwise it takes the
     * folder, name and per-level tile ranges from config and passes true as the last download
     * argument. Any failed check returns early with a toast and starts nothing.
     */
    private void startDownload(final MapConfig config) {
        noStop = ((CheckBox)findViewById(R.id.Cb_nostop)).isChecked();
        int[] mpp = {0, 0};
        int[] minTile = {0, 0};
        int[] maxTile = {0, 0};
        boolean bestof = false;
        String dir;
        String mapName;
        final ArrayList<TileTask> tiles = new ArrayList<TileTask>();
        if (config == null) {
        	long n = countTiles();
            if (n == 0) {
            	Aplicacion.instance.showToast(R.string.error_tiles, Toast.LENGTH_LONG); 
            	return;
            }
            // Same estimate as countTiles, about 15 KB per tile: 70,000 tiles give 1050 MB, which
            // is above the 1024 limit, so the download is refused.
            if (n * 15 / 1000 > 1024) {
            	Aplicacion.instance.showToast(R.string.error_mb, Toast.LENGTH_LONG); 
            	return;
            }
            mapName = mapNameField.getText().toString().trim();
            if (mapName.length() == 0) {
            	Aplicacion.instance.showToast(R.string.error_name, Toast.LENGTH_LONG); 
            	return;
            }
            // A file or folder with the chosen name already in the maps path blocks the download.
            if (new File(app.settings.mapsPath + File.separator + mapName).exists()) {
            	Aplicacion.instance.showToast(R.string.error_file, Toast.LENGTH_LONG);
            	return;
            }
            totalTiles = n;
            for (int i = 0; i < mapPartChecks.length; ++i) {
                if (!mapPartChecks[i].isChecked())
                    continue;
                // The second projection call is passed mpp again, so the start pixels are copied
                // out first; dividing pixels by 256 turns them into tile indices covering the
                // whole box.
                mpp = mapInfo.levels[i].getProjection().latLonToPixelsInt(startLatitude,startLongitude, mpp);
                minTile[0] = mpp[0];
                minTile[1] = mpp[1];                
                mpp = mapInfo.levels[i].getProjection().latLonToPixelsInt(endLatitude,endLongitude, mpp);
                maxTile[0] = mpp[0];
                maxTile[1] = mpp[1];
                tiles.add(new TileTask(mapInfo,i,minTile[0]/256,minTile[1]/256,maxTile[0]/256,maxTile[1]/256));
            }
            dir = app.settings.mapsPath + File.separator+mapName+File.separator;
        } else {
            dir = config.mapUrl;
            mapName = config.mapId;            
            bestof = true;
            long ttotal = 0; 
            for (MapTile mt: config.levels) {
                int curmap = -1;
                for (int j = 0; j < mapInfo.levels.length; ++j) {
                    if (mapInfo.levels[j].zoom == mt.zoom) {
                        curmap = j;
                        break;
                    }
                }
                if (curmap < 0)
                    continue;

                // Each config level contributes padding tiles along x times stride tiles along y;
                // levels whose zoom has no match in the source are skipped and not counted.
                ttotal += mt.padding * mt.stride;
                mpp = mapInfo.levels[curmap].getProjection().latLonToPixelsInt(mt.corners[0].latitude, mt.corners[0].longitude, mpp);
                // Adding half a tile rounds the corner pixel to the nearest tile edge: pixel 300
                // gives (300+128)/256 = 1, pixel 100 gives 0.
                minTile[0] = (mpp[0] + 128) / 256;
                minTile[1] = (mpp[1] + 128) / 256;
                maxTile[0] = minTile[0] + mt.padding - 1;
                maxTile[1] = minTile[1] + mt.stride - 1;
                tiles.add(new TileTask(mapInfo, curmap, minTile[0], minTile[1], maxTile[0], maxTile[1]));
            } 
            totalTiles = ttotal;
        }
        
        
        // Final copies so the background thread's anonymous class can read them.
        final String dir2 = dir;
        final String nm = mapName;
        final boolean api = bestof; 
        downloadButton.setEnabled(false);
        wakeLock.acquire();
        // Counters are reset before any result can arrive, since the listener compares their sum
        // with totalTiles.
        okCount = 0;
        failCount = 0;
        progressFormat = getString(R.string.mensajeprogreso);
        cancelled = false;
        progressDialog = new ProgressDialog(this, R.style.MyThemeDialogCustom);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.descargando);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(android.R.drawable.arrow_down_float);
        String msg=""; try{ msg=String.format(progressFormat, totalTiles, okCount, failCount).toString();}catch(Exception e){};
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        
        // The positive button serves as Cancel and is also clicked by ProgressHandler's automatic
        // stop. The work is posted to the handler and guarded by cancelled, so only its first run
        // stops the download and opens dialog 33, which asks whether to delete the downloaded
        // files.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	handler.post(new Runnable() {
            		@Override
            		public void run() {            			
		                if (!cancelled) {
		                    cancelled = true; 
		                    tileDownloader.close2();   
		                    downloadButton.setEnabled(true);
		                    if (wakeLock.isHeld()) {
		                        wakeLock.release();
		                    }              
		                    if (!isFinishing()) showDialog(33);
		                }
            		}
            	});
            }});
        // The dialog maximum is an int, so totalTiles is cast.
        progressDialog.setMax((int)totalTiles);
        progressDialog.show();
        Button positive=progressDialog.getButton(DialogInterface.BUTTON_POSITIVE); 
        positive.setBackgroundResource(R.drawable.fondo_boton_aw);
        ViewUtils.applyStyle(positive.getRootView()); 
        // download blocks this worker thread while per-tile results come back through
        // downloadListener. A positive return ends the run with an error: 1, 2 and 3 map to
        // messages, and any other positive value leaves the reason null.
        new Thread() {
            @Override
            public void run() {
            	final int result = tileDownloader.download(tiles, dir2, nm, downloadListener, api);
                if (result > 0) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                        	String reason = null;
                            switch (result) {
                                case 1: reason = getString(R.string.err_file); break;
                                case 2: reason = getString(R.string.err_db); break;
                                case 3: reason = getString(R.string.nada_que_bajar); break;
                            }
                            // Same cleanup as the completion and cancel paths, then the progress
                            // dialog is dismissed unless the activity is finishing.
                            tileDownloader.close2();
                            downloadButton.setEnabled(true);
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }                            
                            Aplicacion.instance.showToast(reason, Toast.LENGTH_LONG);
                            try{
                        		if (progressDialog!=null && !isFinishing()){
                        			progressDialog.dismiss();
                        			progressDialog=null;
                        		}
                        		}catch(Exception e1){}
                        }
                    });
                }
            }
        }.start();
    }    
    
    /**
     * Static with a weak reference so queued messages do not hold on to the activity; messages
     * that arrive after it is collected, or while no progress dialog is showing, are ignored.
     */
    static class ProgressHandler extends Handler {
        private final WeakReference<ActivityMapDownloader> downloaderRef;
        
        public ProgressHandler(ActivityMapDownloader downloader) {
            downloaderRef = new WeakReference<ActivityMapDownloader>(downloader);
        }
        
        @Override
        public void handleMessage(Message msg) {
            ActivityMapDownloader downloader = downloaderRef.get();
            if (downloader != null && downloader.progressDialog != null && downloader.progressDialog.isShowing()) {
                String msgw=""; try{ msgw=String.format(downloader.progressFormat, downloader.totalTiles, downloader.okCount, downloader.failCount).toString();}catch(Exception e){};
                downloader.progressDialog.setMessage(msgw);
                // Progress counts failed tiles as well, so the bar reaches its maximum once every
                // result is in.
                downloader.progressDialog.setProgress(downloader.okCount+downloader.failCount); 
                // more than 4 failed tiles cancels the download unless "no stop" is checked
                if (!downloader.noStop && downloader.failCount > 4 && !downloader.cancelled) {
                    // This text is put in front of the message of dialog 33 by onCreateDialog.
                    downloader.dialogMessage  = downloader.getString(R.string.canceled_4);
                    // Takes the same path as the user tapping Cancel; repeated clicks made before
                    // cancelled is set are filtered out inside that path.
                    downloader.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }                
                return;
            }            
        }
    }
    
	

    
    /**
     * Back always closes the screen with result code 0 and reports in the newMap extra whether a
     * map was produced or kept.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	getIntent().putExtra("newMap", newMapCreated);
   		 	setResult(0, getIntent());
    		finish();
		    return true;
        }
        return super.onKeyDown(keyCode, event);
	}
    
    @Override
	protected void onDestroy() {
		ViewCleaner.clean(findViewById(R.id.main_mapa_view));
		super.onDestroy();
		// A progress dialog still showing at destruction is dismissed; any exception from doing so
		// is ignored.
		try{
    		if (progressDialog!=null && progressDialog.isShowing()){
    			progressDialog.dismiss();
    			progressDialog=null;
    		}
    		}catch(Exception e){}
    }
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	// Dialog 33 is the delete prompt; its text is the optional stop reason followed by the
    	// confirmation question.
    	if (id==33){
    		AlertDialog al=(AlertDialog)dialog;
    		al.setMessage(dialogMessage+"\n"+getString(R.string.confirma_borrado));
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==33){        	
        	ConfirmDialog nuevoFragmento = ConfirmDialog.newInstance(dialogMessage+"\n"+getString(R.string.confirma_borrado), true); 	    	
	    	// Confirming deletes the files of the stopped download; declining keeps them and
	    	// counts as a new map in the back-key result.
	    	nuevoFragmento.setConfirmListener(new ConfirmListener() {			
				@Override public void onConfirm() {	
					tileDownloader.deleteFiles();
	        		dialogMessage="";		
				}
			});
	    	nuevoFragmento.setCancelCallback(new ConfirmCancelCallback() {			
				@Override public void onCancel() {	
					newMapCreated = true;
					dialogMessage="";								
			 	}
			});	
	    	nuevoFragmento.setCancelable(false);
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.add(nuevoFragmento,null);
	        // commitAllowingStateLoss lets the fragment be added even after the activity state was
	        // saved, where commit would throw.
	        ft.commitAllowingStateLoss();
	    } else if (id==44){
	    	// Example: with 3 failed tiles, the missed text and the number 3 are appended to the
	    	// finished text; with no failures only the finished text is shown.
	    	String msg=getString(R.string.finalizado)+((failCount>0)?(" "+ActivityMapDownloader.this.getString(R.string.missed)+" "+failCount):"");
	    	
	    	ConfirmDialog nuevoFragmento = ConfirmDialog.newInstance(msg, false);
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.add(nuevoFragmento,null);
	        ft.commitAllowingStateLoss();
	    }	        
		return null;
	}
    
    
	/**
	 * Recomputes the tile total for the checked levels, shows it with a size estimate, and returns
	 * it for the checks in startDownload.
	 */
	private long countTiles() {
        int[] mpp = {0, 0};
        int[] minTile = {0, 0};
        int[] maxTile = {0, 0};
        long n = 0;
        long size=0;
        for (int i = 0; i < mapPartChecks.length; ++i) {
            if (!mapPartChecks[i].isChecked())
                continue;
            mpp = mapInfo.levels[i].getProjection().latLonToPixelsInt(startLatitude,startLongitude, mpp);
            minTile[0] = mpp[0];
            minTile[1] = mpp[1];                
            mpp = mapInfo.levels[i].getProjection().latLonToPixelsInt(endLatitude,endLongitude, mpp);
            maxTile[0] = mpp[0];
            maxTile[1] = mpp[1];
            // Tile ranges are inclusive: x pixels 2560 to 3071 give tiles 10 to 11, which is 2
            // columns; with y tiles 20 to 23, which is 4 rows, the level adds 8.
            n += ((maxTile[0]/256 - minTile[0]/256) + 1) * ((maxTile[1]/256 - minTile[1]/256)+1);
        }
        // Integer math: fewer than 67 tiles show 0 MB, and a figure above 1024 MB turns red, the
        // same limit startDownload enforces.
        size=n*15/1000;
        tilesCountView.setText(getString(R.string.tiles) + " " + n);
        sizeMbView.setText(getString(R.string.mb) + " " + size);
        if (size>1024)sizeMbView.setTextColor(Color.RED); else sizeMbView.setTextColor(Color.WHITE);
        
        return n;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.setReportLocation(false);
		// A Flurry session starts here and ends in onPause; returning within 3 minutes (180,000
		// ms) continues the same session.
		FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
	
}
