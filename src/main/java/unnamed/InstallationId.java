/*
 * Gives the app a random UUID that is written once to a file named INSTALLATION in the files
 * directory and cached in memory for the process; that file's modification time serves as the
 * install time.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

@TargetApi(7)
public class InstallationId {

    private static String cachedId = null;

	/**
	 * Synchronized so concurrent first calls in the process cannot both create the file; I/O
	 * failures surface as RuntimeException.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeNewId(installation);
                cachedId = readIdFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The whole file is read and decoded with the platform default charset, the same charset
        // writeNewId used to encode it.
        return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }
    
    public static long getInstallTime(){
        if(cachedId==null)
        	InstallationId.getInstallationId(Aplicacion.instance);
    	File installation = new File(Aplicacion.instance.getFilesDir(), "INSTALLATION");
    	if(installation.exists()){
    		// Returns 0 when the file is gone, for example when it was deleted after the id was
    		// cached.
    		return installation.lastModified();
    	}else{
    		return 0;
    	}
    	
    }
}
