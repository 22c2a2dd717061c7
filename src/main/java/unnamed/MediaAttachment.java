/*
 * Holds one media item (image, audio, video, text or URL) with its path, a numeric source code and
 * an optional key, and loads or opens it. Paths may carry a key after '#', and may name an entry
 * inside a zip archive, which openStream resolves for every loader. Image loaders return pairs
 * where index 0 is a scaled bitmap and index 1 the full-size one, both turned upright by EXIF
 * orientation. For sources 2 and 3 the image comes from TrackDatabase by key. open writes or
 * copies the image to a temporary file when needed, then launches a viewer intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MediaAttachment {

	public static enum MediaType {
		IMAGEN,
		AUDIO,
		VIDEO,
		TEXTO,
		URL		
	}
	
	public final MediaType type;
	/**
	 * Sources 2 and 3 make image loading go through TrackDatabase using key instead of reading
	 * path.
	 */
	public int source;
	private String key;
	private String path;
	
	public MediaAttachment(MediaType type, String path, int source) {
		setPath(path);
		this.type = type;
		this.source = source;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int getSource(){
		return source;
	}
	/**
	 * Splits at the first '#': "a.jpg#k1#k2" gives path "a.jpg" and key "k1#k2"; without '#', any
	 * earlier key is left unchanged.
	 */
	public void setPath(String path) {
		this.path = path;	
		if (path!=null){
			// a key may follow the path after '#'
			int index = path.indexOf('#');
			if (index>=0){
				try{
					this.key = path.substring(index+1);
					this.path = path.substring(0, index);
				}catch (Exception e){}
			}
		}
	}
	public String getPath() {
		return path;
	}
	
	/**
	 * Non-image types return {null, null}. If the database lookup throws, the pair stays null. For
	 * source 2 with full set, the full-size image is reread from path, replacing the database's
	 * one.
	 */
	public Bitmap[] loadBitmaps(final float width, final float height, final TrackDatabase.DbLocation loc, final boolean oriented, final boolean full){
		Bitmap[] bitmap = new Bitmap[]{null, null};
		if (type == MediaType.IMAGEN){
			if (source == 2 || source ==3){
				try{
					bitmap = TrackDatabase.getInstance(loc).loadBitmaps(key,oriented,full);
				}catch (Exception e){

				}
				if (full && source == 2) bitmap[1] = loadBitmapPair(path, width, height, false, true)[1];
			}else {
				bitmap = loadBitmapPair(path, width, height, oriented, full);
			}
		}
		
		
		return bitmap;		
	}
	
	
	/**
	 * Without full, only index 0 is filled, by loadThumbnail, and index 1 stays null. With full,
	 * the decoded image is rotated and then stretched to exactly width by height, ignoring aspect
	 * ratio. For example, 4000x3000 scaled to 200x200 uses factors 0.05 and about 0.067. Any
	 * exception is logged and leaves whatever was already set.
	 */
	public static Bitmap[] loadBitmapPair(final String path, final float width, final float height, final boolean oriented, final boolean full){
		Bitmap[] bitmap = new Bitmap[]{null, null};
	    if (!full)
			bitmap[0] = loadThumbnail(path, width, height);
	    else {
		    
		    try {
				InputStream is = openStream(path);
				
				try {
					bitmap[1] = BitmapFactory.decodeStream(is, null,null);
				} finally {
					if (is != null) is.close();
				}
				float angle = readExifRotation(path);
				if (angle>0){
					Matrix matrix= new Matrix();
					matrix.preRotate(angle);
					bitmap[1] = Bitmap.createBitmap(bitmap[1], 0, 0, bitmap[1].getWidth(), bitmap[1].getHeight(), matrix, true);
				}
				
				//  scale to fit
				int w = bitmap[1].getWidth();
				int h = bitmap[1].getHeight();
	
				
				Matrix matrix= new Matrix();

				matrix.postScale(width/w, height/h);
				bitmap[0] = Bitmap.createBitmap(bitmap[1],0,0,w,h,matrix,false);
				
				
			} catch (Exception e) {
				Log.e("Image", e.getMessage(), e);
			} 
			
	    }
		return bitmap;
	}
	/**
	 * Same split as loadBitmapPair, but each bitmap is JPEG-encoded at quality 75; a failure
	 * part-way can leave bytes[0] set and bytes[1] null.
	 */
	public static byte[][] loadJpegPair(final String path, final float width, final float height, final boolean oriented, final boolean full){
		byte[][] bytes = new byte[2][];
	    if (!full)
			bytes[0] = loadJpegBytes(path, width, height);
	    else {
		    
		    try {
				Bitmap[] bitmaps = loadBitmapPair(path, width, height, oriented, full);
	
				ByteArrayOutputStream baos  = new ByteArrayOutputStream();
	   
				bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 75, baos);
				bytes[0] = baos. toByteArray();
				baos.close();

				baos  = new ByteArrayOutputStream();
			    bitmaps[1].compress(Bitmap.CompressFormat.JPEG, 75, baos);
				bytes[1] = baos. toByteArray();
				baos.close();

				
			} catch (Exception e) {
				Log.e("Image", e.getMessage(), e);
			} 
			
	    }
		return bytes;
	}
	
	/**
	 * Returns null if the thumbnail cannot be made, because compressing a null bitmap throws and
	 * is caught.
	 */
	public static byte[] loadJpegBytes(final String path, final float width, final float height){
		byte[] bytes=null;
		try {
			Bitmap bitmap = loadThumbnail(path, width, height);

			ByteArrayOutputStream baos  = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			bytes = baos. toByteArray();
		} catch (Exception e) {
			Log.e("Image", e.getMessage(), e);
		} 
		return bytes;
	}
	/**
	 * Decodes twice: first only the bounds, then the pixels from a reopened stream, because the
	 * first pass consumes the stream. The sample size is the smaller ratio, truncated. For
	 * example, 4000x3000 scaled to 200x200 gives min(20, 15) = 15. After rotation,
	 * extractThumbnail crops the centre to exactly width by height. Any failure returns null.
	 */
	public static Bitmap loadThumbnail(String path, float width, float height) {
		Bitmap bitmap=null;
		try {
			InputStream is = openStream(path);

			BitmapFactory.Options dbo = new BitmapFactory.Options();
			dbo.inJustDecodeBounds = true;			
			BitmapFactory.decodeStream(is, null, dbo);
			is.close();
			
			int rotatedWidth, rotatedHeight;
			
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
			

			is = openStream(path);

		    // Decode with subsampling
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inSampleSize = (int) Math.min(rotatedWidth/width, rotatedHeight/height);
			
			try {
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} finally {
				if (is != null) is.close();
			}
			float angle = readExifRotation(path);
			if (angle>0){
				Matrix mat = new Matrix();
				mat.preRotate(angle);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
					bitmap.getWidth(), bitmap.getHeight(), mat, true);
			}
			
		    // Create thumbnail
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)width,(int)height);
			
			
		} catch (Exception e) {
			Log.e("Image", e.getMessage(), e);
			bitmap = null;
		} 
		return bitmap;
	}

	/**
	 * Full-size decode with no subsampling, rotated upright; failure returns null.
	 */
	public static Bitmap loadBitmap(String path) {
		Bitmap bitmap=null;
		try {
			InputStream is = openStream(path);

			bitmap = BitmapFactory.decodeStream(is);
			
			is.close();
			float angle = readExifRotation(path);
			if (angle>0){
				Matrix mat = new Matrix();
				mat.preRotate(angle);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
					bitmap.getWidth(), bitmap.getHeight(), mat, true);
			}

		} catch (Exception e) {
			Log.e("Image", e.getMessage(), e);
			bitmap = null;
		} 
		return bitmap;
	}	
	// "jar://archive!entry" opens an entry inside a zip archive; anything else is a plain file
	private static InputStream openStream(String path) throws FileNotFoundException{
		InputStream is = null;
		if (path.startsWith("jar://")){
			String[] items = path.substring(6).split("!");
			if (items.length==2){
				try {
					FileInputStream stream = new FileInputStream(items[0]);
					ZipInputStream zis = new ZipInputStream(stream);
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						if (entry.getName().equals(items[1])){
							return zis;
						}
					}
					if (is == null) zis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else
			is= new FileInputStream(path);
		return is;
	}
	
	/**
	 * Copies in 1 KB chunks. On error it logs and may leave a partial dst. The finally block
	 * closes both streams, even though they were already closed on success.
	 */
	private static void copyFile(String src, String dst){
		InputStream is = null;
		OutputStream os = null;
		try {
			is = openStream(src);
			os = new FileOutputStream(dst);
			byte[] buffer = new byte[1024];
			    
			int length;
			    while ((length = is.read(buffer)) > 0) {
			        os.write(buffer, 0, length);
			    }
			    os.close();
			is.close();
		} catch (Exception e) {
			Log.e("Image", e.getMessage(), e);
		} finally {
			try { if (os != null) os.close(); } catch (Exception ex) {}
			try { if (is != null) is.close(); } catch (Exception ex) {}
		} 
	}
	
	/**
	 * Only images from source 3 or from a zip path are written to a temporary file first, because
	 * the viewer is given a plain file URI. If writing fails, abspath stays the original path.
	 * Audio and video need a non-null path. TEXTO and URL do nothing, and a missing viewer
	 * activity is silently ignored.
	 */
	public void open(Context context, TrackDatabase.DbLocation loc) {
		if (type == MediaType.IMAGEN){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String abspath = path;
			
			if (source == 3){				
				// Only this branch removes old temporary images; zip copies below add files
				// without clearing.
				clearTempImages();
				// The "img_t.img" suffix is what clearTempImages matches; the millisecond
				// timestamp keeps names distinct.
				File fout = new File(Aplicacion.instance.settings.tempDir, "."+System.currentTimeMillis()+"img_t.img");							
				Bitmap[] bitmap = loadBitmaps(0,0,loc, false, true );
				if (bitmap[1]!=null){
			    	try {
			    		FileOutputStream out = new FileOutputStream(fout);			    		
						try {
							bitmap[1].compress(Bitmap.CompressFormat.PNG, 0, out);
						    out.flush();
						} finally {
						    out.close();
						}
					    abspath = fout.getAbsolutePath();
			    	}catch (Exception e) {
			    		Log.e("ASWINGS-->", "ERROR FOTO" + (e.getMessage()!=null?e.getMessage():""));
					}
				}
				
			} else if (path.startsWith("jar://")){
			
				File fout = new File(Aplicacion.instance.settings.tempDir, "."+System.currentTimeMillis()+"img_t.img");
				abspath = fout.getAbsolutePath();
				copyFile(path, abspath);
			} 
			intent.setDataAndType(Uri.fromFile(new File(abspath)), "image/*");
			try {
				context.startActivity(intent);
			} catch (Exception e) {}		
			
		} else if (type == MediaType.AUDIO){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (path!=null){
				File file = new File(path);
				intent.setDataAndType(Uri.fromFile(file), "audio/*");
				try {
					context.startActivity(intent);
				} catch (Exception e) {}
			}
		}else if (type == MediaType.VIDEO){
			if (path!=null){
				File file = new File(path);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "video/*");
				try {
					context.startActivity(intent);
				} catch (Exception e) {}
			}
		}
	}
	

	
	/**
	 * Deletes every file in the temp directory whose name ends in "img_t.img", whichever branch of
	 * open created it.
	 */
	public static void clearTempImages(){
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File f, String name) {
				return name.endsWith("img_t.img");
			}
		};

		
		
		File[] files = new File(Aplicacion.instance.settings.tempDir).listFiles(filter);
		if (files!=null && files.length>0){
			for (File file:files){
				file.delete();
			}
		}		
	}
	
	/**
	 * Any failure to read the EXIF data is logged and yields 0, so callers skip rotation.
	 */
	public static float readExifRotation(String path){
		float rotation=0;
		try {
			ExifInterface exif = new ExifInterface(path);
			
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			rotation =  (int)rotationFromExif(orientation);

		} catch (Exception e) {
			Log.e("aswings->","Error checking exif",e);
		}
		return rotation;
	}
	
	 /**
     * Convert EXIF orientation to degrees
     */
    private static float rotationFromExif(int exif)
    {
        float rotate = 0f;
        switch (exif)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:

                rotate = 270f;
                break;
            // Mirrored and transposed orientations fall here and give 0, so they are not
            // corrected.
            default:
                break;
        }
        return rotate;
    }
	
	
	
}
