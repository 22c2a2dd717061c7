/*
 * Turns a JSON track-search response into a SearchResponse holding an error code and a list of
 * TrackSearched entries. For each track, parseResponse copies only the fields that are present and
 * not null, so absent ones keep Java defaults. It then looks up the local copy through
 * TrackDatabase.getTrackIdByServerId and, when a summary path exists, builds a thumbnail
 * BitmapPoint whose url is a static-map request. TrackSearched is Parcelable: writeToParcel and
 * the Parcel constructor must read and write the same fields in the same order. The Parcel
 * constructor rebuilds the thumbnail from summary instead of carrying it in the parcel.
 */
package com.obdera.oruxmaps.integracion.multitrack;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BitmapPoint;
import unnamed.TrackDatabase;
import unnamed.Waypoint;

public class SearchTracksMessageHandler {

	private static String errorKey = "error";
	private static String idKey = "id";
	private static String wpKey = "wp";
	private static String userKey = "user";
	private static String userEmailKey = "user_email";
	private static String userIdKey = "user_id";
	private static String rateKey = "rate";
	private static String rateCountKey = "rate_count";
	private static String descKey = "desc";
	private static String typeKey = "type";
	private static String difficultyKey = "difficulty";
	private static String tracksKey = "tracks";
	private static String sharedKey = "shared";
	private static String disTotalKey = "dis_total";
	private static String timeTotalKey = "time_total";
	private static String nameKey = "name";
	private static String lonKey = "lon";
	private static String latKey = "lat";
	private static String timeKey = "time";
	private static String altMinKey = "alt_min";
	private static String altMaxKey = "alt_max";
	private static String loopKey = "loop";
	private static String altGainKey = "alt_gain";
	private static String altLossKey = "alt_loss";
	private static String timeAscentKey = "time_ascent";
	private static String timeDescentKey = "time_descent";
	private static String cityKey = "city";
	private static String stateKey = "state";
	private static String countryKey = "country";
	private static String summaryKey = "summary";
	private static String createdKey = "created";
	private static String updateKey = "update";
	private static String countryCodeKey = "country_code";
	/**
	 * Filled by String.format with width and height (both %d) and the encoded path (%s). Its "|"
	 * separators are then replaced by %7C, because the formatted string is not URL-encoded
	 * otherwise.
	 */
	private static String mapUrlFormat = "http://maps.google.com/maps/api/staticmap?size=%dx%d&maptype=map&sensor=false&path=color:0xff0000ff|weight:4|%s";

	public static class TrackSearched implements Parcelable {
		public long id;
		public int wp;	
		public long userId;
		public int type;
		public int difficulty;
		public int shared;
		public int rateCount;
		public float rate;
		public String user;
		public String userEmail;		
		public String name;
		public String desc;
		public String city;
		public String state;
		public String country;
		public String countryCode;
		public String summary;
		public long time;
		public long timeTotal;
		public long timeAscent;
		public long timeDescent;
		public long created;
		public long updated;
		public double weight;
		public double disTotal;
		public double lon;
		public double lat;
		public double altMin;
		public double altMax;
		public double altGain;
		public double altLoss;
		public boolean loop;
		/**
		 * Neither selected nor weight is written to the parcel, so both return to their defaults
		 * after a round trip.
		 */
		public boolean selected;
		/**
		 * Never parcelled; rebuilt from summary in the Parcel constructor, so the thumbnail
		 * survives only if summary is non-empty.
		 */
		public BitmapPoint mapTrack;
		/**
		 * Stays -1 for a parcel or JSON entry until parseResponse overwrites it with the local
		 * database lookup.
		 */
		public long offlineId = -1;

		public TrackSearched(){
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {	
			// The write order here is the wire format. Adding or moving a field means changing the
			// Parcel constructor in exactly the same position.
			dest.writeLong(id);
			dest.writeLong(userId);
			dest.writeInt(wp);
			dest.writeInt(type);
			dest.writeInt(difficulty);
			dest.writeInt(shared);
			dest.writeInt(rateCount);
			dest.writeString(user);
			dest.writeString(userEmail);
			dest.writeString(name);
			dest.writeString(desc);
			dest.writeString(city);
			dest.writeString(state);
			dest.writeString(country);
			dest.writeString(countryCode);
			dest.writeString(summary);
			dest.writeLong(time);
			dest.writeLong(timeTotal);
			dest.writeLong(timeAscent);
			dest.writeLong(timeDescent);
			dest.writeLong(created);
			dest.writeLong(updated);
			dest.writeFloat(rate);
			dest.writeDouble(disTotal);
			dest.writeDouble(lon);
			dest.writeDouble(lat);
			dest.writeDouble(altMin);
			dest.writeDouble(altMax);
			dest.writeDouble(altGain);
			dest.writeDouble(altLoss);		
			// A boolean stored as int 1/0; the reader treats only 1 as true.
			dest.writeInt(loop ? 1 : 0);
			dest.writeLong(offlineId);
		}

		public TrackSearched(Parcel p) {
			id = p.readLong();
			userId = p.readLong();	
			wp = p.readInt();
			type = p.readInt();
			difficulty = p.readInt();
			shared = p.readInt();
			rateCount = p.readInt();
			user = p.readString();
			userEmail = p.readString();		
			name = p.readString();
			desc = p.readString();	
			city = p.readString();
			state = p.readString();
			country = p.readString();	
			countryCode = p.readString();	
			summary = p.readString();
			time = p.readLong();
			timeTotal = p.readLong();
			timeAscent = p.readLong();
			timeDescent = p.readLong();
			created = p.readLong();
			updated = p.readLong();
			rate = p.readFloat();
			disTotal = p.readDouble();
			lon = p.readDouble();
			lat = p.readDouble();
			altMin = p.readDouble();
			altMax = p.readDouble();
			altGain = p.readDouble();
			altLoss = p.readDouble();
			loop = p.readInt() == 1;
			offlineId = p.readLong();
			// Mirrors the thumbnail construction in parseResponse; both must stay in step, or
			// parcelled and freshly parsed tracks will show different images.
			if (summary != null && summary.length() > 0) {
				mapTrack = new BitmapPoint(null, 0, 0, 0.0, 0.0, 0.0F, null, 0, null,
						null);
				mapTrack.type = Waypoint.TYPES.getDefaultType();
				// Scales a 96-unit square by screen density. For example, density 2.0 gives 192,
				// producing "size=192x192".
				int size = (int) (96 * Aplicacion.instance.settings.density);
				mapTrack.url = String.format(mapUrlFormat, size, size,
						summary).replace("|", "%7C");
			}
		}

		public static final Creator<TrackSearched> CREATOR = new Parcelable.Creator<TrackSearched>() {
			@Override
			public TrackSearched createFromParcel(Parcel p) {
				return new TrackSearched(p);
			}

			@Override
			public TrackSearched[] newArray(int size) {
				return new TrackSearched[size];
			}
		};
	}

	public SearchTracksMessageHandler() {
	}

	/**
	 * Throws if the text cannot be parsed as a JSON object or lacks the error key. Otherwise it
	 * returns the error code plus every track that has a non-null id.
	 */
	public SearchResponse parseResponse(String response) throws Exception {
		SearchResponse sr = new SearchResponse();
		TrackDatabase tdb = TrackDatabase
				.getInstance(TrackDatabase.DbLocation.MISRUTAS);

		// Drops any text before the first brace. For example, "ok{...}" gives ini 2 and keeps
		// "{...}". When ini is 0 nothing changes. When there is no brace (-1), the string is left
		// as is and the JSONObject constructor throws.
		int ini = response.indexOf("{");
		if (ini > 0)
			response = response.substring(ini);

		JSONObject json = new JSONObject(response);

		// The response must carry an error code
		if (!json.has(errorKey))
			throw new Exception("Unknown error");
		// A non-numeric error value makes getInt throw, which aborts the whole parse.
		sr.errorCode = json.getInt(errorKey);

		// Without a tracks key the response still returns, with the error code and an empty list.
		if (json.has(tracksKey)) {
			JSONArray tracks = json.getJSONArray(tracksKey);
			int count = tracks.length();
			for (int i = 0; i < count; i++) {
				TrackSearched ts = new TrackSearched();
				JSONObject track = tracks.getJSONObject(i);
				// The id is required because it becomes ts.id and the key for the local database
				// lookup; entries without it are dropped silently.
				if (!track.has(idKey) || track.isNull(idKey))
					continue;
				ts.id = track.getLong(idKey);
				// Each field is guarded by has and !isNull, so a missing key or an explicit JSON
				// null leaves the default 0, false or null.
				if (track.has(wpKey) && !track.isNull(wpKey))
					ts.wp = track.getInt(wpKey);
				if (track.has(userIdKey) && !track.isNull(userIdKey))
					ts.userId = track.getLong(userIdKey);
				if (track.has(typeKey) && !track.isNull(typeKey))
					ts.type = track.getInt(typeKey);
				if (track.has(difficultyKey) && !track.isNull(difficultyKey))
					ts.difficulty = track.getInt(difficultyKey);
				if (track.has(sharedKey) && !track.isNull(sharedKey))
					ts.shared = track.getInt(sharedKey);
				if (track.has(loopKey) && !track.isNull(loopKey))
					ts.loop = track.getInt(loopKey) == 1;

				if (track.has(nameKey) && !track.isNull(nameKey))
					ts.name = track.getString(nameKey);
				if (track.has(userEmailKey))
					ts.userEmail = track.getString(userEmailKey);
				if (track.has(userKey) && !track.isNull(userKey))
					ts.user = track.getString(userKey);
				if (track.has(descKey))
					ts.desc = track.getString(descKey);
				if (track.has(cityKey) && !track.isNull(cityKey))
					ts.city = track.getString(cityKey);
				if (track.has(stateKey) && !track.isNull(stateKey))
					ts.state = track.getString(stateKey);
				if (track.has(countryKey) && !track.isNull(countryKey))
					ts.country = track.getString(countryKey);
				if (track.has(countryCodeKey))
					ts.countryCode = track.getString(countryCodeKey);
				if (track.has(summaryKey) && !track.isNull(summaryKey))
					ts.summary = track.getString(summaryKey);

				if (track.has(rateKey) && !track.isNull(rateKey))
					ts.rate = (float) track.getDouble(rateKey);
				if (track.has(rateCountKey) && !track.isNull(rateCountKey))
					ts.rateCount = track.getInt(rateCountKey);

				if (track.has(lonKey) && !track.isNull(lonKey))
					ts.lon = track.getDouble(lonKey);
				if (track.has(latKey) && !track.isNull(latKey))
					ts.lat = track.getDouble(latKey);

				if (track.has(altMinKey) && !track.isNull(altMinKey))
					ts.altMin = track.getDouble(altMinKey);
				if (track.has(altMaxKey) && !track.isNull(altMaxKey))
					ts.altMax = track.getDouble(altMaxKey);
				if (track.has(disTotalKey) && !track.isNull(disTotalKey))
					ts.disTotal = track.getDouble(disTotalKey);

				if (track.has(altGainKey) && !track.isNull(altGainKey))
					ts.altGain = track.getDouble(altGainKey);
				if (track.has(altLossKey) && !track.isNull(altLossKey))
					ts.altLoss = track.getDouble(altLossKey);

				if (track.has(timeTotalKey) && !track.isNull(timeTotalKey))
					ts.timeTotal = track.getLong(timeTotalKey);

				if (track.has(timeKey) && !track.isNull(timeKey))
					ts.time = track.getLong(timeKey);
				if (track.has(timeAscentKey) && !track.isNull(timeAscentKey))
					ts.timeAscent = track.getLong(timeAscentKey);
				if (track.has(timeDescentKey) && !track.isNull(timeDescentKey))
					ts.timeDescent = track.getLong(timeDescentKey);
				if (track.has(timeTotalKey) && !track.isNull(timeTotalKey))
					ts.timeTotal = track.getLong(timeTotalKey);
				if (track.has(createdKey) && !track.isNull(createdKey))
					ts.created = track.getLong(createdKey);
				if (track.has(updateKey) && !track.isNull(updateKey))
					ts.updated = track.getLong(updateKey);
				
				// Runs once per kept track, so a response with n tracks makes n database lookups
				// on the calling thread.
				ts.offlineId = tdb.getTrackIdByServerId(ts.id);

				if (ts.summary != null && ts.summary.length() > 0) {
					ts.mapTrack = new BitmapPoint(null, 0, 0, 0.0, 0.0, 0.0F, null,
							0, null, null);
					ts.mapTrack.type = Waypoint.TYPES.getDefaultType();
					int size = (int) (96 * Aplicacion.instance.settings.density);
					// Example: with density 1.5, size is 144. The url's size parameter becomes
					// 144x144, then every "|" in both the fixed style part and the summary becomes
					// %7C.
					ts.mapTrack.url = String.format(mapUrlFormat, size,
							size, ts.summary).replace("|", "%7C");
				}

				// Tracks keep the order of the JSON array; only entries skipped for a missing id
				// are left out.
				sr.tracks.add(ts);
			}
		}
		return sr;
	}

	/**
	 * A non-static inner class, so each instance is tied to a SearchTracksMessageHandler;
	 * parseResponse creates it on that handler.
	 */
	public class SearchResponse {
		public int errorCode;
		public List<TrackSearched> tracks;

		public SearchResponse() {
			// The list is created here, so callers always get a non-null list, empty when nothing
			// matched.
			tracks = new ArrayList<>();
		}
	}
}
