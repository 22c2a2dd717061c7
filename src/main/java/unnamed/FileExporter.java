/*
 * Writes a track to a file as GPX, KML or KMZ. exportAsync shows a toast, runs exportSync on a new
 * thread, and then toasts either the exported description or an error. exportSync returns the
 * exported track, or null when loading or saving fails.
 */
package unnamed;

import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

public class FileExporter {
	
	public static void exportAsync(final Track track,final int siteId, final String absPath, boolean clearDuplicates, boolean backgroundProcess, boolean includesWpt, boolean includeTime4wpt, boolean includeExtensions){
		if (track==null) return;
		Aplicacion.instance.showToast(R.string.proceso_largo,Toast.LENGTH_SHORT);
		// Copied into final locals so the anonymous thread below can capture them.
		final boolean fBclearDuplicates = clearDuplicates;
		final boolean fBbackgroundProcess = backgroundProcess;
		final boolean fIncludesWpt = includesWpt;
		final boolean fIncludesTime = includeTime4wpt;
		final boolean fIncludesExt = includeExtensions;
		new Thread(){
			@Override
			public void run(){
				Track resultado = exportSync(track, siteId, absPath,fBclearDuplicates,fBbackgroundProcess,fIncludesWpt, fIncludesTime, fIncludesExt);
				// Success is judged by a non-null result from exportSync.
				if (resultado!=null) Aplicacion.instance.showToast(Aplicacion.instance.getString(R.string.file_create)+":\n" + resultado.description,Toast.LENGTH_LONG);
				else Aplicacion.instance.showToast(R.string.error_file_create, Toast.LENGTH_LONG);
			}
		}.start();
	}
	
	public static Track exportSync(final Track track,final int siteId, final String absPath, boolean clearDuplicates, boolean backgroundProcess, boolean includeWpt, boolean includeTimeWpt, boolean includeExt){
		if (track==null) return null;
		
		Track toExport = track;
		boolean ok = true;
		
		if (backgroundProcess) {
			// For background work the track is loaded again from its database id and storage, and
			// that copy is exported in place of the passed object.
			toExport = Track.loadTrack(track.databaseId, false, true, true, false, track.storage);
		}
		else toExport=track;

		if (toExport==null) ok = false;
		
		if (ok){
			if (clearDuplicates){
				// Applied only to the exported copy when duplicates are to be cleared.
				toExport.reduceTo(6000);
			}
			// The description always comes from the passed track, even when the data was reloaded.
			toExport.description = track.description;
			switch(siteId){
				case 0: // GPX
					// The GPX writer takes no options, so the waypoint, time and extension flags
					// affect only KML and KMZ.
					ok = TrackExporter.saveGpx(absPath,toExport);
					break;
				case 1: // KML
					ok = TrackExporter.saveKml(absPath, toExport, false, includeWpt, includeTimeWpt, includeExt);
					break;	
				// Any siteId other than 0 or 1 produces KMZ, which is KML written with the
				// compressed flag set.
				default: // KMZ
					ok = TrackExporter.saveKml(absPath, toExport, true, includeWpt, includeTimeWpt, includeExt);
					break;			
			}
		}
		
		if (!ok) { 
			toExport = null;
		}
		return toExport;
	}
	

	
}
