// Part of the local stand-in server (see StubServer): everything the server was sent and keeps, so that
// what one call stores the next one returns. Saved to the data folder (when one is given) after each change.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class Share implements Serializable {
        private static final long serialVersionUID = 1L;
        String email, nick;
        boolean visible;
    }

    static final class User implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, registration;
        String email, password, name = "", birthday, club, avatar, confirmToken;
        int sex, activity;
        Double weight, height;
        boolean confirmed, isPublic;
        double lat, lon, alt;
        long recorded = -1;
        final Map<String, Share> allow = new LinkedHashMap<String, Share>();
        final Map<String, Share> request = new LinkedHashMap<String, Share>();
        final Set<String> friends = new HashSet<String>();
        final Set<String> friendRequests = new HashSet<String>();
    }

    static final class Comment implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, created;
        String email, name, comment;
        Float rate;
    }

    static final class Track implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, userId, created, updated, time, timeTotal, timeAscent, timeDescent;
        String userEmail, userName, name, desc, lang, summary, city = "", state = "", country = "", countryCode = "";
        int type, difficulty, shared, wp;
        boolean loop;
        double lat, lon, altMin, altMax, distance, altGain, altLoss;
        byte[] kmz;
        final Map<String, Float> ratings = new LinkedHashMap<String, Float>();
        final List<Comment> comments = new ArrayList<Comment>();

        double rate() {
            double sum = 0;
            for (Float r : ratings.values()) sum += r;
            return ratings.isEmpty() ? 0 : sum / ratings.size();
        }
    }

    static final class StravaUpload implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        String token;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String fileName;
        byte[] file;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<Long, Track> tracks = new LinkedHashMap<Long, Track>();
    final List<StubServer.News> news = new ArrayList<StubServer.News>();
    final List<StubServer.City> cities = new ArrayList<StubServer.City>();
    final Map<String, Map<String, byte[]>> packs = new LinkedHashMap<String, Map<String, byte[]>>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
    final Map<String, String> stravaCodes = new LinkedHashMap<String, String>();
    final Set<String> stravaTokens = new HashSet<String>();
    final List<StravaUpload> stravaUploads = new ArrayList<StravaUpload>();
    long nextUserId = 1, nextTrackId = 1, nextCommentId = 1, nextNewsId = 1, nextStravaId = 1;

    static State load(File dir) {
        File f = dir == null ? null : new File(dir, "stubserver.state");
        if (f != null && f.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                return (State) in.readObject();
            } catch (Exception e) {
                System.err.println("stubserver: cannot read " + f + ": " + e + "; starting empty");
            }
        }
        return new State();
    }

    void save(File dir) {
        if (dir == null) return;
        dir.mkdirs();
        File tmp = new File(dir, "stubserver.state.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        } catch (Exception e) {
            System.err.println("stubserver: cannot save state: " + e);
            return;
        }
        File f = new File(dir, "stubserver.state");
        f.delete();
        tmp.renameTo(f);
    }
}
