/*
 * Persists a Bundle by marshalling it through a Parcel into a private file in the app's files
 * directory, and rebuilds it from that file's bytes. Both directions ignore file-not-found and I/O
 * errors. Any other Throwable triggers a garbage collection and deletes the file, so a file that
 * cannot be written or read back is removed and the next load returns null.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a bundle into a private app file and restores it from there.
 */
public class BundleStore {

	/**
	 * Silently does nothing when the files directory or the file is missing.
	 */
	public void deleteFile(String fileName) {
		File dir = Aplicacion.instance.getFilesDir();

		if (dir==null || !dir.exists())
			return;

		File file = new File(dir, fileName);
		if (file == null || !file.exists()){
			return;
		}

		file.delete();

	}


	 private void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
	        byte buffer[] = new byte[bufferSize];
	        int size = 0;
	        while( (size = input.read(buffer)) != -1) {
	            output.write(buffer, 0, size);
	        }
    }

	
	public void saveBundle(Bundle bundle, String filename) {
		
		
		FileOutputStream stream=null;
		Parcel parcel=null;
		
		try{
			stream = Aplicacion.instance.openFileOutput(filename, Context.MODE_PRIVATE);
			parcel = Parcel.obtain();
			bundle.writeToParcel(parcel, 0);
			stream.write(parcel.marshall());
			stream.flush();
			stream.close();
			parcel.recycle();
			// Cleared so the finally block does not recycle the same parcel a second time.
			parcel=null;
		}catch (FileNotFoundException e) {

		} catch (IOException e) {

		}catch(Throwable e){
			System.gc();
			try{
				deleteFile(filename);
			}catch(Exception e1){}
		}finally{
			try{
				if(stream!=null)
					stream.close();
			}catch(Exception e){}
			if(parcel!=null)
				parcel.recycle();
		}

	}
	
	
	
	/**
	 * Returns null for a missing or unreadable file, an empty bundle or any failure. The class
	 * loader, when given, is set on the bundle so its custom values can be unparcelled.
	 */
	public Bundle loadBundle(String filename, ClassLoader classloader) {

		
		BufferedInputStream in = null;
		ByteArrayOutputStream out = null;
		BufferedOutputStream bout = null;
		byte[] bytes=null;
		FileInputStream fin=null;
		Bundle returnBundle = null;
		Parcel parcel=null;

		try{
			fin= Aplicacion.instance.openFileInput(filename);
			in = new BufferedInputStream(fin, 256);
			out = new ByteArrayOutputStream();
			bout = new BufferedOutputStream(out, 256);

			copyStream(in, bout, 256);
			
			bout.flush();
			
			bytes=out.toByteArray();
			parcel = Parcel.obtain();
				
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data, so it is reset before
			// readBundle.
			parcel.setDataPosition(0);
			Bundle bundle = parcel.readBundle();
			if(classloader !=null) bundle.setClassLoader(classloader);
			
			if(!bundle.isEmpty()) returnBundle = bundle;

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}catch(Throwable e){
			System.gc();
			try{
				deleteFile(filename);
			}catch(Exception e1){}
		}finally{
			try{
				if(parcel!=null)
					parcel.recycle();
			}catch(Exception e){}
			try{
				// Closing the buffered stream also closes the file stream it wraps; the file
				// stream is closed directly only when the wrapping never happened.
				if(in!=null)
					in.close();
				else if(fin!=null)
					fin.close();
			}catch(Exception e){}
		}
		return returnBundle;
	}

}
