package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.io.InputStream;

public class GeoidReader {
	
	private double cachedLongitude;
	private double cachedLatitude = Double.NaN;
	private double cachedHeight;

	public double geoidHeight(double latitude,
			double longitude) {
		double res;
		// The cache starts empty (latitude NaN), so a first call always reads the file.
		if (Math.abs(latitude - cachedLatitude) < 0.25 &&
				Math.abs(longitude - cachedLongitude) < 0.25) {
			res = cachedHeight;
		} else {
			// Each half degree of latitude moves 1440 bytes, and each half degree of longitude
			// moves 2 bytes. At latitude 1, longitude 0, the offset is 259616 - 2*1440 = 256736.
			// Columns run east from 0 to 359.5, so western longitudes are taken as 360 + lon.
			long skipheight = 259616L - Math.round(2.0 * latitude) * 1440L
					+ (Math.round(2.0 * (longitude < 0 ? longitude + 360.0 : longitude)) % 720) * 2L;

			try {
				InputStream inPgm = Aplicacion.instance.getAssets().open("egm84-30.pgm");
				inPgm.skip(skipheight);
				int sample = readSample(inPgm);
				inPgm.close();
				cachedHeight = 108.0 - 0.003 * sample;
				cachedLongitude = longitude;
				cachedLatitude = latitude;
				res = cachedHeight;

			} catch (IOException ioExc) {
				// On read failure the result is 0.0 and the cache is left unchanged.
				res = 0.0;
			}

		}
		return res;
	}

	private int readSample(InputStream inPgm) throws IOException {
		// Two bytes, high byte first.
		int res = (inPgm.read() << 8) + inPgm.read();
		return res;
	}

}
