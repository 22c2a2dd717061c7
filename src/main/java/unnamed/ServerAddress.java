package unnamed;

/**
 * The one setting that points the app's outside hosts at the local stand-in server (stubs/java/stubserver).
 * With the Java system property "aswings.server" set (e.g. "http://127.0.0.1:8080"), an http(s) URL
 * scheme://host[:port]/path?query becomes &lt;server&gt;/host[:port]/path?query, so the server tells the hosts
 * apart by the first path segment. Without the property every URL stays as it is.
 */
public final class ServerAddress {
    public static final String PROPERTY = "aswings.server";

    private ServerAddress() {
    }

    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.length() == 0 || url == null) return url;
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        // Already pointed at the server: left as it is, so passing a URL twice changes nothing.
        if (url.startsWith(server + "/")) return url;
        int sep = url.indexOf("://");
        if (sep < 0) return url;
        String scheme = url.substring(0, sep).toLowerCase(java.util.Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) return url;
        return server + "/" + url.substring(sep + 3);
    }
}
