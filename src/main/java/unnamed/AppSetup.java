/*
 * Runs first-run setup for an Activity in a fixed order: it records that setup has happened, loads
 * preference defaults, fills any storage directory preferences still unset, and opens the
 * DialogActivityAcercade screen. It then picks a prezoom from screen density and replaces the map
 * source XML files with copies of the bundled assets. The helpers read
 * Aplicacion.instance.storagePath and write through Prefs, so both must be ready before initialize
 * is called.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;

import java.io.File;
import java.io.IOException;

public class AppSetup {

    public void initialize(Activity activity) {
        // pendingSetup is cleared before any step that could fail.
        Aplicacion.instance.settings.pendingSetup = false;
        // commit() writes synchronously, so the done flag is on disk before any later step runs.
        Prefs.getEditor().putBoolean(Prefs.KEY_SETUP_DONE, true).commit();

        InstallationId.getInstallationId(Aplicacion.instance);

        // initialise values
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences, true);
        Prefs.refresh();

        setDefaultDirectories();
        activity.startActivity(new Intent(activity, DialogActivityAcercade.class));

        // Density picks the prezoom. For example, 2.5 gives "3", while 2.0 or 1.75 give "2",
        // because 2 is not above 2. A density of 1.5 or less leaves app_prezoom as the defaults
        // set it.
        if (Aplicacion.instance.settings.density > 2)
            Prefs.getEditor().putString("app_prezoom", "3").commit();
        else if (Aplicacion.instance.settings.density > 1.5f)
            Prefs.getEditor().putString("app_prezoom", "2").commit();

        if (Aplicacion.instance.settings.sdkVersion >= 19)
            StorageHelper.ensureAswingsDirs(Aplicacion.instance);

        moveMapSourceFiles();
    }

    /**
     * Existing map source files are renamed to .backup, replaced by asset copies, and then the
     * registry is reloaded. If the first copy fails its original file is restored and the error is
     * logged. An IOException in the second copy skips the reload.
     */
    private void moveMapSourceFiles() {
        File parent = new File(Aplicacion.instance.storagePath + "/aswings/mapfiles/");
        File afile = new File(parent, "onlinemapsources.xml");
        File wmsserv = new File(parent, "wms_services.xml");
        try {
            boolean amoved = false;
            if (afile.exists()) {
                // If the rename fails, amoved stays false, so the restore below is skipped and the
                // asset copy writes over the original name.
                amoved = afile.renameTo(new File(parent, "onlinemapsources.xml.backup"));
            }
            try {
                FileHelper.copyAsset("onlinemapsources.xml", parent.getAbsolutePath() + File.separator + "onlinemapsources.xml");
            } catch (IOException e) {
                if (amoved) new File(parent, "onlinemapsources.xml.backup").renameTo(afile);
                Log.w("AppSetup", "Copying onlinemapsources.xml failed", e);
            }
            // The result of this rename is not checked; the asset copy below writes to the same
            // name either way.
            if (wmsserv.exists()) {
                wmsserv.renameTo(new File(parent, "wms_services.xml.backup"));
            }
            FileHelper.copyAsset("wms_services.xml", parent.getAbsolutePath() +  File.separator + "wms_services.xml");
            Aplicacion.instance.mapSourceRegistry.getSourceTree(true);
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills each directory preference that is still null with a folder under storagePath plus
     * /aswings/, so paths already chosen are kept. With storagePath /sdcard, dir_routes becomes
     * /sdcard/aswings/tracklogs/. All edits are saved by the single commit at the end.
     */
    private void setDefaultDirectories() {
        SharedPreferences prefs = Prefs.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String att1 = prefs.getString("dir_routes", null);
        String att2 = prefs.getString("dir_calibration", null);

        if (att1 == null) {
            editor.putString("dir_routes", Aplicacion.instance.storagePath + "/aswings/tracklogs/");
        }

        if (att2 == null) {
            editor.putString("dir_calibration", Aplicacion.instance.storagePath + "/aswings/mapfiles/");
        }

        att1 = prefs.getString("dir_cursor", null);
        if (att1 == null)
            editor.putString("dir_cursor", Aplicacion.instance.storagePath + "/aswings/cursors/");

        att1 = prefs.getString("dir_customwpts", null);
        if (att1 == null)
            editor.putString("dir_customwpts", Aplicacion.instance.storagePath + "/aswings/customwpts/");

        att1 = prefs.getString("dir_caches", null);
        if (att1 == null)
            editor.putString("dir_caches", Aplicacion.instance.storagePath + "/aswings/geocaches/");

        att1 = prefs.getString("dir_dem", null);
        if (att1 == null)
            editor.putString("dir_dem", Aplicacion.instance.storagePath + "/aswings/dem/");

        att1 = prefs.getString("dir_over", null);
        if (att1 == null)
            editor.putString("dir_over", Aplicacion.instance.storagePath + "/aswings/overlay/");

        att1 = prefs.getString("dir_fotos", null);
        if (att1 == null)
            editor.putString("dir_fotos", Aplicacion.instance.storagePath + "/aswings/pictures/");

        editor.commit();
    }

}
