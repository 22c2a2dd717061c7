package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves what a view shows as a PNG in the pictures folder, and offers it to other apps.
 */
public class Screenshot {

    /** Saves the view as screenshot_&lt;date&gt;.png and shares it (or only saves it). */
    public static File share(View view, boolean saveOnly, Date date) {
        String name = "screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date) + ".png";
        return save(view, name, !saveOnly);
    }

    /** Saves the view as the picture of route routeId (route_&lt;id&gt;.png) and shares it (or only saves it), as share. */
    public static File capture(View view, boolean saveOnly, long routeId) {
        return save(view, "route_" + routeId + ".png", !saveOnly);
    }

    private static File save(View view, String name, boolean share) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return null;
        Aplicacion app = Aplicacion.instance;
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File dir = new File(app.settings.photoDir != null ? app.settings.photoDir
                    : app.storagePath + "/aswings/pictures/");
            dir.mkdirs();
            File file = new File(dir, name);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();
            if (share) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                Context ctx = view.getContext();
                Intent chooser = Intent.createChooser(intent, ctx.getString(R.string.qa_share_screenshot));
                if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chooser);
            }
            return file;
        } catch (Exception e) {
            app.showToast(R.string.error_file_create, Toast.LENGTH_LONG);
            return null;
        }
    }
}
