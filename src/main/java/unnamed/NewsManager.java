/*
 * Downloads a news feed to a fixed cache file, parses it on a background thread, and hands the
 * resulting NewsItem array to a weakly held listener through the handler. fetchNews posts the
 * search form through FileDownloader. When the download completes, loadCachedNews rereads that
 * file and parses it with the same club. NewsItem holds one entry with its location, dates and
 * text. It also holds up to two file references, which it turns lazily into map points.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class NewsManager
{
	/**
	 * The display mode is carried on each item; nothing here branches on it.
	 */
	public static enum NewsDisplayMode
	{
		LISTADO,
		MAPA,
		MIXTA
	}
	
    public interface NewsListener
    {
    	public void onNewsLoaded(NewsItem[] newsItems);
    }

    /**
     * Natural ordering is compareByDate: newest first.
     */
    public static class NewsItem implements Comparable<NewsItem>
    {
    	@Override
    	public int compareTo(NewsItem news)
    	{
    		return compareByDate(news);
    	}
    	
    	public int id;
    	private int type;
    	public int priority;
    	public int level;
    	private String description;
    	private Date date;
    	private double latitude;
    	private double longitude;
    	private String title;
    	private String subtitle;
    	private NewsDisplayMode mode;
    	private int rank;
    	private int pointCount;
		private int segmentCount;
		private int weight;
		private String firstFile;
	    private String secondFile;
	    private Date startDate;
	    private Date endDate;
	    
	    /**
	     * Both references start empty, so the first getter call builds the point.
	     */
	    private WeakReference<BitmapPoint> firstTrackRef = new WeakReference<BitmapPoint>(null);
	    private WeakReference<BitmapPoint> secondTrackRef = new WeakReference<BitmapPoint>(null);
	    /**
	     * A strong reference keeps the first track's point reachable for as long as the item
	     * lives, so later getFirstTrack calls return the same object. The second point is held
	     * only weakly and may be rebuilt as a new object after collection.
	     */
	    private BitmapPoint cachedFirstTrack;
		
		public NewsItem(int id, int type, String description, Date date, String firstFile, String secondFile, double latitude, double longitude, String title, String subtitle, NewsDisplayMode mode)
		{
			this.id = id;
			this.type = type;
			this.description = description;
			this.date = date;
			this.latitude = latitude;
			this.longitude = longitude;
			this.title = title;
			this.subtitle = subtitle;
			this.secondFile = secondFile;
			this.firstFile = firstFile;
			this.mode = mode;
		}

		/**
		 * Delegates to the shorter constructor, then sets the extra fields; the file fields are
		 * assigned again with the same values.
		 */
		public NewsItem(int id, int type, String description, Date date, String firstFile, String secondFile, double latitude, double longitude, String title, String subtitle, NewsDisplayMode mode, Date startDate, Date endDate, int rank, int pointCount, int segmentCount, int weight)
		{
			this(id, type, description, date, firstFile, secondFile, latitude, longitude, title, subtitle, mode);
			this.startDate = startDate;
			this.endDate = endDate;
			this.rank = rank;
			this.pointCount = pointCount;
			this.segmentCount = segmentCount;
			this.weight = weight;
			this.secondFile = secondFile;
			this.firstFile = firstFile;
		}

		public int getPointCount()
		{
			return pointCount;
		}

		public int getSegmentCount()
		{
			return segmentCount;
		}

		/**
		 * Returns null when firstFile is null. Otherwise it returns a point at the item's
		 * coordinates, with the news waypoint type, the file as url and the item id as dbId.
		 */
		public BitmapPoint getFirstTrack()
		{
			BitmapPoint point = null;
			
			if (firstFile != null)
			{
				point = firstTrackRef.get();
				if (point == null)
				{
					point = new BitmapPoint(null, 0, 0, longitude, latitude, 0.0F, date, 0, title, subtitle);
					point.type = Waypoint.TYPES.getNoticiaType();
					point.url = firstFile; 
					point.dbId = id;
					firstTrackRef = new WeakReference<BitmapPoint>(point);
					cachedFirstTrack = point;
				}
			}
			
			return point;
		}
		
		public BitmapPoint getSecondTrack()
		{
			BitmapPoint point = null;
			if (secondFile != null)
			{
				point = secondTrackRef.get();
				if (point == null)
				{
					point = new BitmapPoint(null, 0, 0, longitude, latitude, 0.0F, date, 0, title, subtitle);
					point.type = Waypoint.TYPES.getNoticiaType();
					point.url = secondFile;
					point.dbId = id;
					secondTrackRef = new WeakReference<BitmapPoint>(point);
				}
			}
			
			return point;
		}

		public String getDescription()
		{
			return description;
		}

		public Date getDate()
		{
			return date;
		}

		public double getLatitude()
		{
			return latitude;
		}

		public double getLongitude()
		{
			return longitude;
		}

		public String getTitle()
		{
			return title;
		}

		public String getSubtitle()
		{
			return subtitle;
		}

		public NewsDisplayMode getMode()
		{
			return mode;
		}

		/**
		 * Both items need non-null dates. For example, equal dates with titles "A" and null give
		 * -1, so "A" sorts first.
		 */
		public int compareByDate(NewsItem b)
		{
			// Arguments are reversed, so a later date sorts first. Ties are ordered by title
			// ascending, with null titles after non-null ones.
			int result = b.date.compareTo(date);
			if (result == 0)
			{
				if (this.title == null) result = (b.title == null) ? 0 : 1;
				else if (b.title == null) result = -1;
				else result = this.title.compareTo(b.title);
			}
			return result;
		}
    }
    
    /**
     * Returns at once; the result arrives later through the listener. A true secundaria2 adds
     * test=1 to the form.
     */
    public void fetchNews(final NewsListener listener, final ClubDirectory.Club club, boolean secundaria2)
    {
        final WeakReference<NewsListener> listenerRef = new WeakReference<NewsListener>(listener);
        
        // The same path is rebuilt in loadCachedNews, so both must stay identical.
        File directory = new File(Aplicacion.instance.storagePath + "/skateapp/preferences/");
        directory.mkdirs();
        
        HashMap<String, String> form = new HashMap<String, String>();
		form.put("do", "search_noticias_lang");
		form.put("key", "YOUR_API_KEY");
		form.put("email", Aplicacion.instance.multitrackSettings.user);
		form.put("password", Aplicacion.instance.multitrackSettings.password);
		form.put("lang", Aplicacion.instance.findSupportedLocale());
		// The club filter is sent only when a club is given.
		if (club != null) form.put("club", club.name);
		if (secundaria2) form.put("test","1");
		
		FileDownloader.downloadFileAsync("https://tracking.example/multitracking4/api/", new File(directory, ".noticias.data").getAbsolutePath(), form, new FileDownloader.FileCallback()
		{
			@Override
			public void onComplete(File file)
			{
				Aplicacion.instance.postOnHandler(new Runnable()
		        {
		            @Override
		            public void run()
		            {
		                // Runs on the handler, and checks cancellation and the listener before any
		                // parsing starts.
		                if (cancelled) return;
		                NewsListener callback = listenerRef.get();
		                if (callback != null) loadCachedNews(callback, club);
		            }
		        });
			}
		});
    }
    
    /**
     * If the cache file is missing, nothing happens and the listener is never called. A read or
     * parse error is only logged, again with no callback.
     */
    private void loadCachedNews(final NewsListener listener, final ClubDirectory.Club club)
    {
        final WeakReference<NewsListener> listenerRef = new WeakReference<NewsListener>(listener);
        final File file = new File(Aplicacion.instance.storagePath + "/skateapp/preferences/", ".noticias.data");
        if (file != null && file.exists())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try 
                    {
                        String text = FileHelper.readTextFile(file.getAbsolutePath());
                        // The club is passed to the parser as well.
                        final NewsItem[] items = new NewsParser().parseNews(text, club).items;
                        
                        Aplicacion.instance.postOnHandler(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (cancelled) return;
                                NewsListener callback = listenerRef.get();
                                // Items are delivered on the handler, after the cancellation and
                                // listener checks.
                                if (callback != null) callback.onNewsLoaded(items);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

	private boolean cancelled;
}
