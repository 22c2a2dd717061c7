/*
 * Packs a folder tree into one zip file and unpacks a zip into a folder, both using the shared
 * copy loop with an 8 KB buffer. zipDirectory opens the output and hands it to addToZip, which
 * walks the tree depth-first and writes one entry per file. unzip reads the entries in order and
 * writes each one under destDir.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder (a KMZ is the folder holding doc.kml and files/) and unpacks downloaded archives.
 */
public class ZipUtils {

    /**
     * Writes every file under dir into zipPath. Entry names are relative to dir, so doc.kml lands at
     * the root of the archive; with includeBaseDir they start with dir's own name instead.
     */
    public static void zipDirectory(String dir, String zipPath, boolean includeBaseDir) throws IOException {
        File base = new File(dir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            // With dir /a/kmz, the file /a/kmz/doc.kml becomes the entry doc.kml, or kmz/doc.kml
            // when includeBaseDir is true.
            addToZip(zos, base, includeBaseDir ? base.getName() + "/" : "");
        } finally {
            zos.close();
        }
    }

    private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null for a path that is not a readable folder; that branch is then
        // skipped, so a missing dir gives an empty archive.
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                // A folder gets no entry of its own, only its files carry its name in their
                // prefix, so empty folders are not stored.
                addToZip(zos, f, prefix + f.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Unpacks zipPath into destDir, creating sub folders.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        String destRoot = dest.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve ../ parts, so an entry such as ../x lands outside
                // destRoot and the whole unzip stops with an IOException; entries written before
                // it stay on disk.
                if (!outPath.equals(destRoot) && !outPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(zis, os);
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
