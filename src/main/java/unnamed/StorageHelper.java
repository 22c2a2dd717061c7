/*
 * Creates an "aswings" folder in each app-specific external files directory whose storage is
 * mounted, and skips volumes that are missing or unmounted.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageHelper {
	@TargetApi(19)
	public static void ensureAswingsDirs(Context ctx){
		for (File f:ctx.getExternalFilesDirs(null)){
			try {
				// getExternalFilesDirs can return null entries for volumes that are not available.
				if (f!=null){
					if (Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(f))){
						File aswingsFile = new File(f, "aswings");
						if (!aswingsFile.exists()){
							aswingsFile.mkdirs();
						}
					}
				}
			}
			catch (Exception e){
				
			}
		}
	}
}
