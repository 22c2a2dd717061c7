package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * Shares a track: as an exported file (GPX, KML or KMZ) or as the link of its page on the
 * tracking server.
 */
public class ShareHelper {

    /** Page of a route uploaded to the tracking server, by its server id. */
    public static final String ROUTE_LINK = "https://rollerline.example/multitracking4/route.php?route=";

    /**
     * Exports the track into dir in the format of R.array.entries_list_export_tracks (0 GPX,
     * 1 KML, 2 KMZ) on a new thread, then offers the file to other apps.
     */
    public void exportTrack(final Track track, final String dir, final Activity activity, final int format,
                            final boolean clearDuplicates, final boolean includeWpt) {
        if (track == null) return;
        Aplicacion.instance.showToast(R.string.proceso_largo, Toast.LENGTH_SHORT);
        new Thread() {
            @Override
            public void run() {
                // a stored track without its points in memory (a list's entry) is read again from its database
                final Track done = FileExporter.exportSync(track, format, dir, clearDuplicates,
                        track.databaseId > -1 && track.firstTrackPoint() == null,
                        includeWpt, false, true);
                Aplicacion.instance.postOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        File file = done != null && done.description != null ? new File(done.description) : null;
                        if (file == null || !file.exists()) {
                            Aplicacion.instance.showToast(R.string.error_file_create, Toast.LENGTH_LONG);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(format == 0 ? "application/gpx+xml"
                                : format == 1 ? "application/vnd.google-earth.kml+xml"
                                : "application/vnd.google-earth.kmz");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.aw_share_path)));
                    }
                });
            }
        }.start();
    }

    /** Shares the link of a route uploaded to the tracking server. */
    public static void shareStatsText(Activity activity, long serverId) {
        if (serverId <= 0) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ROUTE_LINK + serverId);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.aw_share_path)));
    }
}
