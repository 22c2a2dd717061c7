/*
 * Copies, moves, deletes and opens files with plain java.io first. When that cannot write and the
 * SDK is 21 or above, it falls back to the Storage Access Framework, using write permissions the
 * app has persisted on document trees. findDocumentFile does the mapping: it turns each permitted
 * tree URI into a filesystem path from the volume id and relative path in its document id, checks
 * that the target lies under it, then walks or creates the matching SafDocument chain. copyFile
 * and openOutputStream2 catch their exceptions and report failure as false or null.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.List;

public final class SafFileUtils {
	/**
	 * Uses the channel transfer when canWriteFile allows direct access; otherwise it streams
	 * through a SAF document opened in "wt" mode, which truncates it. Returns true only after the
	 * whole copy; any exception is logged and gives false.
	 */
	public static boolean copyFile(File src, File dst) {
		FileInputStream f1 = null;
		OutputStream f2 = null;
		FileChannel ch1 = null;
		FileChannel ch2 = null;
		try {
			f1 = new FileInputStream(src);
			if (canWriteFile(dst)) {
				f2 = new FileOutputStream(dst);
				ch1 = f1.getChannel();
				ch2 = ((FileOutputStream) f2).getChannel();
				ch1.transferTo(0, ch1.size(), ch2);
			} else {
				if (Build.VERSION.SDK_INT >= 21) {
					SafDocument docDst = SafFileUtils.findDocumentFile(dst,
							false, true);
					if (docDst != null) {
						f2 = Aplicacion.instance.getContentResolver()
								.openOutputStream(docDst.getUri(), "wt");
					}
					if (f2 != null) {
						byte[] buf = new byte[4096];
						int bytesRead;
						while ((bytesRead = f1.read(buf)) != -1)
							f2.write(buf, 0, bytesRead);
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("oruxmaps->",
					"Error when copying file from " + src.getAbsolutePath()
							+ " to " + dst.getAbsolutePath(), e);
		} finally {
			// Each close has its own catch, so a stream that was never opened, or fails to close,
			// does not stop the rest from closing.
			try {
				f1.close();
			} catch (Exception e) {
			}
			try {
				f2.close();
			} catch (Exception e) {
			}
			try {
				ch1.close();
			} catch (Exception e) {
			}
			try {
				ch2.close();
			} catch (Exception e) {
			}

		}
		return false;
	}

	/**
	 * Returns null when neither a direct stream nor a SAF stream can be opened.
	 */
	public static OutputStream openOutputStream2(File file) {
		OutputStream op = null;
		try {
			if (canWriteFile(file)) {
				op = new FileOutputStream(file);// open outputstream
				// if we could not write file, we must check whether we have
				// permition on sdcard
			} else {
				if (Build.VERSION.SDK_INT >= 21) {
					SafDocument docDst = SafFileUtils.findDocumentFile(file,
							false, true);
					if (docDst != null) {
						op = Aplicacion.instance.getContentResolver()
								.openOutputStream(docDst.getUri(), "wt");
					}
				}
			}
		} catch (Exception ig) {
		}
		return op;
	}

	public static boolean deleteFile(File file) {
		boolean ret = true;
		if (!file.delete()) {
			if (Build.VERSION.SDK_INT >= 21) {
				SafDocument docDst = SafFileUtils.findDocumentFile(file, false,
						true);
				if (docDst == null || !docDst.delete())
					ret = false;
			} else {
				// Below SDK 21, a failed delete still counts as success if the file is already
				// gone.
				if (file.exists())
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Rename is tried first, with copy-then-delete as the fallback. If the copy succeeds but the
	 * delete fails, false is returned and both files exist.
	 */
	public static boolean moveFile(File srcFile, File dstFile) {
		boolean ret = srcFile.renameTo(dstFile);
		if (!ret) {
			ret = copyFile(srcFile, dstFile);
			if (ret) {
				ret = deleteFile(srcFile);
			}
		}
		return ret;
	}

	/**
	 * Opens the file in append mode so existing contents survive the probe, then relies on
	 * File.canWrite. A file that did not exist before is deleted again, though parent folders made
	 * by mkdirs stay.
	 */
	public static boolean canWriteFile(File file) {
		boolean ret = false;
		boolean fileExist = file.exists();
		FileOutputStream fout;
		try {
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			fout = new FileOutputStream(file, true);
			try {
				fout.close();
			} catch (IOException ex) {
			}
		} catch (FileNotFoundException ex) {
			return ret;
		}
		ret = file.canWrite();
		if (!fileExist) {
			file.delete();
		}
		return ret;
	}

	@TargetApi(21)
	private static SafDocument findDocumentFile(File fileName, boolean folder,
			boolean filterPermission) {
		SafDocument docRet = null;
		List<UriPermission> permissions = Aplicacion.instance
				.getContentResolver().getPersistedUriPermissions();

		for (UriPermission permission : permissions) {
			if (!permission.isWritePermission())
				continue;
			Uri treeUri = permission.getUri();
			String filePath;
			try {
				filePath = fileName.getCanonicalPath();
			} catch (IOException e) {
				continue;
			}

			String perimssionPath = getTreeUriPath(treeUri);
			// The separator in the test stops a tree at /storage/A from matching a file under
			// /storage/AB.
			if (perimssionPath == null || !filePath.startsWith(perimssionPath + File.separator)) {
				continue;
			}
			String relativePath = filePath.substring(perimssionPath
					.length() + 1);
			SafDocument dir = SafDocument.fromTreeUri(Aplicacion.instance,
					treeUri);
			if (dir != null) {
				// For tree path /storage/X and file /storage/X/aswings/a.gpx, the relative path
				// aswings/a.gpx splits into aswings and a.gpx. A missing last part is created as a
				// file with type "image", or as a directory when folder is true.
				String[] parts = relativePath.split("\\/");
				for (int i = 0; i < parts.length; i++) {
					SafDocument file = dir.findFile(parts[i]);
					if (file == null) {
						if (i < parts.length - 1) {
							// missing intermediate folders are only created
							// when filterPermission is set
							if (!filterPermission) {
								continue;
							}
							file = dir.createDirectory(parts[i]);
						} else {
							if (folder) {
								file = dir.createDirectory(parts[i]);
							} else {
								file = dir.createFile("image", parts[i]);
							}
						}
					}
					dir = file;
					if (dir == null)
						break;
				}
				docRet = dir;
			}
			// The first permission that resolves to a document wins.
			if (docRet != null)
				break;
		}// for
		return docRet;
	}

	@TargetApi(21)
	private static String getTreeUriPath(Uri treeUri) {
		String path = null;
		if (treeUri != null) {
			String volumePath = getStorageVolumePath(getTreeVolumeId(treeUri));
			if (volumePath == null) {
				path = null;
			} else {
				if (volumePath.endsWith(File.separator))
					volumePath = volumePath.substring(0,
							volumePath.length() - 1);
				String relativePath = getTreeRelativePath(treeUri);
				if (relativePath.endsWith(File.separator))
					relativePath = relativePath.substring(0,
							relativePath.length() - 1);
				// For document id "V:Maps" and volume path P, this gives P/Maps. For "V:", the
				// relative part is the separator, trimmed to empty, so the path is P itself.
				if (relativePath.length() > 0) {
					if (relativePath.startsWith(File.separator)) {
						path = volumePath + relativePath;
					} else {
						path = volumePath + File.separator + relativePath;
					}
				} else {
					path = volumePath;
				}
			}
		}
		return path;
	}

	@TargetApi(21)
	private static String getStorageVolumePath(String volumeId) {
		String result = null;
		try {
			StorageManager mStorageManager = (StorageManager) Aplicacion.instance
					.getSystemService(Context.STORAGE_SERVICE);
			// StorageManager.getVolumeList and StorageVolume's getUuid, getPath and isPrimary are
			// reached by reflection; any failure yields null.
			Class<?> mClass = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod(
					"getVolumeList");
			Method getUuid = mClass.getMethod("getUuid");
			Method getPath = mClass.getMethod("getPath");
			Method isPrimary = mClass.getMethod("isPrimary");
			Object result2 = getVolumeList.invoke(mStorageManager);
			final int length = Array.getLength(result2);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result2, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				Boolean primary = (Boolean) isPrimary
						.invoke(storageVolumeElement);
				// The id "primary" matches the primary volume; other ids match a volume's UUID.
				if (primary && "primary".equals(volumeId)) {
					return (String) getPath.invoke(storageVolumeElement);
				}
				if (uuid != null) {
					if (uuid.equals(volumeId))
						return (String) getPath.invoke(storageVolumeElement);
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	@TargetApi(21)
	private static String getTreeVolumeId(Uri uri) {
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		String[] parts = documentId.split(":");
		if (parts.length > 0)
			return parts[0];
		else
			return null;
	}

	@TargetApi(21)
	private static String getTreeRelativePath(Uri uri) {
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		String[] parts = documentId.split(":");
		// split drops trailing empty strings, so "V:" has one part and the separator is returned.
		if (parts.length >= 2) {
			if (parts[1] != null)
				return parts[1];
		}
		return File.separator;
	}

}
