/*
 * Application subclass that serves as a process-wide singleton through the static instance field,
 * holding shared settings, fonts, managers, wake locks and a main-thread handler. onCreate reads
 * the profile and multitrack preferences, applies the locale, builds the managers and wake locks,
 * and then starts a background thread. That thread creates the storage folders, loads or scans
 * maps, backs up the track log file and restores services, and sets the state to INICIADA when it
 * finishes. Other code posts work to the main thread through postOnHandler and showToast, persists
 * multitrack account data through saveMultitrack, and refreshes home-screen widgets through the
 * throttled updateWidgets.
 */
package com.obdera.oruxmaps;

import android.annotation.SuppressLint;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.BitmapPoint;
import unnamed.CityRepository;
import unnamed.ClubDirectory;
import unnamed.EventBus;
import unnamed.FileHelper;
import unnamed.FriendManager;
import unnamed.InstallationId;
import unnamed.MapConfig;
import unnamed.MapRepository;
import unnamed.MapSourceRegistry;
import unnamed.MediaAttachment;
import unnamed.MultitrackSettings;
import unnamed.Prefs;
import unnamed.PreferenceHelper;
import unnamed.RootDetector;
import unnamed.ServiceManager;
import unnamed.SettingsHolder;
import unnamed.ThreadedEventBus;
import unnamed.TraceLogClient;
import unnamed.TreeNode;

public class Aplicacion extends Application {

   /**
    * Holds the result of RootDetector.isRooted(), set once at the start of onCreate.
    */
   public boolean flag;
   // hard global constants initializing statically
   public static final long start2016Millis;
   /**
    * Like start2016Millis this is epoch milliseconds, while the two April and May fields below are
    * epoch seconds because they are divided by 1000.
    */
   public static final long start2017Millis;
   public static final long start2016AprilSeconds;
   public static final long start2016MaySeconds;
    /**
     * Fechas de referencia a partir de 2016
     */
    static {
        // Calendar.getInstance uses the default time zone, so each reference instant is local
        // midnight of that date; clear() zeroes the time fields so that only the year, month and
        // day set below count.
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2016, Calendar.JANUARY, 1);
        start2016Millis = cal.getTimeInMillis();

        cal.clear();
        cal.set(2017, Calendar.JANUARY, 1);
        start2017Millis = cal.getTimeInMillis();



        cal.clear();
        cal.set(2016, Calendar.APRIL, 1);
        start2016AprilSeconds = cal.getTimeInMillis()/1000;

        cal.clear();
        cal.set(2016, Calendar.MAY, 2);
        start2016MaySeconds = cal.getTimeInMillis()/1000;

    }

    /**
     * Dark theme id
     */
    public static int themeResId = R.style.ThemeAndroidDevelopersDark;


    /**
     * Assigned in the constructor and again in onCreate, so code running after the Application is
     * constructed can reach it without a Context.
     */
    public static Aplicacion instance; // Singleton
    public Looper mainLooper;
    /**
     * Shared mutable settings read throughout this class; onCreate fills sdkVersion, profileName
     * and density into it before any other step uses them.
     */
    public SettingsHolder settings = new SettingsHolder();
    public MultitrackSettings multitrackSettings;
    public Typeface fontMediumAw;
    public Typeface fontMedium;
    public Typeface fontBold;
    public Typeface fontLight;

    /**
     * Created in onCreate as a ThreadedEventBus and exposed only as an EventBus through
     * getTrackStore.
     */
    private EventBus trackStore;
    private ServiceManager syncManager;
    private FriendManager tileCache;
    private CityRepository localTrackStore;

    /**
     * shortWakeLock wakes and lights the screen for a fixed timeout, while wakeLock is rebuilt by
     * refreshWakeLock whenever settings change.
     */
    private PowerManager.WakeLock shortWakeLock;
    private PowerManager.WakeLock wakeLock;
    // Timestamp minimo de los archivos de la aplicacion
    private long minTimestamp = Long.MAX_VALUE;

    /**
     * Written only by the background init thread, in its finally block; getState reports INICIANDO
     * until then.
     */
    private AppState state = AppState.INICIANDO;

    /**
     * Built with the no-argument Handler constructor during Application construction, so it is
     * bound to the main thread's looper and runs posted Runnables there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // No messages are handled; only Runnables passed to postOnHandler have any effect.
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Repositorio de mapas gestionado internamente
     */
    public MapRepository mapRegistry = MapRepository.getInstance();
    /**
     * Gestor de descripciones de mapas online
     */
    public MapSourceRegistry mapSourceRegistry = MapSourceRegistry.getInstance();
    /**
     * Ruta del almacenamiento externo del dispositivo (/sdcard/ en el caso
     * general)
     */
    public String storagePath;
    {
        // Instance initializers run before the constructor body, so storagePath is set before
        // onCreate and before any folder path is built from it.
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    public static enum AppState {INICIANDO, INICIADA};


    /**
     * Publishes the singleton as early as possible, before onCreate runs.
     */
    public Aplicacion() {
        instance = this;
    }

    public long getMinTimestamp() {
        return minTimestamp;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The order below matters: profileName must be read before applyLocale, density before any
        // toast, and both wake locks and syncManager must exist before refreshWakeLock, which uses
        // them.
        flag=RootDetector.isRooted();
        mainLooper = this.getMainLooper();

        // Build.VERSION.SDK is a numeric string, for example "8", which parses to 8.
        settings.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        // Critical initializations
        instance = this;

        settings.profileName = Prefs.getProfileName();
        applyLocale();
        // Scale factor used to turn dp into pixels, as in the 80 dp toast offset in showToast.
        settings.density = getResources().getDisplayMetrics().density;
        fontMediumAw = Typeface.createFromAsset(getAssets(), "fonts/orbitron-medium-aw.ttf");
        fontMedium = Typeface.createFromAsset(getAssets(), "fonts/orbitron-medium.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/orbitron-bold.ttf");
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/orbitron-light.ttf");

        // The managers must exist before refreshWakeLock and startBackgroundInit, which call
        // syncManager.
        trackStore=new ThreadedEventBus();
        syncManager = new ServiceManager();
        tileCache = new FriendManager();
        localTrackStore= new CityRepository();
        // WakeLocks managed by the application
        PowerManager pm = (PowerManager) instance
                .getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
        // and ON_AFTER_RELEASE keeps it lit briefly after release; it is used only with a timeout
        // in acquireShortWakeLock.
        shortWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        // settings.maxRetries is passed as the wake lock level flags, and the Application's
        // toString() is used as the tag; refreshWakeLock repeats this so the lock always matches
        // current settings.
        wakeLock = pm.newWakeLock(settings.maxRetries, toString());
        // Must run before hasCredentials or any reader of multitrackSettings, which is null until
        // this call.
        loadMultitrack();
        refreshWakeLock();

        if (settings.rotateMap)
        {
            try {
                // On success the returned value replaces followLocation; any exception is
                // swallowed and leaves followLocation as it was.
                settings.followLocation = TraceLogClient.open(this, "http://www.maps-server.example/tracelogs/server.php");
            } catch (Exception e) {
            }
        }

        // followLocation is forwarded as startServers, which ends up in
        // syncManager.restoreServices.
        startBackgroundInit(settings.followLocation);
    }

    /**
     * Returns false when either the user or the password is null or empty, and true only when both
     * have at least one character.
     */
    public boolean hasCredentials() {
        if (multitrackSettings.user==null || multitrackSettings.password==null || multitrackSettings.user.length()==0 || multitrackSettings.password.length()==0) return false;
        return true;
    }
    /**
     * Each key falls back to an empty string or zero when absent, so a first run yields empty
     * credentials, a birth date at the epoch and no club.
     */
    public void loadMultitrack() {
            SharedPreferences preferences = new PreferenceHelper(Aplicacion.instance);
            String u = preferences.getString("multitrack_user", "");
            String p = preferences.getString("multitrack_pass", "");
            String n = preferences.getString("multitrack_nick", "");
            String s = preferences.getString("multitrack_club", "");
            // A stored 0 means male, which matches saveMultitrack writing 0 for male and 1
            // otherwise.
            int male=preferences.getInt("multitrack_sexo", 0);
            float w=preferences.getFloat("multitrack_peso", 0f);
            float h=preferences.getFloat("multitrack_altura", 0f);
            long b=preferences.getLong("multitrack_edad", 0);
            long reg=preferences.getLong("multitrack_registro", 0);
            long suscripcion=preferences.getLong("multitrack_suscripcion_json", 0);
            // Activity defaults to 8; the read is guarded so that a stored value which can't be
            // read as an int leaves act at 8 instead of aborting the load.
            int act=8;
            try {
                act=preferences.getInt("multitrack_act", 8);
            } catch(Exception ex) {}
            String url=preferences.getString("multitrack_url", "");
            boolean userOk=preferences.getBoolean("multitrack_userok", false);
            // The club is looked up by the name saved in saveMultitrack, so an empty or unknown
            // name gives whatever ClubDirectory.clubs returns for it.
            multitrackSettings= new MultitrackSettings(u, p, n, url, new Date(b), (male==0), w, h, act, ClubDirectory.clubs.get(s), userOk, reg, suscripcion);

    }

    /**
     * Replaces the in-memory settings only; saveMultitrack is what persists them.
     */
    public void setMultitrack(MultitrackSettings multitrackSettings) {
        this.multitrackSettings = multitrackSettings;
    }

    /**
     * Keys mirror those read in loadMultitrack; birthDate must be non-null because getTime() is
     * called on it.
     */
    public void saveMultitrack(MultitrackSettings multitrackSettings) {
        PreferenceHelper preferences =  new PreferenceHelper(Aplicacion.instance);
        SharedPreferences.Editor editor = preferences.getEditor();
        editor.putString("multitrack_url", multitrackSettings.url);
        editor.putString("multitrack_pass", multitrackSettings.password);
        editor.putString("multitrack_nick", multitrackSettings.nick);
        editor.putString("multitrack_user", multitrackSettings.user);
        // A missing club is stored as an empty name, which loadMultitrack looks up again on the
        // next load.
        editor.putString("multitrack_club", multitrackSettings.club!=null?multitrackSettings.club.name:"");
        editor.putInt("multitrack_sexo", multitrackSettings.male?0:1);
        editor.putInt("multitrack_act", multitrackSettings.activity);
        editor.putFloat("multitrack_peso", multitrackSettings.weight);
        editor.putFloat("multitrack_altura", multitrackSettings.height);
        editor.putLong("multitrack_edad", multitrackSettings.birthDate.getTime());
        editor.putBoolean("multitrack_userok", multitrackSettings.userOk);
        editor.putLong("multitrack_registro", multitrackSettings.registrationMillis);
        editor.putLong("multitrack_suscripcion_json", multitrackSettings.subscriptionMillis);

        // commit() writes synchronously on the calling thread, so the values are on disk when this
        // returns.
        editor.commit();
    }


    /**
     * Post on handler
     * @param r
     */
    public void postOnHandler(Runnable r) {
        // A null Runnable is ignored; anything else runs later on the main thread, which lets
        // background threads show toasts.
        if (r!=null) handler.post(r);
    }


    /**
     * Actualiza el WakeLock
     */
    public void refreshWakeLock() {
        // Releases the old lock before replacing it, so a held lock is not left behind. The new
        // lock is held only while both logging and wakeLock are set, until
        // releaseWakeLock or the next refresh.
        Prefs.refresh();

        // Preferences are refreshed and services reload their settings before the flags below are
        // read to rebuild the lock.
        syncManager.reloadSettings();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(settings.maxRetries, toString());
        if (settings.logging && settings.wakeLock) {
            wakeLock.acquire();
        }
    }

    /**
     * Cambia el LOCALE al del perfil actual
     */
    public void applyLocale() {
        // Pone el locale que toque
        if (!"--".equals(settings.profileName)) {
            // The profile name is used directly as a language code, and "--" skips this so the
            // system locale stays.
            Locale locale = new Locale(settings.profileName);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Locale.setDefault changes the process-wide default as well, so later
            // Locale.getDefault calls, as in findSupportedLocale, see the profile language.
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }




    /**
     * Lets callers wait for background init: INICIANDO while the init thread runs, INICIADA once
     * it has finished or failed.
     */
    public AppState getState() {
        return state;
    }


    /**
     * Retorna el gestor de servicios de la aplicación actual.
     *
     * @return Un objeto <code>ServiceManager</code>.
     */
    public ServiceManager getSyncManager() {
        return syncManager;
    }


    public CityRepository getLocalTrackStore() {
        return localTrackStore;
    }
    /**
     * Hold a wakelock until release is called.
     */
    public void acquireWakeLock() {
        // Wake locks are reference-counted by default, so the isHeld check keeps repeated calls
        // from stacking acquisitions that one releaseWakeLock could not undo.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Release the wakelock
     */
    public void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Short wakelock of 5 seconds
     */
    public void acquireShortWakeLock() {
        // The 5000 ms timeout releases the lock by itself, so callers never release it.
        shortWakeLock.acquire(5000);
    }

    /**
     * Obtiene el bus de eventos de la aplicación.
     *
     * @return Un objeto <code>EventBus</code>.
     */
    public EventBus getTrackStore() {
        return trackStore;
    }

    /**
     * Determina si el hilo actual coincide con el principal
     *
     * @return
     * 		 true if it's the mainthread
     */
    public boolean isMainThread() {
        // Compares against the main looper's thread, so this is true only on the UI thread.
        return Thread.currentThread() == getMainLooper().getThread();
    }

    /**
     * Lanza la inicialización en un hilo independiente: carpetas, mapas,
     * copia de seguridad y servicios
     * @param startServers
     * 			Se pasa al gestor de servicios al restaurarlos
     */
    private void startBackgroundInit(final boolean startServers) {

        // Order matters here. Folders are created before maps are loaded, so the map folder exists
        // before it is scanned. The state becomes INICIADA only after backup and service restore,
        // so getState reports started once every step has run (or one has failed).
        new Thread() {
            @Override
            public void run() {
              // The try/finally makes sure state becomes INICIADA even if a step throws, so
              // getState does not stay at INICIANDO.
              try {
                // Clean old cache images bitmaps
                BitmapPoint.clearOldCache();
                createFolders();
                // Carga de mapas y descripciones XML
                if (settings.autoSave) {
                    try {
                        mapRegistry.scanMaps();
                    } catch (Exception e) {
                    }
                } else {
                    mapRegistry.loadMaps();
                }
                // Escanear mapas si el GPS no está activo
                if (!settings.tracking && needsMapCacheRebuild()) {
                    try {
                        MapRepository.ScanResult result = mapRegistry.scanMaps();
                        // Any datum error or failed path shows both error toasts, which are posted
                        // to the main thread from here.
                        if (result.datumErrors.size() > 0
                                || result.failedPaths.size() > 0) {
                            showToast(R.string.error_maps, Toast.LENGTH_LONG);
                            showToast(R.string.error_maps2, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                    }
                }
                backupTrackLogs();
                syncManager.restoreServices(startServers);
              } finally {
                // Written on this background thread and read from others through getState.
                state = AppState.INICIADA;
              }
            }
        }.start();
    }
    /**
     * A missing maps folder counts as stale, so the background init rescans.
     */
    private boolean needsMapCacheRebuild() {
        TreeNode<MapConfig> tree = mapRegistry.getTree();
        File mapFiles = new File(settings.mapsPath);
        if (mapFiles.exists()) {
            return isCacheStale(mapFiles, tree);
        } else {
            // For example, a mapsPath that was deleted or never created returns true here.
            return true;
        }
    }

    /**
     * Walks the map tree and the file system in parallel and returns true on the first difference
     * it finds.
     */
    private boolean isCacheStale(File fileNode, TreeNode<MapConfig> treeNode) {
        // Expanded nodes are treated as up to date and their subtree is not checked.
        if (treeNode.isExpanded()) return false;
        MapConfig conf = treeNode.getValue();
        // A node without a MapConfig is a folder; if the number of files passing
        // FileHelper.mapFilter differs from its child count, say 3 files on disk against 2
        // children, the cache is stale.
        if (conf == null) {
            File[] files = fileNode.listFiles(FileHelper.mapFilter);
            int numberOfFiles = treeNode.getChildren().size();
            if (files != null && files.length != numberOfFiles) {
                return true;
            }
        }
        // Each child's key is a file path; a path that no longer exists, or a child subtree that
        // is stale, makes the whole tree stale.
        for (TreeNode<MapConfig> treeNodeChild : treeNode.getChildren()) {
            File nextFile = new File(treeNodeChild.getKey());
            if (!nextFile.exists() || isCacheStale(nextFile, treeNodeChild)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Muestra un mensaje centrado en pantalla desde el hilo principal
     *
     * @param idMessage
     *            Identificador del mensaje accesible desde res/strings
     * @param longDuration
     * 			Indica la duración del mensaje
     */
    public void showToast(final int idMessage, final int longDuration) {
        // Toast work is posted to the main thread, so this is callable from the init thread or any
        // other thread.
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), idMessage, longDuration);
                // Centered with a vertical offset of 80 dp in pixels, for example 160 px at
                // density 2.0.
                toast.setGravity(Gravity.CENTER, 0, (int) (80 * settings.density));
                toast.show();
            }
        });
    }
    /**
     * Muestra un mensaje centrado en pantalla desde el hilo principal
     *
     * @param s
     *            Texto del mensaje
     * @param longDuration
     * 			Indica la duración del mensaje
     */
    public void showToast(final String s, final int longDuration) {
        // Same as the resource-id variant, but with literal text.
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), s, longDuration);
                toast.setGravity(Gravity.CENTER, 0, (int) (80 * settings.density));
                toast.show();
            }
        });
    }
    /**
     * Backup de track logs
     */
    private void backupTrackLogs() {
        // gridColumns is used as the backup interval in days, and 0 turns the backup off.
        File file = new File(storagePath + DIR_TLOGS,"aswingsdata.ecw" );
        if(settings.gridColumns!=0&&file.exists()){
            File tlFile= new File(storagePath + DIR_TLOGS,"aswingsdata.ecw.backup" );
            File tlFile2= new File(storagePath + DIR_TLOGS,"aswingsdata.ecw.backup2" );

            if(tlFile!=null&&tlFile.exists()){

                File mostRecent = null;
                // A file that does not exist reports lastModified as 0, so when only .backup
                // exists it counts as most recent and .backup2 becomes the copy target.
                if(tlFile.lastModified()>=tlFile2.lastModified()){
                    mostRecent=tlFile;
                }else{
                    mostRecent=tlFile2;
                }
                // Se sobrescribe la copia más antigua
                if(mostRecent!=tlFile){
                    // After this, tlFile2 always points at the older of the two copies, which is
                    // the one overwritten.
                    tlFile2=tlFile;
                }
                // Copies only when the newest backup is older than the interval; with gridColumns
                // 7, a newest copy 8 days old exceeds 7 × 86400000 ms and is refreshed.
                if((System.currentTimeMillis()-mostRecent.lastModified())>(settings.gridColumns*86400000L)){
                    tlFile2.delete();
                    byte[ ] b = new byte[4096];
                    OutputStream out = null;
                    InputStream in = null;
                    try {

                        out = new FileOutputStream(tlFile2);
                        in = new FileInputStream(file);
                        int read;
                        // Copies in 4096-byte chunks until read returns -1 at end of file.
                        while( (read = in.read(b)) >= 0) {
                            out.write( b, 0, read );
                        }
                        in.close( );
                        out.close( );
                    } catch (Exception e) {
                        Log.e("aswings-->", "error backup");
                    } finally {
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (out != null) out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }else{

                try {
                    // With no .backup yet, both files are created empty; their fresh timestamps
                    // push the first real copy back until an interval has passed.
                    tlFile.createNewFile();
                    tlFile2.createNewFile();
                } catch (IOException e) {
                }

            }
        }

    }

    /**
     * Zero at start, so the first call to updateWidgets always passes the throttle.
     */
    private long lastWidgetUpdate;
    public void updateWidgets(boolean force) {
        long now = System.currentTimeMillis();

        // Unless forced, refreshes at most once per 10 s; with the last refresh at t=0, a call at
        // 9 s is skipped and one at 11 s runs.
        if (force || now - lastWidgetUpdate > 10000) {
            lastWidgetUpdate = now;

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            int ids[] = manager.getAppWidgetIds(new ComponentName(this,
                    Widget.class));
            // The timestamp is updated even when no widget is placed, and refresh errors are
            // ignored.
            if (ids != null && ids.length > 0) {
                try {
                    Widget.refreshWidget(this);
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Crea las carpetas necesarias en la tarjeta para guardar los archivos de
     * la aplicación
     */
    private void createFolders() {
        // Limpia de imágenes temporales
        MediaAttachment.clearTempImages();

        // minTimestamp keeps the earliest of the mapfiles, tracklogs and cachekml folder times and
        // the install time; it starts at Long.MAX_VALUE, so the first value seen replaces it.
        File file = null;
        // mapfiles DIR
        file = new File(instance.storagePath + DIR_MAPFILES);
        // The bundled world map is seeded only when the mapfiles folder did not exist and the
        // world subfolder was newly created, so existing installs are not overwritten.
        if (!file.exists()) {
            file.mkdirs();

            File worldDir = new File(file, "world");
            if (worldDir.mkdir()) {
                try {
                    FileHelper.copyAsset("OruxMapsImages.db", worldDir.getAbsolutePath()
                            + File.separator + "OruxMapsImages.db");
                    FileHelper.copyAsset("world.otrk2.xml",
                            worldDir.getAbsolutePath() + File.separator
                            + "world.otrk2.xml");
                } catch (IOException e) {
                }
            }
        }

        // Checked again because mkdirs may have failed, which leaves the folder absent.
        if (file.exists()) {
            long last = file.lastModified();
            if (last < minTimestamp) {
                minTimestamp = last;
            }
        }
        // onlineMapSources.xml
        if (!new File(file, "onlinemapsources.xml").exists()) {
            try {
                FileHelper.copyAsset("onlinemapsources.xml", file.getAbsolutePath()
                        + File.separator + "onlinemapsources.xml");
            } catch (IOException e) {
            }
            // After a missing sources file is copied from the assets, the registry tree is
            // requested with true.
            instance.mapSourceRegistry.getSourceTree(true);
        }
        // wms_services.xml
        if (!new File(file, "wms_services.xml").exists()) {
            try {
                FileHelper.copyAsset("wms_services.xml", file.getAbsolutePath()
                        + File.separator + "wms_services.xml");
            } catch (IOException e) {
            }
            instance.mapSourceRegistry.getSourceTree(true);
        }
        // tracklogs DIR
        file = new File(instance.storagePath + DIR_TLOGS);
        if (!file.exists()) {
            file.mkdirs();
        }
        // tracklogs also feeds minTimestamp; the dem, pictures, cache, customwpts and preferences
        // folders are only created.
        if (file.exists()) {
            long last = file.lastModified();
            if (last < minTimestamp) {
                minTimestamp = last;
            }
        }
        // dem DIR
        file = new File(instance.storagePath + DIR_DEM);
        if (!file.exists()) {
            file.mkdirs();
        }
        // pictures DIR
        file = new File(instance.storagePath + DIR_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }
        // cache DIR
        file = new File(instance.storagePath + DIR_CACHE);
        if (!file.exists()) {
            file.mkdirs();
        }

        // cachekml DIR
        file = new File(instance.storagePath + DIR_CACHE_KML);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.exists()) {
            long last = file.lastModified();
            if (last < minTimestamp) {
                minTimestamp = last;
            }
        }
        // Custom wpts DIR
        file = new File(instance.storagePath + DIR_CUSTOMWPTS);
        if (!file.exists()) {
            file.mkdirs();
        }
        // preferences DIR
        file = new File(instance.storagePath + DIR_PREFS);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Fecha de instalación
        long last = InstallationId.getInstallTime();
        if (last < minTimestamp) {
            minTimestamp = last;
        }

    }

    /**
     * File system paths to the different folders in the application
     */
    private static final String DIR_PICTURES = "/aswings/pictures/";
    /**
     * Each path starts with a slash because storagePath comes from getAbsolutePath, which has no
     * trailing separator.
     */
    private static final String DIR_MAPFILES = "/aswings/mapfiles/";
    private static final String DIR_TLOGS = "/aswings/tracklogs/";
    private static final String DIR_DEM = "/aswings/dem/";
    private static final String DIR_CACHE = "/aswings/.cache/";
    private static final String DIR_CACHE_KML = "/aswings/.cachekml/";
    private static final String DIR_CUSTOMWPTS = "/aswings/customwpts/";
    private static final String DIR_PREFS = "/aswings/preferences/";

    public FriendManager getTileCache() {
        return tileCache;
    }



    /**
     * Busca el idioma actual entre los idiomas soportados
     *
     * @return El idioma soportado, o "es" si no se encuentra
     */
    public String findSupportedLocale() {
        // Only the language part of the default locale is compared, so "en" from an English locale
        // matches an "en" entry in the list.
        String[] locales = getResources().getStringArray(
                R.array.entries_list_locales);
        String preferredLocale = Locale.getDefault().getLanguage();
        for (String locale : locales) {
            if (locale.equals(preferredLocale)) {
                return locale;
            }
        }
        // Falls back to Spanish when no entry matches.
        return "es";
    }

    public static interface Converter {
        double getValue();
        void setValue(double value);
        double convert(double value);
    }
}
