/*
 * Loads a pipe-separated city list from .ciudades.data under the storage path into three static
 * arrays, each sorted by sortKey: all cities, those with a positive rankOne, and those with a
 * positive rankTwo. The getters parse the file lazily under a lock on the class. downloadCities
 * fetches a file chosen by device language, then reparses it on a background thread and hands the
 * result to a listener through the application's handler. Listeners are held weakly, and callbacks
 * are dropped once detached is true.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;

public class CityRepository {
	/**
	 * Checked inside each posted callback; when true, the listener is not called.
	 */
	private boolean detached = false;

	/**
	 * Natural order is by sortKey, not name. compareTo casts its argument, so only City instances
	 * can be compared.
	 */
	public static class City implements Comparable<Object>{
		public String name;
		public String sortKey;
		public double latitude;
		public double longitude;
		public int rankOne;
		public int rankTwo;
		public int cityId;
		public String region;

		@Override
		public int compareTo(Object another) {
			return compareByName((City)another);
		}
		public City(int id, String name, String skey, String reg, int r1,
				int r2, double lat, double lon) {
			this.cityId = id;
			this.name = name;
			this.sortKey = skey;
			this.rankOne = r1;
			this.region = reg;
			this.rankTwo = r2;
			this.latitude = lat;
			this.longitude = lon;

		}

		public int compareByName(City another) {
			return sortKey.compareTo(another.sortKey);
		}
	};

	/**
	 * Shared by all instances and replaced only as a set inside parseCities; null until a parse
	 * succeeds.
	 */
	private static City[] cities;
	private static City[] citiesRanked;
	private static City[] citiesFeatured;

	public City[] getCities() {
		synchronized (CityRepository.class) {
			// If the file is missing or unreadable, parseCities leaves the arrays null, so this
			// returns null and the next call tries again.
			if (cities == null) {
				parseCities(new File(Aplicacion.instance.storagePath + "/aswings/preferences/",".ciudades.data"));
			}
			return cities;
		}
	}

	public City[] getRankedCities() {
		synchronized (CityRepository.class) {
			if (cities == null) {
				parseCities(new File(Aplicacion.instance.storagePath + "/aswings/preferences/",".ciudades.data"));
			}
			return citiesRanked;
		}
	}

	public City[] getFeaturedCities() {
		synchronized (CityRepository.class) {
			if (cities == null) {
				parseCities(new File(Aplicacion.instance.storagePath + "/aswings/preferences/",".ciudades.data"));
			}
			return citiesFeatured;
		}
	}

	private void loadCitiesAsync(CityListener listener) {
		@SuppressWarnings("RedundantTypeArguments")
		final WeakReference<CityListener> listenerRef = new WeakReference<CityRepository.CityListener>(listener);
		final File file = new File(Aplicacion.instance.storagePath + "/aswings/preferences/",".ciudades.data");
		if (file != null && file.exists()) {
			Thread t = new Thread() {
				public void run() {
					final City[] result = parseCities(file);
					Aplicacion.instance.postOnHandler(new Runnable() {
						public void run() {
							if (detached) return;
							CityListener l = listenerRef.get();
							if (l != null) {
								l.onCitiesLoaded(result);
							}
						}
					});
				}
			};
			t.start();
		}
	}

	private City[] parseCities(File file) {
		City[] result = new City[0];
		Scanner s = null;
		try {
			ArrayList<City> list = new ArrayList<CityRepository.City>();
			ArrayList<City> listRank1 = new ArrayList<CityRepository.City>();
			ArrayList<City> listRank2 = new ArrayList<CityRepository.City>();
			s = new Scanner(file, "UTF-8");
			while (s.hasNextLine()) {
				String line = s.nextLine().trim();
				// Fields are id|name|region|sortKey|rankOne|rankTwo|lat|lon; the constructor takes
				// sortKey before region. For example, 7|A|R|a|1|0|40.4|-3.7 lands in cities and
				// citiesRanked only. Lines with fewer than eight fields are skipped, and a bad
				// number drops only that line.
				String[] s1 = line.split("\\|");
				if (s1.length >= 8) {
					try {
						City c = new City(Integer.parseInt(s1[0]), s1[1],
								s1[3], s1[2], Integer.parseInt(s1[4]),
								Integer.parseInt(s1[5]),
								Double.parseDouble(s1[6]),
								Double.parseDouble(s1[7]));
						list.add(c);
						if (c.rankOne > 0)
							listRank1.add(c);
						if (c.rankTwo > 0)
							listRank2.add(c);
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
			}
			Collections.sort(list);
			Collections.sort(listRank1);
			Collections.sort(listRank2);

			result = new City[list.size()];
			list.toArray(result);
			// The three arrays are published together, so a getter never sees a mix of old and new
			// lists.
			synchronized (CityRepository.class) {
				cities = result;
				citiesRanked = listRank1.toArray(new City[listRank1.size()]);
				citiesFeatured = listRank2.toArray(new City[listRank2.size()]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception ignored) {

				}
			}
		}
		return result;
	}

	public interface CityListener {
		void onCitiesLoaded(City[] cities);
	}

	enum CityLanguage {
		es("http://downloads.example/ciudades/ciudades_es.data"), en(
				"http://downloads.example/ciudades/ciudades.data"), undef(
				"http://downloads.example/ciudades/ciudades.data"), test(
				"http://downloads.example/ciudades/ciudades.data");

		public String url;

		CityLanguage(String url) {
			this.url = url;
		}

	}

	public void downloadCities(CityListener listener) {
		@SuppressWarnings("RedundantTypeArguments")
		final WeakReference<CityListener> listenerRef = new WeakReference<CityRepository.CityListener>(listener);
		File location = new File(Aplicacion.instance.storagePath + "/aswings/preferences/");
		CityLanguage lang = CityLanguage.undef;
		try {
			// valueOf needs an exact constant name: "es" and "en" map directly, while any other
			// language throws and undef is kept.
			lang = CityLanguage.valueOf(Locale.getDefault().getLanguage());
		} catch (Exception ignored) {

		}
		FileDownloader.downloadFileAsync(lang.url, new File(location,".ciudades.data")
				.getAbsolutePath(), null, new FileDownloader.FileCallback() {

			@Override
			public void onComplete(File downloadedFile) {
				// On completion this first hops to the handler and checks detached and the
				// listener. Only then does it start the background parse, which calls back through
				// the handler again.
				Aplicacion.instance.postOnHandler(new Runnable() {
					public void run() {
						if (detached) return;
						CityListener l = listenerRef.get();
						if (l != null) {
							loadCitiesAsync(l);
						}
					}
				});
			}
		});
	}

}
