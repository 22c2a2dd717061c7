/*
 * Holds one friend's profile and status in final fields, passes it between Android components as a
 * Parcelable, and decodes the stored photo string into a Bitmap on demand. The Parcel constructor
 * reads the fields in the same order that writeToParcel writes them, so the two must change
 * together. Sorting through compareTo puts online friends before offline ones.
 */
package com.obdera.oruxmaps.modelo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

import unnamed.ByteCodec;

public class Friend implements Parcelable, Comparable{
    final public String name;
    final public int level;
    final public int score;
    final public int rank;
    final public String email;
    final public double distance;
    final public long lastSeen;
    final private String photoData;
    /**
     * Weak, so the decoded bitmap can be reclaimed. getPhoto decodes it again once the reference
     * has been cleared.
     */
    private WeakReference<Bitmap> photoCache = new WeakReference<>(null);
    public final boolean online;
    public static final Parcelable.Creator<Friend> CREATOR	= new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    public int compareTo(Object friend) {
        return this.compareStatus((Friend)friend);
    }

    /**
     * Reads in exactly the writeToParcel order. A name or photo that was null when written comes
     * back as an empty string.
     */
    public Friend(Parcel in) {
        name = in.readString();
        level = in.readInt();
        score = in.readInt();
        rank = in.readInt();
        email = in.readString();
        distance = in.readDouble();
        lastSeen = in.readLong();
        photoData = in.readString();
        // The online flag travels as an int, with 1 meaning true.
        online = in.readInt()==1;
    }

    public Friend(String name, int level, int score, int rank, String email, double distance, long lastseen, String photo, boolean online) {
        this.name = name;
        this.level = level;
        this.score = score;
        this.rank = rank;
        this.email = email;
        this.distance = distance;
        this.lastSeen = lastseen;
        this.photoData =photo;
        this.online=online;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name!=null?name:"");
        dest.writeInt(level);
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeString(email);
        dest.writeDouble(distance);
        dest.writeLong(lastSeen);
        dest.writeString(photoData!=null?photoData:"");
        dest.writeInt(online?1:0);
    }

    /**
     * Returns the cached bitmap while it is still reachable, and otherwise decodes photoData and
     * caches the result. Any decoding exception is swallowed, leaving null as the result.
     */
    public Bitmap getPhoto() {
        Bitmap cached = photoCache.get();
        if (cached == null) {
            if (photoData!=null) {
                try {
                    byte[] photoRaw = ByteCodec.decode(photoData);
                    cached = BitmapFactory.decodeByteArray(photoRaw, 0, photoRaw.length);
                    photoCache = new WeakReference<>(cached);
                }catch (Exception e){
                }
            }
        }
        return cached;
    }

    // online friends first, then by name
    public int compareStatus(Friend friend) {
        // Equal online flags fall back to comparing names. Otherwise the online friend sorts
        // first, so online against offline gives -1.
        return this.online==friend.online?this.name.compareTo(friend.name):this.online?-1:1;
    }
}
