// Local stand-in for every server the app calls, which cannot be reached here: the app's service API
// (rollerline.example/multitracking4/service, tracking.example/multitracking4/api, multitrack.example/multitracking4/app:
// accounts, clubs, group tracking, friends, tracks, news), the city lists and route packs (downloads.example,
// maps.example, www.downloads.example), club logos, site-type icons and pictures in descriptions, map tiles and
// WMS services (any host of the map catalogue), static-map thumbnails (maps.google.com), route calculation
// (graphhopper.com), Strava sign-in and upload (www.strava.example), the crash-report POST
// (www.maps-server.example) and Google's ID-token certificates (www.googleapis.com). It listens on loopback
// only; the app reaches it through unnamed.ServerAddress, which with -Daswings.server=http://127.0.0.1:<port>
// turns scheme://host/path into <server>/host/path, so the first path segment names the host asked for. Every
// answer is worked out from the request and from what the server was sent before (kept in memory, and in
// <dataDir>/stubserver.state when a data folder is given). News and cities may also be given in
// <dataDir>/content.txt, read at the start (see loadContent).
// Start: java -cp <classes> stubserver.StubServer <port, 0 = any free one> [data folder]
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A news item, as a test adds it; served by do=search_noticias_lang. */
    public static final class News implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        /** Language the item is written in ("es", "en"); null or "" = every language. */
        public String lang;
        /** 0 public, 1 only for the members of clubName. */
        public int scope;
        /** 0 list, 1 map, 2 both. */
        public int mode;
        public int type;
        public int club;
        public String clubName, clubLogo, title = "", desc = "";
        /** Epoch seconds; created 0 = when added. An item past its dateEnd (when set) is no longer served. */
        public long created, dateStart, dateEnd;
        public double lat, lon;
        /** Served only to requests with test=1. */
        public boolean test;
    }

    /** A city of the city lists; also names the city of uploaded tracks that start within 50 km of it. */
    public static final class City implements Serializable {
        private static final long serialVersionUID = 1L;
        public int id, rankOne, rankTwo;
        public String name = "", region = "", sortKey = "", country = "", countryCode = "";
        /** Names in other languages, by language code ("es"), for ciudades_<lang>.data. */
        public HashMap<String, String> names = new HashMap<String, String>();
        public double lat, lon;
    }

    // The mask of the route-pack format (the first bytes of each zip are XOR-ed with it; FileHelper.xorFile undoes it).
    private static final byte[] PACK_MASK = "OZI TEAM MULTIMAP MULTIFILE & COMPANY LIKE COMPEGPS".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern TILE = Pattern.compile("(.*?)/(\\d{1,2})/(\\d+)/(\\d+)(\\.(png|jpg|jpeg|gif))?");
    private static final Pattern IMAGE = Pattern.compile(".*\\.(png|jpg|jpeg|gif)", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final State state;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.state = State.load(dataDir);
        if (dataDir != null) loadContent(new File(dataDir, "content.txt"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port (0 = a free one); dataDir may be null (memory only). */
    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the system property aswings.server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : null;
        StubServer s = start(port, dir);
        System.out.println("stubserver listening on " + s.getBaseUrl() + " (start the app with -Daswings.server=" + s.getBaseUrl() + ")");
    }

    // ---- what a test hands the server ----

    public long addNews(News n) {
        synchronized (state) {
            n.id = state.nextNewsId++;
            if (n.created == 0) n.created = System.currentTimeMillis() / 1000;
            state.news.add(n);
            state.save(dataDir);
            return n.id;
        }
    }

    public void addCity(City c) {
        synchronized (state) {
            state.cities.add(c);
            state.save(dataDir);
        }
    }

    /**
     * Reads news and cities from a text file: blocks that begin with a line "[news]" or "[city]", then
     * "field=value" lines naming the public fields of News or City ("names.es=..." for a city's name in
     * another language). An item whose title (news) or name and country code (city) is already held is skipped.
     */
    private void loadContent(File file) throws IOException {
        if (!file.isFile()) return;
        Object item = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.equals("[news]") || line.equals("[city]")) {
                addLoaded(item);
                item = line.equals("[news]") ? new News() : new City();
            } else if (item != null && !line.startsWith("#") && line.indexOf('=') > 0) {
                String key = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (item instanceof City && key.startsWith("names.")) ((City) item).names.put(key.substring(6), value);
                else setField(item, key, value);
            }
        }
        addLoaded(item);
    }

    private static void setField(Object item, String key, String value) throws IOException {
        try {
            java.lang.reflect.Field f = item.getClass().getField(key);
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(item, Integer.parseInt(value));
            else if (t == long.class) f.setLong(item, Long.parseLong(value));
            else if (t == double.class) f.setDouble(item, Double.parseDouble(value));
            else if (t == boolean.class) f.setBoolean(item, Boolean.parseBoolean(value));
            else f.set(item, value);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IOException("content.txt: cannot set " + key + "=" + value, e);
        }
    }

    private void addLoaded(Object item) {
        if (item instanceof News) {
            for (News n : state.news) if (n.title.equals(((News) item).title)) return;
            addNews((News) item);
        } else if (item instanceof City) {
            City c = (City) item;
            for (City o : state.cities) if (o.name.equals(c.name) && o.countryCode.equals(c.countryCode)) return;
            addCity(c);
        }
    }

    /** Puts a file into a route pack (named as the last part of its URL, e.g. "dumpAWH_grupos.dump_Club"). */
    public void putPackFile(String pack, String entryName, byte[] data) {
        synchronized (state) {
            state.packs.computeIfAbsent(pack, k -> new LinkedHashMap<String, byte[]>()).put(entryName, data);
            state.save(dataDir);
        }
    }

    /** Serves the bytes at http(s)://host/path (a club logo, a picture of a description, a route file...). */
    public void putFile(String host, String path, byte[] data) {
        synchronized (state) {
            state.files.put(host + (path.startsWith("/") ? path : "/" + path), data);
            state.save(dataDir);
        }
    }

    public List<Map<String, String>> crashReports() {
        synchronized (state) {
            return new ArrayList<Map<String, String>>(state.crashReports);
        }
    }

    /** The mails the server would have sent (to, subject, body): confirmation links and new passwords. */
    public List<Map<String, String>> mails() {
        synchronized (state) {
            return new ArrayList<Map<String, String>>(state.mails);
        }
    }

    /** The activities uploaded to the Strava stand-in: their form fields plus file_name and file_size. */
    public List<Map<String, String>> stravaUploads() {
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            for (State.StravaUpload u : state.stravaUploads) {
                Map<String, String> m = new LinkedHashMap<String, String>(u.fields);
                m.put("file_name", u.fileName);
                m.put("file_size", String.valueOf(u.file.length));
                out.add(m);
            }
            return out;
        }
    }

    // ---- requests ----

    private static final class Request {
        String method, host, path, contentType;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final Map<String, String> fileNames = new LinkedHashMap<String, String>();
        HttpExchange ex;

        String get(String name) {
            List<String> v = params.get(name);
            if (v == null) {
                for (Map.Entry<String, List<String>> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) v = e.getValue();
                }
            }
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        Map<String, String> flat() {
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) m.put(e.getKey(), e.getValue().get(0));
            return m;
        }

        void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Request r = read(ex);
            synchronized (state) {
                route(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        r.host = (slash < 0 ? path.substring(1) : path.substring(1, slash)).toLowerCase(Locale.ROOT);
        r.path = slash < 0 ? "/" : path.substring(slash);
        parseForm(r, ex.getRequestURI().getRawQuery());
        byte[] body = Geo.readAll(ex.getRequestBody());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String ct = r.contentType == null ? "" : r.contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) parseMultipart(r, body, r.contentType);
        else if (ct.startsWith("application/x-www-form-urlencoded") || (ct.isEmpty() && body.length > 0 && r.method.equals("POST")))
            parseForm(r, new String(body, ct.contains("iso-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        return r;
    }

    private static void parseForm(Request r, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Request r, byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), data);
                    r.fileNames.put(name.group(1), file.group(1));
                } else {
                    r.add(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void route(Request r) throws Exception {
        String host = r.host, path = r.path;
        if (r.get("do") != null && host.endsWith(".example") && path.startsWith("/multitracking4/")) {
            ServiceApi.Reply reply = new ServiceApi(state, getBaseUrl()).handle(host, r.flat(), r.files, r.fileNames);
            state.save(dataDir);
            send(r.ex, reply.status, reply.contentType, reply.body);
        } else if (path.equals("/multitracking4/confirm")) {
            boolean ok = new ServiceApi(state, getBaseUrl()).confirm(r.get("email"), r.get("token"));
            state.save(dataDir);
            send(r.ex, ok ? 200 : 404, "text/plain; charset=utf-8", (ok ? "Account confirmed" : "Unknown link").getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("downloads.example") && path.startsWith("/ciudades/")) {
            cities(r);
        } else if (path.startsWith("/down_premium/") || path.startsWith("/down_test/")) {
            pack(r);
        } else if (host.equals("graphhopper.com") && path.startsWith("/api/1/route")) {
            graphHopper(r);
        } else if (path.equals("/maps/api/staticmap")) {
            staticMap(r);
        } else if (host.contains("strava")) {
            strava(r);
        } else if (path.startsWith("/tracelogs/")) {
            crash(r);
        } else if (state.files.containsKey(host + path)) {
            send(r.ex, 200, mime(path), state.files.get(host + path));
        } else if (dataDir != null && new File(new File(new File(dataDir, "files"), host), path).isFile()) {
            send(r.ex, 200, mime(path), Files.readAllBytes(new File(new File(new File(dataDir, "files"), host), path).toPath()));
        } else if (host.equals("www.googleapis.com") && path.equals("/oauth2/v1/certs")) {
            // Google's ID-token signing certificates: the server holds none unless a test puts them (putFile),
            // so every token fails verification, as no token signed by Google can reach this machine.
            sendJson(r.ex, 200, Json.obj());
        } else if (path.contains("/uploads/logos/") && IMAGE.matcher(path).matches()) {
            send(r.ex, 200, mime(path), Images.logo(lastPart(path), lastPart(path)));
        } else if (path.contains("/sitios-tipos/") && IMAGE.matcher(path).matches()) {
            send(r.ex, 200, mime(path), Images.icon(lastPart(path), lastPart(path)));
        } else if (r.get("request") != null && r.get("service") != null || "GetMap".equalsIgnoreCase(r.get("request"))) {
            wms(r);
        } else if (tile(r)) {
            // answered
        } else if (IMAGE.matcher(path).matches()) {
            send(r.ex, 200, mime(path), Images.picture(lastPart(path), lastPart(path)));
        } else {
            send(r.ex, 404, "text/plain", ("Not served: " + host + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String lastPart(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".gpx") || p.endsWith(".kml") || p.endsWith(".xml")) return "application/xml";
        if (p.endsWith(".kmz") || p.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    // ---- files ----

    /** ciudades[_<lang>].data: one city a line, id|name|region|sortKey|rankOne|rankTwo|lat|lon. */
    private void cities(Request r) throws IOException {
        Matcher m = Pattern.compile("/ciudades/ciudades(_([a-z]{2}))?\\.data").matcher(r.path);
        if (!m.matches()) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        String lang = m.group(2);
        StringBuilder sb = new StringBuilder();
        for (City c : state.cities) {
            String name = lang != null && c.names.containsKey(lang) ? c.names.get(lang) : c.name;
            sb.append(c.id).append('|').append(clean(name)).append('|').append(clean(c.region)).append('|')
                    .append(clean(c.sortKey.isEmpty() ? name : c.sortKey)).append('|').append(c.rankOne).append('|')
                    .append(c.rankTwo).append('|').append(c.lat).append('|').append(c.lon).append('\n');
        }
        send(r.ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('|', '/').replace('\n', ' ');
    }

    /**
     * A route pack: the files the server holds for that pack name, zipped, with the first bytes masked as the
     * app's reader (FileHelper.xorFile before unzip) expects. The app sends Basic credentials; without them: 401.
     */
    private void pack(Request r) throws IOException {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        String user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                if (pair.indexOf(':') > 0) user = pair.substring(0, pair.indexOf(':'));
            } catch (IllegalArgumentException ignored) {
                // not base64: no credentials
            }
        }
        if (user == null) {
            r.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"packs\"");
            send(r.ex, 401, "text/plain", "Credentials needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = lastPart(r.path);
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        if (state.packs.containsKey(name)) entries.putAll(state.packs.get(name));
        File dir = dataDir == null ? null : new File(new File(dataDir, "packs"), name);
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) for (File f : list) if (f.isFile()) entries.put(f.getName(), Files.readAllBytes(f.toPath()));
        if (entries.isEmpty()) {
            send(r.ex, 404, "text/plain", ("No pack " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        byte[] data = bytes.toByteArray();
        for (int i = 0; i < PACK_MASK.length && i < data.length; i++) data[i] ^= PACK_MASK[i];
        send(r.ex, 200, "application/octet-stream", data);
    }

    // ---- maps ----

    private boolean tile(Request r) throws Exception {
        Matcher m = TILE.matcher(r.path);
        int z, x, y;
        String source, format;
        if (m.matches()) {
            source = r.host + m.group(1);
            z = Integer.parseInt(m.group(2));
            x = Integer.parseInt(m.group(3));
            y = Integer.parseInt(m.group(4));
            format = m.group(6);
        } else if (r.get("x") != null && r.get("y") != null && r.get("z") != null) {
            source = r.host + r.path;
            z = Integer.parseInt(r.get("z").trim());
            x = Integer.parseInt(r.get("x").trim());
            y = Integer.parseInt(r.get("y").trim());
            format = r.path;
        } else if (r.get("quadkey") != null || r.get("q") != null && r.get("q").matches("[0-3]+")) {
            String q = r.get("quadkey") != null ? r.get("quadkey") : r.get("q");
            source = r.host + r.path;
            z = q.length();
            x = 0;
            y = 0;
            for (int i = 0; i < z; i++) {
                int d = q.charAt(i) - '0';
                x = (x << 1) | (d & 1);
                y = (y << 1) | (d >> 1);
            }
            format = r.path;
        } else {
            return false;
        }
        if (z > 30 || x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) {
            send(r.ex, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        byte[] png = Images.tile(source, z, x, y, format);
        send(r.ex, 200, format != null && format.contains("jp") ? "image/jpeg" : "image/png", png);
        return true;
    }

    private void wms(Request r) throws Exception {
        String request = r.get("request");
        if ("GetCapabilities".equalsIgnoreCase(request)) {
            String href = "http://" + r.host + r.path;
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                    + "<Service><Name>OGC:WMS</Name><Title>" + xml(r.host) + " WMS</Title>"
                    + "<OnlineResource xlink:type=\"simple\" xlink:href=\"" + xml(href) + "\"/></Service>\n"
                    + "<Capability><Request>\n"
                    + "<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format><DCPType><HTTP><Get>"
                    + "<OnlineResource xlink:type=\"simple\" xlink:href=\"" + xml(href) + "\"/></Get></HTTP></DCPType></GetCapabilities>\n"
                    + "<GetMap><Format>image/png</Format><Format>image/jpeg</Format><DCPType><HTTP><Get>"
                    + "<OnlineResource xlink:type=\"simple\" xlink:href=\"" + xml(href) + "\"/></Get></HTTP></DCPType></GetMap>\n"
                    + "</Request><Exception><Format>application/vnd.ogc.se_xml</Format></Exception>\n"
                    + "<Layer><Title>" + xml(r.host) + "</Title><SRS>EPSG:4326</SRS><SRS>EPSG:32630</SRS><Format>image/png</Format>\n"
                    + "<LatLonBoundingBox minx=\"-180\" miny=\"-90\" maxx=\"180\" maxy=\"90\"/>\n"
                    + "<Layer queryable=\"0\"><Name>base</Name><Title>Base map</Title></Layer>\n"
                    + "<Layer queryable=\"0\"><Name>grid</Name><Title>Grid</Title></Layer>\n"
                    + "</Layer></Capability></WMT_MS_Capabilities>\n";
            send(r.ex, 200, "application/vnd.ogc.wms_xml", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"GetMap".equalsIgnoreCase(request)) {
            serviceException(r, "OperationNotSupported", "Request " + request + " is not served");
            return;
        }
        String layers = r.get("layers"), bbox = r.get("bbox");
        String srs = r.get("srs") != null ? r.get("srs") : r.get("crs");
        // Layer names are not checked against the two layers that GetCapabilities advertises, so
        // any non-empty list is drawn, where a WMS server answers LayerNotDefined; a missing SRS
        // is not refused either and reaches Images.wmsMap as the text "null".
        if (layers == null || layers.trim().isEmpty()) {
            serviceException(r, "LayerNotDefined", "No layers given");
            return;
        }
        double[] box = new double[4];
        String[] p = bbox == null ? new String[0] : bbox.split(",");
        if (p.length != 4) {
            serviceException(r, "InvalidParameterValue", "BBOX needs four numbers");
            return;
        }
        for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(p[i].trim());
        if (box[2] <= box[0] || box[3] <= box[1]) {
            serviceException(r, "InvalidParameterValue", "Empty BBOX");
            return;
        }
        int w = r.get("width") == null ? 256 : Integer.parseInt(r.get("width").trim());
        int h = r.get("height") == null ? 256 : Integer.parseInt(r.get("height").trim());
        String format = r.get("format") == null ? "image/png" : r.get("format");
        send(r.ex, 200, format.contains("jp") ? "image/jpeg" : "image/png", Images.wmsMap(layers, String.valueOf(srs), box, w, h, format));
    }

    private static void serviceException(Request r, String code, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\""
                + code + "\">" + xml(text) + "</ServiceException></ServiceExceptionReport>\n";
        send(r.ex, 200, "application/vnd.ogc.se_xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void staticMap(Request r) throws Exception {
        // Google's Static Maps API needs a key and caps the size (640x640 without scale); here
        // neither is checked, any WxH is drawn, and a size that is not WxH falls back to 256x256.
        String size = r.get("size");
        int w = 256, h = 256;
        if (size != null && size.matches("\\d+x\\d+")) {
            w = Integer.parseInt(size.substring(0, size.indexOf('x')));
            h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        }
        List<String> paths = r.params.get("path");
        // Google can draw a map from center and zoom, or from markers alone; here a request
        // without at least one path parameter gets a 400.
        if (paths == null || paths.isEmpty()) {
            send(r.ex, 400, "text/plain", "path needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(r.ex, 200, "image/png", Images.staticMap(w, h, paths));
    }

    /** GraphHopper's /api/1/route: point=lat,lon (two or more), vehicle, locale (en or es); points_encoded=false form. */
    private static void graphHopper(Request r) throws IOException {
        List<double[]> points = new ArrayList<double[]>();
        List<String> given = r.params.get("point");
        try {
            if (given != null) for (String p : given) {
                String[] c = p.split(",");
                double lat = Double.parseDouble(c[0].trim()), lon = Double.parseDouble(c[1].trim());
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException(p);
                points.add(new double[] { lat, lon });
            }
        } catch (RuntimeException e) {
            sendJson(r.ex, 400, Json.obj("message", "Cannot parse point: " + e.getMessage(), "statuscode", 400));
            return;
        }
        if (points.size() < 2) {
            sendJson(r.ex, 400, Json.obj("message", "At least 2 points have to be specified", "statuscode", 400));
            return;
        }
        String locale = r.get("locale");
        // GraphHopper answers in many languages; here any locale other than en or es, with an
        // optional region such as es_ES, gets a 400.
        if (locale != null && !locale.matches("(?i)(en|es)([_-].*)?")) {
            sendJson(r.ex, 400, Json.obj("message", "Locale " + locale + " not supported", "statuscode", 400));
            return;
        }
        String vehicle = r.get("vehicle");
        if (vehicle == null) {
            List<String> types = r.params.get("type");
            if (types != null) for (String t : types) if (!t.equals("json") && !t.equals("gpx")) vehicle = t;
        }
        sendJson(r.ex, 200, Geo.route(points, vehicle, locale));
    }

    // ---- Strava and crash reports ----

    private void strava(Request r) throws IOException {
        if (r.path.equals("/oauth/authorize")) {
            String redirect = r.get("redirect_uri");
            if (redirect == null || r.get("client_id") == null) {
                sendJson(r.ex, 400, Json.obj("message", "Bad Request", "errors", "redirect_uri and client_id needed"));
                return;
            }
            String code = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()), 36);
            state.stravaCodes.put(code, r.get("client_id"));
            state.save(dataDir);
            String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (r.get("state") != null ? "&state=" + java.net.URLEncoder.encode(r.get("state"), StandardCharsets.UTF_8) : "")
                    + "&scope=" + java.net.URLEncoder.encode(r.get("scope") == null ? "" : r.get("scope"), StandardCharsets.UTF_8);
            r.ex.getResponseHeaders().set("Location", to);
            send(r.ex, 302, "text/plain", new byte[0]);
        } else if (r.path.equals("/oauth/token") && r.method.equals("POST")) {
            String client = state.stravaCodes.remove(String.valueOf(r.get("code")));
            // Strava checks client_secret against the application's registered secret; here any
            // secret that is present is accepted, and only the single-use code and its client_id
            // are matched.
            if (client == null || !client.equals(r.get("client_id")) || r.get("client_secret") == null) {
                sendJson(r.ex, 400, Json.obj("message", "Bad Request", "errors", "invalid code"));
                return;
            }
            String token = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()), 36);
            state.stravaTokens.add(token);
            state.save(dataDir);
            // Unlike Strava's answer, this one carries no refresh_token or expires_in, and the
            // athlete id is just the number of tokens issued so far, so the first exchange gives
            // 1.
            sendJson(r.ex, 200, Json.obj("token_type", "Bearer", "access_token", token,
                    "expires_at", System.currentTimeMillis() / 1000 + 21600, "athlete", Json.obj("id", state.stravaTokens.size())));
        } else if (r.path.startsWith("/api/v3/uploads")) {
            String auth = r.ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            // The expires_at sent with a token is never enforced here: a token stays valid for as
            // long as the state is kept, while Strava rejects an expired token.
            if (token == null || !state.stravaTokens.contains(token)) {
                sendJson(r.ex, 401, Json.obj("message", "Authorization Error", "errors", "access_token invalid"));
                return;
            }
            if (r.method.equals("GET")) {
                for (State.StravaUpload u : state.stravaUploads) {
                    if (r.path.equals("/api/v3/uploads/" + u.id) && u.token.equals(token)) {
                        // Strava reports an upload as processed only after a delay and gives the
                        // new activity its own id; here the first poll already says ready, and the
                        // activity id is the upload's own id.
                        sendJson(r.ex, 200, uploadJson(u, "Your activity is ready.", u.id));
                        return;
                    }
                }
                sendJson(r.ex, 404, Json.obj("message", "Record Not Found"));
                return;
            }
            byte[] file = r.files.get("file");
            String type = String.valueOf(r.get("data_type")).toLowerCase(Locale.ROOT);
            if (file == null || file.length == 0 || !type.matches("(fit|tcx|gpx)(\\.gz)?")) {
                sendJson(r.ex, 400, Json.obj("message", "Bad Request", "errors", "file and data_type (fit, tcx, gpx) needed"));
                return;
            }
            State.StravaUpload u = new State.StravaUpload();
            u.id = state.nextStravaId++;
            u.token = token;
            u.fields.putAll(r.flat());
            u.fileName = r.fileNames.get("file");
            u.file = file;
            state.stravaUploads.add(u);
            state.save(dataDir);
            sendJson(r.ex, 201, uploadJson(u, "Your activity is still being processed.", null));
        } else {
            send(r.ex, 404, "text/plain", new byte[0]);
        }
    }

    private static Map<String, Object> uploadJson(State.StravaUpload u, String status, Long activity) {
        return Json.obj("id", u.id, "external_id", u.fields.containsKey("external_id") ? u.fields.get("external_id") : u.fileName,
                "error", null, "status", status, "activity_id", activity);
    }

    private void crash(Request r) throws IOException {
        if (!r.method.equals("POST") || r.get("stacktrace") == null) {
            send(r.ex, 400, "text/plain", "stacktrace needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> report = r.flat();
        report.put("received", String.valueOf(System.currentTimeMillis()));
        state.crashReports.add(report);
        state.save(dataDir);
        send(r.ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }
}
