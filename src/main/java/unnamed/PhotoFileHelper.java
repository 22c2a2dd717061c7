/*
 * Builds a file Uri for a new photo named from the current time, for example
 * OMIMG_yyyyMMdd_HHmmss.jpg. The name is appended straight to photoDir, so that path must end with
 * a separator.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoFileHelper {
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every call.
     */
    private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat(
            "'OMIMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US);

    public static Uri newPhotoUri(Activity activity) {
        return Uri.fromFile(new File(Aplicacion.instance.settings.photoDir + FILE_NAME_FORMAT.format(new Date())));
    }
}
