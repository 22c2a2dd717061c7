/*
 * Reads terrain elevation from one-degree HGT tiles in the settings' elevation directory, through
 * one shared instance from getInstance. getElevation maps a coordinate to its tile and remembers
 * the last tile and its grid size, so later points in the same tile skip the lookup. It then seeks
 * to the grid sample at or north-west of the point and, when interpolation is enabled, blends that
 * sample with three neighbours.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

public class HgtElevationReader {

    private boolean checked;
    private boolean available;
    private final String fileNamePattern = "%c%s%c%s.HGT";
    private Aplicacion app;
    private int lastLonIndex;
    /**
     * Starts out of range so the first call never matches the cached tile.
     */
    private int lastLatIndex = Integer.MAX_VALUE;
    private File cachedFile;
    private final DecimalFormat lonFormat = new DecimalFormat("000");
    private final DecimalFormat latFormat = new DecimalFormat("00");
    private int spacing;
    private int sampleCount;

    private static HgtElevationReader instance;

    public HgtElevationReader() {
        this.app = Aplicacion.instance;
    }

    public static synchronized HgtElevationReader getInstance() {
        if (instance == null) {
            instance = new HgtElevationReader();
        }
        return instance;
    }

    /**
     * Lists the elevation directory with FileHelper.hgtFilter; once a matching file has been seen,
     * the result stays true.
     */
    public boolean hasElevationFiles() {
        if (!checked) {
            File baseDir = new File(Aplicacion.instance.settings.elevationDir);
            File[] files = baseDir.listFiles(FileHelper.hgtFilter);
            if (files != null && files.length > 0) {
                available = true;
            }
        }
        return available;
    }

    public float getElevation(final double latitude, final double longitude) {
        // -9999 is returned when no tile exists for the point, or when opening or seeking fails
        // before the first sample is read.
        float result = -9999;
        // index of the one-degree tile that contains the point
        int lat = (int) Math.floor(latitude);
        int lon = (int) Math.floor(longitude);
        File hgtFile = null;

        if ((lat == lastLatIndex) && (lon == lastLonIndex)) {
            hgtFile = cachedFile;
        } else {
            lastLatIndex = lat;
            lastLonIndex = lon;
            // Example: 40.5, -3.25 gives tile indices 40 and -4 and the name N40W004.HGT. The
            // letter comes from the coordinate's sign and the digits from the absolute floored
            // index.
            String filename = String.format(fileNamePattern,
                    (latitude >= 0) ? 'N' : 'S', latFormat.format(Math
                            .abs(lat)), (longitude >= 0) ? 'E' : 'W',
                    lonFormat.format(Math.abs(lon)));
            hgtFile = new File(Aplicacion.instance.settings.elevationDir, filename);
            if (hgtFile.exists()) {
                cachedFile = hgtFile;
                long fileSize = hgtFile.length();
                // A tile is a square grid of two-byte samples, so its side is sqrt(size/2).
                // Example: a 2,884,802-byte file has 1201 samples per side, giving sampleCount
                // 1200 and spacing 3 arc seconds.
                sampleCount = (int) (Math.sqrt(fileSize / 2)) - 1;
                spacing = 3600/sampleCount ;
            } else {
                cachedFile = null;
                hgtFile = null;
            }
        }
        if ((hgtFile != null) && hgtFile.exists()) {
            RandomAccessFile buffer = null;
            try {
                buffer = new RandomAccessFile(hgtFile, "r");
                // Rows count south from the tile's north edge and columns east from its west edge.
                // For 40.5, -3.25 with spacing 3: row 1800/3 = 600, column 2700/3 = 900, byte
                // offset 2*(600*1201+900) = 1443000.
                int rowNumber = (int) ((lat + 1 - latitude) * 3600); // 3600 seconds in one degree
                rowNumber = rowNumber/spacing;
                int colNumber = (int) ((longitude - lon) * 3600);
                colNumber = colNumber/spacing;

                long position = 2 * ((rowNumber * (sampleCount + 1)) + colNumber);
                buffer.seek(position);
                // RandomAccessFile reads the sample as a big-endian signed 16-bit value.
                result = buffer.readShort();

                if (app.settings.interpolate) {

                    // xll and yll are the point's fractions, from 0 to 1, of the way east and
                    // south from the sample to the next one.
                    float xll = (float) ((longitude * 3600 - lon * 3600 - spacing * colNumber)/spacing);
                    float yll = (float) (((lat + 1) * 3600 - spacing * rowNumber - latitude * 3600) / spacing);

                    // bilinear interpolation between the sample and its east, south and south-east neighbours
                    long position1 = position;
                    long position2 = position1 + 2;
                    // On the last column or row, the missing neighbour is replaced by a sample
                    // already inside the grid.
                    if (colNumber >= sampleCount) {
                        position2 = position1;
                    }
                    long position3 = position1;
                    long position4 = position1 + 2;
                    if (rowNumber < sampleCount) {
                        position3 = position1 + 2 * (sampleCount + 1);
                        position4 = position3 + 2;
                    }
                    if (colNumber >= sampleCount) {
                        position4 = position1;
                    }
                    buffer.seek(position4);
                    float elevation4 = buffer.readShort();
                    buffer.seek(position3);
                    float elevation3 = buffer.readShort();
                    buffer.seek(position2);
                    float elevation2 = buffer.readShort();
                    float elevation1f = result;

                    result = (elevation2 * xll + elevation1f * (1 - xll)) * (1 - yll)
                    + ((1 - xll) * elevation3 + elevation4 * xll) * yll;
                }

            } catch (Exception e) {


            } finally {
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {

            result = -9999;
        }
        return result;
    }
}
