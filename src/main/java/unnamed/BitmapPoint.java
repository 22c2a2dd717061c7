package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Waypoint whose icon is an image loaded from a URL and cached on disk.
 */
public class BitmapPoint extends Waypoint {
    /**
     * When set, prepareBitmap takes the image from this URL instead of the base class. The cache and
     * the pending list are keyed by this string.
     */
    public String url;
    public String cacheKey;
    public Waypoint.Anchor listener;

    public BitmapPoint(Track parent, int segment, int order, double longitude, double latitude,
                       float altitude, Date createdAt, int layer, String title, String desc) {
        super(parent, segment, order, longitude, latitude, altitude, createdAt, layer, title, desc);
    }

    /**
     * Always returns a bitmap at once. On a cache miss that is the 1x1 placeholder, and the loader
     * thread calls this method again once the URL has loaded. That second call runs on the loader
     * thread while it holds bitmapCache.
     */
    @Override
    public Bitmap prepareBitmap(Anchor anchorMode) {
        if (url != null) {
            // placeholder bitmaps to fill immediately, these will be replaced when the
            // bitmap loads
            bitmap = placeholderBitmap;
            altBitmap = placeholderBitmap;
            // use the in-memory cache, or queue the URL for the loader thread
            synchronized (bitmapCache) {
                WeakReference<Bitmap> ref = bitmapCache.get(url);
                Bitmap b;
                // A cleared weak reference counts as a miss, so a bitmap that was garbage
                // collected is fetched again.
                if (ref != null && (b = ref.get()) != null) {
                    bitmap = b;
                    // Anchors the image at its bottom centre. For example, a 32x20 bitmap gets
                    // offsetY -20, centerY -10, offsetX -16, hitWidth 16, hitHeight 10 and
                    // anchorOffset 10.
                    offsetY = -bitmap.getHeight();
                    centerY = offsetY / 2;
                    offsetX = -bitmap.getWidth() / 2;
                    altBitmap = b;
                    altOffsetY = offsetY;
                    altCenterY = centerY;
                    altOffsetX = offsetX;
                    hitWidth = -offsetX;
                    hitHeight = -centerY;
                    anchorOffset = -centerY;
                    return bitmap;
                }
                // A null value marks the URL as wanted, and the loader thread looks for null
                // entries. This point stays pending until a load of its URL finishes.
                bitmapCache.put(url, null);
                pendingPoints.add(this);
                // Wakes the loader thread if it is waiting on bitmapCache.
                bitmapCache.notifyAll();
            }
        } else {
        	super.prepareBitmap(anchorMode);
        }

        return bitmap;
    }

    /**
     * A cache of bitmaps. We use a weak reference map to allow garbage collection.
     */
    private static HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();

    /**
     * This is a list of placemarks which have pending bitmaps to be loaded by the loader thread.
     * It is guarded by bitmapCache, on which the loader thread waits.
     */
    private static ArrayList<BitmapPoint> pendingPoints = new ArrayList<BitmapPoint>();

    /**
     * A placeholder bitmap used until the requested bitmap can be loaded. We create a 1x1 pixel
     * transparent bitmap.
     */
    private static Bitmap placeholderBitmap = Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);

    // Background thread that loads the missing bitmaps from the disk cache, from jar resources
    // or over HTTP.
    private static StoppableThread loaderThread = new StoppableThread() {
        @Override
        public synchronized void run() {
            while (!stopped) {
                // Make a list of all the URLs we're missing.
                ArrayList<String> needBitmaps = new ArrayList<String>();
                // Takes a snapshot under the lock, so the disk and network work below runs without
                // holding bitmapCache.
                synchronized (bitmapCache) {
                    for (Map.Entry<String, WeakReference<Bitmap>> entry : bitmapCache.entrySet()) {
                        if (null == entry.getValue())
                            needBitmaps.add(entry.getKey());
                    }
                }
                for (String urlString : needBitmaps) {
                    Bitmap bitmap = null;
                    try {
                        File f = null;
                        // The hash of the URL names the disk cache file. The continue still runs
                        // the finally block, so the URL is stored with an empty reference and its
                        // points leave the pending list.
                        String hash = sha1Hex(urlString);
                        if (hash == null) {
                            continue;
                        }

                        f = new File(cacheDir, hash);
                        byte[] bytes = null;
                        if (f.exists()) {
                            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            // With a factor above 1, size is multiplied by factor * 0.5. For
                            // example, factor 3 turns 40x40 into 60x60, and factor 2 keeps the
                            // size. Files are written unscaled, so scaling repeats on every load.
                            if (bitmap != null && Aplicacion.instance.settings.density > 1.0f) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * Aplicacion.instance.settings.density * .5f), (int) (bitmap.getHeight() * Aplicacion.instance.settings.density * .5f), true);
                            }
                        }
                        if (bitmap == null) {
                            if (urlString.startsWith("jar://")) {
                                bitmap = MediaAttachment.loadBitmap(urlString);
                                if (bitmap != null) {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);//escribo en cache local el bmp desde jar
                                    fos.flush();
                                    fos.close();
                                }
                            } else if (urlString.startsWith("http://")) {
                                // Spaces are the only characters escaped before the request.
                                String requestUrl = ServerAddress.url(urlString.replaceAll(" ", "%20"));
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpGet httpGet = new HttpGet(requestUrl);
                                // Uses the shared 12-second connect and read timeouts.
                                httpGet.setParams(httpParams);
                                HttpResponse response = httpClient.execute(httpGet);
                                HttpEntity entity = response.getEntity();
                                bytes = EntityUtils.toByteArray(entity);
                                if (bytes.length > 0) {
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                }
                                // Bytes are written only if they decoded to a bitmap.
                                if (bitmap != null) {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    try {
                                        fos.write(bytes);//esxcribo en cache local el bmp bajado por http
                                        fos.flush();
                                    } catch (IOException e) {
                                        f.delete();
                                        throw e;
                                    } finally {
                                        fos.close();
                                    }
                                }
                            }

                            // Scaling comes after the cache file is written, so the file on disk
                            // keeps the original size.
                            if (bitmap != null && Aplicacion.instance.settings.density > 1.0f) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * Aplicacion.instance.settings.density * .5f), (int) (bitmap.getHeight() * Aplicacion.instance.settings.density * .5f), true);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after success, failure or skip. The entry stops being null, so this
                        // URL is not fetched again until a point finds the reference empty and
                        // queues it anew.
                        synchronized (bitmapCache) {
                            // Store the loaded bitmap
                            bitmapCache.put(urlString, new WeakReference<Bitmap>(bitmap));
                            // Notify any points that are pending on the URL that we loaded it
                            for (Iterator<BitmapPoint> iter = pendingPoints.iterator(); iter.hasNext(); ) {
                                BitmapPoint pm = iter.next();

                                // If this one is waiting on the URL that loaded we notify it
                                if (urlString.equals(pm.url)) {
                                    iter.remove();
                                    if (bitmap != null) {
                                        // Java monitors are reentrant, so the synchronized block
                                        // inside prepareBitmap does not block here. It now hits the
                                        // cache and sets the real sizes. The anchor argument is
                                        // not used when url is set.
                                        pm.prepareBitmap(Anchor.CENTRO_ABAJO);
                                    }
                                }
                            }
                        }
                    }
                }

                // One refresh is posted per pass, after every URL in that pass is handled.
                Aplicacion.instance.getTrackStore().post(new RefreshEvent());
                try {
                    synchronized (bitmapCache) {
                        // Waits only when nothing is pending, so points queued during the pass
                        // make the loop run again at once. notifyAll in prepareBitmap ends the wait.
                        if (pendingPoints.size() == 0)
                            bitmapCache.wait();
                    }
                } catch (InterruptedException e) {
                    // Woken up early; check the stop flag and loop again.
                }
            }
        }
    };

    private static MessageDigest sha1Digest = null;
    private static HttpParams httpParams;
    /**
     * Files in this directory are named by the SHA-1 hex of their URL.
     */
    public static String cacheDir = Aplicacion.instance.storagePath + "/aswings/.cachekml/";

    static {
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException wtf) {
        }
        // HTTP client initialization
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 12000);
        HttpConnectionParams.setSoTimeout(httpParams, 12000);

        // As a daemon the thread does not keep the process alive. It starts when the class is
        // first initialised.
        loaderThread.setDaemon(true);
        loaderThread.start();
    }

    /**
     * BigInteger drops leading zeros, so the result can be shorter than 40 characters, but it is
     * stable for a given URL. Returns null when SHA-1 or UTF-8 is not available.
     */
    public static String sha1Hex(String data) {
        if (sha1Digest != null) {
            try {
                BigInteger b = new BigInteger(1, sha1Digest.digest(data.getBytes("UTF-8")));
                return b.toString(16);
            } catch (UnsupportedEncodingException usee) {
            }
        }
        return null;
    }

    /**
     * Deletes cache files last modified more than 30 days ago. 30 * 24 * 3600 * 1000 =
     * 2,592,000,000 ms, which exceeds int, hence the long literals.
     */
    public static void clearOldCache() {
        File f = new File(cacheDir);
        if (f.exists()) {
            File[] fs = f.listFiles();
            long now = System.currentTimeMillis();
            for (File f1 : fs) {
                if (now - f1.lastModified() > 30L * 24L * 3600L * 1000L) {
                    f1.delete();
                }
            }
        }
    }
}
