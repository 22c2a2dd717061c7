// Stand-in for the crash reporter android-remote-stacktrace (ExceptionHandler.register; not served on Maven
// Central). open installs an uncaught-exception handler that saves each crash's stack trace as a
// "<time>.stacktrace" file in the app's files folder, then hands the crash on to the previous handler. If
// saved traces are found, it posts each one (form fields package_name, package_version, phone_model,
// android_version, stacktrace) to the given URL on a background thread, deletes the ones the server took,
// and returns true.
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.os.Build;

public final class TraceLogClient {
    private static boolean installed;

    private TraceLogClient() {
    }

    public static synchronized boolean open(Context context, final String url) {
        final File dir = context.getFilesDir();
        final String packageName = context.getPackageName();
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // keep "unknown"
        }
        final String packageVersion = version;
        if (!installed) {
            installed = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    save(dir, error);
                    if (previous != null) previous.uncaughtException(thread, error);
                }
            });
        }
        final File[] traces = dir.listFiles((d, name) -> name.endsWith(".stacktrace"));
        if (traces == null || traces.length == 0) return false;
        new Thread("TraceLogClient") {
            @Override
            public void run() {
                for (File trace : traces) {
                    if (post(url, packageName, packageVersion, read(trace))) trace.delete();
                }
            }
        }.start();
        return true;
    }

    static void save(File dir, Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        try (OutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".stacktrace"))) {
            out.write(text.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // nothing more can be done while crashing
        }
    }

    static String read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static boolean post(String url, String packageName, String packageVersion, String stacktrace) {
        try {
            String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&package_version=" + URLEncoder.encode(String.valueOf(packageVersion), "UTF-8")
                    + "&phone_model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
                    + "&android_version=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(ServerAddress.url(url)).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = con.getResponseCode();
            con.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
