// Part of the local stand-in server (see StubServer): the app's service API, form POSTs with email, password,
// key, do and lang answered in JSON with "error" (an index into the app's mt_errors): accounts, clubs, group
// tracking, friends, tracks and news, all worked out from what the server was sent before.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ServiceApi {
    // Indexes of the app's mt_errors array.
    static final int OK = 0, WRONG_LOGIN = 1, EMAIL_TAKEN = 2, WRONG_EMAIL = 3, WRONG_PASSWORD = 4, USER_NOT_FOUND = 6,
            NICK_TAKEN = 7, MISSING_DATA = 8, WRONG_DATE = 9, INVALID_REQUEST = 11, NOT_ALLOWED = 12, CLUB_NOT_FOUND = 15,
            ALREADY_IN_CLUB = 16, NOT_IN_CLUB = 17, TRACK_NOT_FOUND = 18, WRONG_FILE = 21, ALREADY_DELETED = 22,
            COMMENT_NOT_SAVED = 24, FRIEND_NOT_FOUND = 25, REQUEST_ALREADY_SENT = 26, REQUEST_NOT_FOUND = 27, LEFT_CLUB = 28;

    /** A reply: JSON text, or file bytes (download_track). */
    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final State st;
    private final String baseUrl;

    ServiceApi(State state, String baseUrl) {
        this.st = state;
        this.baseUrl = baseUrl;
    }

    Reply handle(String host, Map<String, String> f, Map<String, byte[]> files, Map<String, String> fileNames) throws Exception {
        String action = f.get("do");
        Map<String, Object> r;
        switch (action) {
            case "new2": r = register(host, f); break;
            case "login": r = login(f); break;
            case "forgotten": r = forgotten(f); break;
            case "resend": r = resend(host, f); break;
            case "change_password": r = changePassword(f); break;
            case "change_profile": r = changeProfile(f); break;
            case "delete": r = deleteAccount(f); break;
            case "my_club": r = myClub(f); break;
            case "subscribe_club": r = subscribeClub(f); break;
            case "unsubscribe_club": r = unsubscribeClub(f); break;
            case "share": r = share(f); break;
            case "request": r = request(f); break;
            case "add_friend": case "allow_friend": case "delete_friend": r = friendAction(action, f); break;
            case "friends": r = friends(f); break;
            case "friend_requests": r = friendRequests(f); break;
            case "my_stats": r = myStats(f); break;
            case "upload_kmz": r = upload(f, files, fileNames); break;
            case "search_track": r = search(f); break;
            case "delete_track": r = deleteTrack(f); break;
            case "feedback_track": r = feedback(f); break;
            case "rate_track": r = rate(f); break;
            case "comment_track": r = comment(f); break;
            case "delete_comment_track": r = deleteComment(f); break;
            case "search_noticias_lang": r = news(f); break;
            case "download_track": return download(f);
            default: r = error(INVALID_REQUEST);
        }
        Reply reply = new Reply();
        reply.body = Json.write(r).getBytes("UTF-8");
        return reply;
    }

    private static Map<String, Object> error(int code) {
        return Json.obj("error", code);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private State.User auth(Map<String, String> f) {
        State.User u = st.users.get(key(f.get("email")));
        return (u != null && u.password.equals(f.get("password"))) ? u : null;
    }

    private static String empty(String s) {
        return s == null ? "" : s.trim();
    }

    private static String token() {
        return Long.toString(Math.abs(RANDOM.nextLong()), 36);
    }

    private void mail(String to, String subject, String body) {
        Map<String, String> m = new java.util.LinkedHashMap<String, String>();
        m.put("to", to);
        m.put("subject", subject);
        m.put("body", body);
        st.mails.add(m);
    }

    private static Double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int integer(String s, int otherwise) {
        Double d = number(s);
        return d == null ? otherwise : d.intValue();
    }

    // ---- accounts ----

    private Map<String, Object> register(String host, Map<String, String> f) {
        String email = empty(f.get("email")), password = f.get("password");
        if (email.isEmpty() || password == null || password.isEmpty() || empty(f.get("name")).isEmpty()) return error(MISSING_DATA);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(WRONG_EMAIL);
        if (st.users.containsKey(key(email))) return error(EMAIL_TAKEN);
        for (State.User o : st.users.values()) if (o.name.equalsIgnoreCase(f.get("name").trim())) return error(NICK_TAKEN);
        String birthday = empty(f.get("birthday"));
        if (!birthday.isEmpty() && !validDate(birthday)) return error(WRONG_DATE);
        State.User u = new State.User();
        u.id = st.nextUserId++;
        u.email = email;
        u.password = password;
        u.registration = System.currentTimeMillis() / 1000;
        profile(u, f);
        String club = empty(f.get("club"));
        u.club = club.isEmpty() || club.equals("null") ? null : club;
        u.confirmToken = token();
        st.users.put(key(email), u);
        mail(email, "Confirm your account", confirmLink(host, u));
        return error(OK);
    }

    private String confirmLink(String host, State.User u) {
        return baseUrl + "/" + host + "/multitracking4/confirm?email=" + java.net.URLEncoder.encode(u.email, java.nio.charset.StandardCharsets.UTF_8)
                + "&token=" + u.confirmToken;
    }

    /** The confirmation link of the mails: true when it matched an account, which is then confirmed. */
    boolean confirm(String email, String token) {
        State.User u = st.users.get(key(email));
        if (u == null || token == null || !token.equals(u.confirmToken)) return false;
        u.confirmed = true;
        return true;
    }

    private static boolean validDate(String s) {
        try {
            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            d.setLenient(false);
            d.parse(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void profile(State.User u, Map<String, String> f) {
        if (!empty(f.get("name")).isEmpty()) u.name = f.get("name").trim();
        if (validDate(empty(f.get("birthday")))) u.birthday = f.get("birthday").trim();
        u.sex = integer(f.get("sex"), u.sex);
        u.activity = integer(f.get("activity"), u.activity);
        if (number(f.get("weight")) != null) u.weight = number(f.get("weight"));
        if (number(f.get("height")) != null) u.height = number(f.get("height"));
        if (f.get("avatar") != null && !f.get("avatar").isEmpty()) u.avatar = f.get("avatar").replaceAll("\\s", "");
    }

    private Map<String, Object> login(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        Map<String, Object> profile = Json.obj("email", u.email, "name", u.name, "sex", u.sex, "birthday", u.birthday,
                "height", u.height, "weight", u.weight, "activity", u.activity, "name_club", u.club,
                "registration", u.registration, "avatar", u.avatar);
        List<Object> allow = new ArrayList<Object>(), request = new ArrayList<Object>();
        for (State.Share s : u.allow.values()) allow.add(shareEntry(s, u, false));
        for (State.Share s : u.request.values()) request.add(shareEntry(s, u, true));
        return Json.obj("error", OK, "email", u.confirmed, "club", u.club != null ? 1 : 0, "type", "user", "name", u.name,
                "status", u.club != null ? 1 : 2, "unsubscribe", false, "profile", profile,
                "mt", Json.obj("allow", allow, "request", request));
    }

    /** A shared or wanted friend; the position comes along when that friend lets this user see it. */
    private Map<String, Object> shareEntry(State.Share s, State.User me, boolean wanted) {
        Map<String, Object> m = Json.obj("email", s.email, "name", s.nick, "active", s.visible ? "1" : "0");
        State.User other = st.users.get(key(s.email));
        if (wanted && other != null && allows(other, me)) position(m, other);
        return m;
    }

    private static boolean allows(State.User other, State.User me) {
        State.Share s = other.allow.get(key(me.email));
        return s != null && s.visible && other.recorded >= 0;
    }

    private static void position(Map<String, Object> m, State.User u) {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.put("lat", u.lat);
        m.put("lon", u.lon);
        m.put("alt", u.alt);
        m.put("recorded", d.format(new Date(u.recorded)));
    }

    private Map<String, Object> forgotten(Map<String, String> f) {
        State.User u = st.users.get(key(f.get("email")));
        if (u == null) return error(USER_NOT_FOUND);
        u.password = token().substring(0, 8);
        mail(u.email, "Your new password", u.password);
        return error(OK);
    }

    private Map<String, Object> resend(String host, Map<String, String> f) {
        State.User u = st.users.get(key(f.get("email")));
        if (u == null) return error(USER_NOT_FOUND);
        if (u.confirmToken == null) u.confirmToken = token();
        mail(u.email, "Confirm your account", confirmLink(host, u));
        return error(OK);
    }

    private Map<String, Object> changePassword(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        if (empty(f.get("new_password")).isEmpty()) return error(WRONG_PASSWORD);
        u.password = f.get("new_password");
        return error(OK);
    }

    private Map<String, Object> changeProfile(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        String name = empty(f.get("name"));
        for (State.User o : st.users.values()) if (o != u && o.name.equalsIgnoreCase(name)) return error(NICK_TAKEN);
        if (!empty(f.get("birthday")).isEmpty() && !validDate(f.get("birthday").trim())) return error(WRONG_DATE);
        profile(u, f);
        return error(OK);
    }

    private Map<String, Object> deleteAccount(Map<String, String> f) {
        State.User u = st.users.get(key(f.get("email")));
        if (u == null) return error(ALREADY_DELETED);
        if (!u.password.equals(f.get("password"))) return error(WRONG_LOGIN);
        st.users.remove(key(u.email));
        st.tracks.values().removeIf(t -> t.userId == u.id);
        for (State.User o : st.users.values()) {
            o.friends.remove(key(u.email));
            o.friendRequests.remove(key(u.email));
        }
        return error(OK);
    }

    // ---- clubs ----

    private Map<String, Object> myClub(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        return u.club != null ? Json.obj("error", OK, "status", 1, "name", u.club) : Json.obj("error", OK, "status", 2);
    }

    private Map<String, Object> subscribeClub(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        String club = empty(f.get("club"));
        if (club.isEmpty()) return error(CLUB_NOT_FOUND);
        if (club.equals(u.club)) return error(ALREADY_IN_CLUB);
        u.club = club;
        return Json.obj("error", OK, "club", 1);
    }

    private Map<String, Object> unsubscribeClub(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        if (u.club == null) return error(NOT_IN_CLUB);
        u.club = null;
        return error(LEFT_CLUB);
    }

    // ---- group tracking ----

    /** "email|nick|1|email|nick|0..." into shares; a nick may be empty. */
    private static void readShares(String text, Map<String, State.Share> into) {
        into.clear();
        if (text == null || text.isEmpty()) return;
        String[] p = text.split("\\|", -1);
        for (int i = 0; i + 2 < p.length; i += 3) {
            State.Share s = new State.Share();
            s.email = p[i].trim();
            s.nick = p[i + 1];
            s.visible = "1".equals(p[i + 2].trim());
            if (!s.email.isEmpty()) into.put(key(s.email), s);
        }
    }

    private Map<String, Object> share(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        readShares(f.get("allow"), u.allow);
        readShares(f.get("request"), u.request);
        return error(OK);
    }

    private Map<String, Object> request(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        u.isPublic = "1".equals(f.get("public"));
        Double lat = number(f.get("lat")), lon = number(f.get("lon"));
        if (lat != null && lon != null) {
            u.lat = lat;
            u.lon = lon;
            Double alt = number(f.get("alt"));
            u.alt = alt == null ? 0 : alt;
            long when = f.get("recorded") == null ? -1 : Geo.parseTime(f.get("recorded"));
            u.recorded = when < 0 ? System.currentTimeMillis() : when;
        }
        List<Object> mt = new ArrayList<Object>(), publics = new ArrayList<Object>();
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (State.Share s : u.request.values()) {
            State.User other = st.users.get(key(s.email));
            if (other == null || !allows(other, u)) continue;
            Map<String, Object> m = Json.obj("email", other.email, "name", s.nick == null || s.nick.isEmpty() ? other.name : s.nick,
                    "active", s.visible ? "1" : "0");
            position(m, other);
            mt.add(m);
            seen.add(key(other.email));
        }
        Double dist = number(f.get("dist"));
        long hourAgo = System.currentTimeMillis() - 3600000L;
        if (dist != null && dist > 0 && u.recorded >= 0) {
            for (State.User other : st.users.values()) {
                if (other == u || !other.isPublic || other.recorded < hourAgo || seen.contains(key(other.email))) continue;
                if (Geo.distance(u.lat, u.lon, other.lat, other.lon) > dist) continue;
                Map<String, Object> m = Json.obj("email", other.email, "name", other.name, "active", "1");
                position(m, other);
                publics.add(m);
            }
        }
        return Json.obj("error", OK, "mt", mt, "publics", publics);
    }

    // ---- friends ----

    private Map<String, Object> friendAction(String action, Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        State.User other = st.users.get(key(f.get("email_friend")));
        if (other == null || other == u) return error(FRIEND_NOT_FOUND);
        String me = key(u.email), them = key(other.email);
        if (action.equals("add_friend")) {
            if (u.friends.contains(them) || other.friendRequests.contains(me)) return error(REQUEST_ALREADY_SENT);
            if (u.friendRequests.remove(them)) { // they asked first: both are friends now
                u.friends.add(them);
                other.friends.add(me);
            } else {
                other.friendRequests.add(me);
            }
        } else if (action.equals("allow_friend")) {
            if (!u.friendRequests.remove(them)) return error(REQUEST_NOT_FOUND);
            u.friends.add(them);
            other.friends.add(me);
        } else {
            boolean had = u.friends.remove(them) | other.friends.remove(me) | u.friendRequests.remove(them)
                    | other.friendRequests.remove(me);
            if (!had) return error(FRIEND_NOT_FOUND);
        }
        return error(OK);
    }

    private Map<String, Object> stats(State.User u) {
        int count = 0, wp = 0;
        double dis = 0;
        long time = 0;
        for (State.Track t : st.tracks.values()) {
            if (t.userId != u.id) continue;
            count++;
            wp += t.wp;
            dis += t.distance;
            time += t.timeTotal;
        }
        return Json.obj("id", u.id, "tracks", count, "wp", wp, "dis_total", dis, "time_total", time);
    }

    private Map<String, Object> friends(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        List<Object> list = new ArrayList<Object>();
        for (String e : u.friends) {
            State.User o = st.users.get(e);
            if (o == null) continue;
            Map<String, Object> m = Json.obj("email", o.email, "name", o.name, "avatar", o.avatar);
            m.putAll(stats(o));
            list.add(m);
        }
        return Json.obj("error", OK, "friends", list);
    }

    private Map<String, Object> friendRequests(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        List<Object> list = new ArrayList<Object>();
        for (String e : u.friendRequests) {
            State.User o = st.users.get(e);
            if (o != null) list.add(Json.obj("email", o.email, "id", o.id, "name", o.name, "avatar", o.avatar));
        }
        return Json.obj("error", OK, "other", list);
    }

    private Map<String, Object> myStats(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        List<Object> list = new ArrayList<Object>();
        list.add(stats(u));
        return Json.obj("error", OK, "stats", list);
    }

    // ---- tracks ----

    private Map<String, Object> upload(Map<String, String> f, Map<String, byte[]> files, Map<String, String> names) throws Exception {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        byte[] kmz = files.get("kmz");
        if (kmz == null || kmz.length == 0) return error(MISSING_DATA);
        Geo.TrackFigures fig;
        try {
            fig = Geo.readKmz(kmz);
        } catch (Exception e) {
            fig = null;
        }
        if (fig == null) return error(WRONG_FILE);
        State.Track t = new State.Track();
        t.id = st.nextTrackId++;
        t.userId = u.id;
        t.userEmail = u.email;
        t.userName = u.name;
        t.kmz = kmz;
        t.type = integer(f.get("type"), 0);
        t.difficulty = integer(f.get("difficulty"), 0);
        t.shared = integer(f.get("shared"), 0);
        t.lang = f.get("lang");
        t.name = fig.name.isEmpty() ? String.valueOf(names.get("kmz")).replaceAll("\\.km[lz]$", "") : fig.name;
        t.desc = fig.description;
        t.wp = fig.waypoints;
        double[] start = fig.points.get(0);
        t.lat = start[0];
        t.lon = start[1];
        t.altMin = fig.altMin;
        t.altMax = fig.altMax;
        t.distance = fig.distance;
        t.altGain = fig.altGain;
        t.altLoss = fig.altLoss;
        t.time = fig.startTime;
        t.timeTotal = fig.timeTotal;
        t.timeAscent = fig.timeAscent;
        t.timeDescent = fig.timeDescent;
        t.loop = fig.loop;
        t.summary = fig.summary;
        t.created = t.updated = System.currentTimeMillis() / 1000;
        StubServer.City near = null;
        double best = 50000;
        for (StubServer.City c : st.cities) {
            double d = Geo.distance(t.lat, t.lon, c.lat, c.lon);
            if (d < best) {
                best = d;
                near = c;
            }
        }
        if (near != null) {
            t.city = near.name;
            t.state = near.region;
            t.country = near.country;
            t.countryCode = near.countryCode;
        }
        st.tracks.put(t.id, t);
        return Json.obj("error", OK, "id", t.id);
    }

    private static double[] range(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String[] p = s.split(",");
        try {
            return new double[] { Double.parseDouble(p[0].trim()), p.length > 1 ? Double.parseDouble(p[1].trim()) : Double.MAX_VALUE };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean in(double[] r, double v) {
        return r == null || (v >= r[0] && v <= r[1]);
    }

    private static List<String> list(String s) {
        List<String> l = new ArrayList<String>();
        if (s != null) for (String p : s.split("[,;\\s]+")) if (!p.isEmpty()) l.add(p.trim().toLowerCase(Locale.ROOT));
        return l;
    }

    private Map<String, Object> search(Map<String, String> f) {
        State.User u = auth(f);
        List<String> ids = list(f.get("ids")), users = list(f.get("users")), emails = list(f.get("emails"));
        String text = empty(f.get("text")).toLowerCase(Locale.ROOT), city = empty(f.get("city")).toLowerCase(Locale.ROOT);
        double[] created = range(f.get("created")), rate = range(f.get("rate")), distance = range(f.get("distance")),
                difficulty = range(f.get("difficulty")), time = range(f.get("time"));
        double[] position = null;
        if (f.get("position") != null && f.get("position").split(",").length >= 3) {
            String[] p = f.get("position").split(",");
            position = new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]) };
        }
        int limit = integer(f.get("limit"), 100);
        List<State.Track> found = new ArrayList<State.Track>();
        for (State.Track t : st.tracks.values()) {
            if (!visible(t, u)) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(t.id))) continue;
            if (!users.isEmpty() && !users.contains(String.valueOf(t.userId))) continue;
            if (!emails.isEmpty() && !emails.contains(t.userEmail.toLowerCase(Locale.ROOT))
                    && !emails.contains(t.userName.toLowerCase(Locale.ROOT))) continue;
            if (!text.isEmpty() && !(t.name + " " + t.desc + " " + t.city).toLowerCase(Locale.ROOT).contains(text)) continue;
            if (!city.isEmpty() && !(t.city + " " + t.state + " " + t.country).toLowerCase(Locale.ROOT).contains(city)) continue;
            if (!in(created, t.created) || !in(rate, t.rate()) || !in(distance, t.distance) || !in(difficulty, t.difficulty)
                    || !in(time, t.timeTotal)) continue;
            if (position != null && Geo.distance(position[0], position[1], t.lat, t.lon) > position[2]) continue;
            found.add(t);
        }
        // newest first; of two made in the same second, the later one
        found.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(b.id, a.id));
        List<Object> out = new ArrayList<Object>();
        for (State.Track t : found) {
            if (out.size() >= limit) break;
            out.add(Json.obj("id", t.id, "wp", t.wp, "user_id", t.userId, "type", t.type, "difficulty", t.difficulty,
                    "shared", t.shared, "loop", t.loop ? 1 : 0, "name", t.name, "user_email", t.userEmail, "user", t.userName,
                    "desc", t.desc, "city", t.city, "state", t.state, "country", t.country, "country_code", t.countryCode,
                    "summary", t.summary, "rate", t.rate(), "rate_count", t.ratings.size(), "lon", t.lon, "lat", t.lat,
                    "alt_min", t.altMin, "alt_max", t.altMax, "dis_total", t.distance, "alt_gain", t.altGain,
                    "alt_loss", t.altLoss, "time_total", t.timeTotal, "time", t.time, "time_ascent", t.timeAscent,
                    "time_descent", t.timeDescent, "created", t.created, "update", t.updated));
        }
        return Json.obj("error", OK, "tracks", out);
    }

    /** The app's privacy list: 0 Public to all, 1 Friends only to the uploader and friends, 2 Private to the uploader. */
    private boolean visible(State.Track t, State.User u) {
        if (t.shared == 0 || (u != null && u.id == t.userId)) return true;
        State.User owner = st.users.get(key(t.userEmail));
        return t.shared == 1 && u != null && owner != null && owner.friends.contains(key(u.email));
    }

    private State.Track track(Map<String, String> f) {
        Double id = number(f.get("id"));
        return id == null ? null : st.tracks.get(id.longValue());
    }

    private Reply download(Map<String, String> f) throws Exception {
        Reply reply = new Reply();
        State.Track t = track(f);
        State.User u = auth(f);
        if (t == null || !visible(t, u)) {
            reply.status = 404;
            reply.body = Json.write(error(TRACK_NOT_FOUND)).getBytes("UTF-8");
            return reply;
        }
        reply.contentType = "application/vnd.google-earth.kmz";
        reply.body = "1".equals(f.get("photo")) ? t.kmz : withoutFiles(t.kmz);
        return reply;
    }

    /** The KMZ with only its KML: photos (the files/ entries) left out. */
    private static byte[] withoutFiles(byte[] kmz) throws Exception {
        if (kmz.length < 2 || kmz[0] != 'P' || kmz[1] != 'K') return kmz;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(kmz)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (!e.getName().toLowerCase(Locale.US).endsWith(".kml")) continue;
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(Geo.readAll(in));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Map<String, Object> deleteTrack(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        State.Track t = track(f);
        if (t == null) return error(TRACK_NOT_FOUND);
        if (t.userId != u.id) return error(NOT_ALLOWED);
        st.tracks.remove(t.id);
        return Json.obj("error", OK, "id", t.id);
    }

    private Map<String, Object> feedback(Map<String, String> f) {
        State.Track t = track(f);
        if (t == null) return error(TRACK_NOT_FOUND);
        List<Object> list = new ArrayList<Object>();
        for (State.Comment c : t.comments) {
            list.add(Json.obj("name", c.name, "email", c.email, "comment", c.comment,
                    "rate", t.ratings.get(key(c.email)), "created", c.created, "id", c.id));
        }
        return Json.obj("error", OK, "rate", Json.obj("rate", t.rate(), "rate_count", t.ratings.size()), "feedback", list);
    }

    private Map<String, Object> rate(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        State.Track t = track(f);
        if (t == null) return error(TRACK_NOT_FOUND);
        Double r = number(f.get("rate"));
        if (r == null || r < 0 || r > 5) return error(MISSING_DATA);
        t.ratings.put(key(u.email), r.floatValue());
        return feedback(f);
    }

    private Map<String, Object> comment(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        State.Track t = track(f);
        if (t == null) return error(TRACK_NOT_FOUND);
        if (empty(f.get("comment")).isEmpty()) return error(COMMENT_NOT_SAVED);
        State.Comment c = new State.Comment();
        c.id = st.nextCommentId++;
        c.email = u.email;
        c.name = u.name;
        c.comment = f.get("comment").trim();
        c.created = System.currentTimeMillis() / 1000;
        t.comments.add(c);
        return feedback(f);
    }

    private Map<String, Object> deleteComment(Map<String, String> f) {
        State.User u = auth(f);
        if (u == null) return error(WRONG_LOGIN);
        Double id = number(f.get("id"));
        for (State.Track t : st.tracks.values()) {
            for (Iterator<State.Comment> it = t.comments.iterator(); it.hasNext();) {
                State.Comment c = it.next();
                if (id == null || c.id != id.longValue()) continue;
                if (!key(c.email).equals(key(u.email)) && t.userId != u.id) return error(NOT_ALLOWED);
                it.remove();
                return error(OK);
            }
        }
        return error(ALREADY_DELETED);
    }

    // ---- news ----

    private Map<String, Object> news(Map<String, String> f) {
        String lang = empty(f.get("lang")).toLowerCase(Locale.ROOT);
        String club = empty(f.get("club"));
        boolean test = "1".equals(f.get("test"));
        long now = System.currentTimeMillis() / 1000;
        List<Object> list = new ArrayList<Object>();
        for (StubServer.News n : st.news) {
            if (n.lang != null && !n.lang.isEmpty() && !lang.startsWith(n.lang.toLowerCase(Locale.ROOT))) continue;
            if (n.scope == 1 && (club.isEmpty() || !club.equals(n.clubName))) continue;
            if (n.test && !test) continue;
            if (n.dateEnd > 0 && n.dateEnd < now) continue;
            list.add(Json.obj("id", n.id, "scope", n.scope, "mode", n.mode, "type", n.type, "club", n.club,
                    "club_logo", n.clubLogo, "club_name", n.clubName, "desc", n.desc, "title", n.title,
                    "created", n.created, "date_start", n.dateStart, "date_end", n.dateEnd,
                    "location_lat", n.lat, "location_lon", n.lon));
        }
        return Json.obj("error", OK, "noticias", list);
    }
}
