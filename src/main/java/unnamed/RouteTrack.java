package unnamed;

import java.util.ArrayList;

public class RouteTrack {
	public int maxPulse;
	public int battery;
	public float meanPulse;
	public int savedCount;
	public int minPulse = Integer.MAX_VALUE;
	public ArrayList<Integer> values = new ArrayList<Integer>();
	public ArrayList<Long> timestamps = new ArrayList<Long>();

	public long routeId = -1;
	/**
	 * Cursor from the last lookup, so rising times scan forward from there instead of from 0.
	 */
	private int searchIndex;

	public RouteTrack() {
	}

	/**
	 * Runs on its own thread, and any failure is discarded.
	 */
	public void saveAsync()  {
		new Thread(){
			@Override
			public void run() {
				try {
					TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).saveHeartRate(RouteTrack.this);

				}catch (Exception e) {
				}
			}
		}.start();

	}

	/**
	 * Returns null on any failure.
	 */
	public static RouteTrack load(long id) {
		try{
			return TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).loadHeartRate(id);
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * values and timestamps are parallel and timestamps ascending. The result is -1 with fewer
	 * than 2 timestamps, for times at or before the first, or when the nearest earlier sample is
	 * 3000 or more behind.
	 */
	public int valueAtTime(long time) {
		int index = -1;
		int numPuntos = timestamps.size()-1;
		if (numPuntos>0) {
			if (time >= timestamps.get(searchIndex)) {
				// Advance track index until next value would be later, or at the end of the list
				index = searchIndex;
				while (index < numPuntos) {
					++index;
					// index has been incremented here
					if (timestamps.get(index) > time) {
						--index;
						break;
					}
				}
				searchIndex = index;
				// A sample counts only if it is less than 3000 older than time.
				if ((time - timestamps.get(index)) < 3000)
					return values.get(index);
			} else if (time > timestamps.get(0)) {
				// Back to beginning if timestamp earlier
				// than previous one
				searchIndex = 0;
				// Only reached when time is earlier than the cursor. After the reset, the
				// recursion starts from index 0.
				return valueAtTime(time);
			} 

		}
		return -1;
	}
}
