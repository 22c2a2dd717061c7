/*
 * Groups static file utilities: filename filters for track, image, map and elevation files, and
 * copying of bundled assets and plain files. It also provides an in-place XOR of a file's first
 * bytes with a fixed key, text reading, and a probe for whether a directory accepts writes. The
 * methods share no state beyond the constant key and the application's AssetManager, so each can
 * be called on its own.
 */
package unnamed;

import android.content.res.AssetManager;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class FileHelper {
    /**
     * Matches on the last characters of the lowercased name, so "Route.GPX" is accepted; no dot is
     * checked.
     */
    public static FilenameFilter trackFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String finalName = name.toLowerCase(Locale.getDefault());
            return finalName.endsWith("gpx") || finalName.endsWith("kml") ||
                    finalName.endsWith("kmz") || finalName.endsWith("loc");
        }
    };
    public static FilenameFilter pngFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String finalName = name.toLowerCase(Locale.getDefault());
            return finalName.endsWith("png");
        }
    };
    public static FileFilter directoryFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();

        }
    };
    /**
     * Unlike most of the other filters, this one does not lowercase the name, so the match is
     * case-sensitive.
     */
    public static FilenameFilter otrk2Filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith("otrk2.xml");
        }
    };
    public static FileFilter hdrFilter = new FileFilter() {
        public boolean accept(File file) {
            String finalName = file.getName().toLowerCase(Locale.getDefault());
            return finalName.endsWith(".hdr");
        }
    };


    public static FileFilter hgtFilter = new FileFilter() {

        public boolean accept(File file) {
            String finalName = file.getName().toLowerCase(Locale.getDefault());
            return finalName.endsWith(".hgt");
        }
    };

    /**
     * Directories always pass, so a listing built with this filter still shows folders to descend
     * into.
     */
    public static FileFilter mapFilter = new FileFilter() {
        public boolean accept(File f2) {
            if (f2.isDirectory())
                return true;
            String name = f2.getName().toLowerCase(Locale.getDefault());
            return name.endsWith(".rmap") || name.endsWith(".map");
        }
    };

    /**
     * Streams the named asset into fileName in 1 KB chunks, replacing any existing file. The
     * nested finally closes the input even when closing the output throws.
     */
    public static void copyAsset(String assetName, String fileName)
            throws IOException {
        AssetManager assetManager = Aplicacion.instance.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File outFile = null;
        try {
            in = assetManager.open(assetName);
            outFile = new File(fileName);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                if (out != null)
                    out.close();
            } finally {
                if (in != null)
                    in.close();
            }
        }
    }

    private static final byte[] xorKey = "OZI TEAM MULTIMAP MULTIFILE & COMPANY LIKE COMPEGPS".getBytes();

    /**
     * XORs the first xorKey.length bytes of the file with the key and writes them back at offset
     * 0; the rest of the file is untouched. XOR is its own inverse, so running this twice on a
     * file at least as long as the key restores those bytes.
     */
    public static void xorFile(String fileTazToDecompress) throws Exception {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileTazToDecompress, "rw");
            raf.seek(0);
            byte[] b = new byte[xorKey.length];
            raf.read(b);
            if (b != null) {
                for (int p = 0; p < b.length && p < xorKey.length; p++) {
                    byte pos = (byte) (b[p] ^ xorKey[p]);
                    b[p] = pos;
                }
            }
            raf.seek(0);
            raf.write(b);
        } finally {
            if (raf != null)
                raf.close();
        }
    }

    /**
     * The nested try blocks close the output before the input, and still close the input if
     * opening the output fails.
     */
    public static void copyFile(String in, String out) throws IOException {
        InputStream fis = new FileInputStream(in);
        try {
            OutputStream fos = new FileOutputStream(out);
            try {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    /**
     * size is passed as both limits to MediaAttachment.loadJpegBytes. A null or empty result
     * returns without creating out.
     */
    public static void writeDecodedFile(String in, String out, int size) throws IOException {
        byte[] buf = MediaAttachment.loadJpegBytes(in, size, size);
        if (buf == null || buf.length <= 0) return;
        OutputStream fos = new FileOutputStream(out);
        fos.write(buf);
        fos.close();
    }

    /**
     * Decodes with the platform default charset and ends every line, including the last, with a
     * single \n, so \r\n input comes back with \n endings. An empty stream gives an empty string.
     */
    public static String readStream(InputStream is) throws Exception {

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String nextLine = "";
        StringBuilder sb = new StringBuilder();
        while ((nextLine = br.readLine()) != null) {
            sb.append(nextLine).append("\n");
        }
        br.close();
        return sb.toString();
    }

    public static String readTextFile(String fullPath) throws Exception {
        File xmlfile = new File(fullPath);
        FileInputStream is = new FileInputStream(xmlfile);
        String ret = FileHelper.readStream(is);
        is.close();
        return ret;
    }

    /**
     * Creates .w_test in the directory and writes one byte; any failure to open or write gives
     * false. The probe file is removed only after a successful open and close.
     */
    public static boolean testWritable(String dirToTest) {
        boolean result = true;
        File dummy = new File(dirToTest, ".w_test");
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(dummy);
            os.write(1);
        } catch (Exception e) {
            result = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                    dummy.delete();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

}
