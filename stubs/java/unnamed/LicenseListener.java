// Stand-in for the Play licensing library's (LVL) callback, LicenseCheckerCallback, under the names the app
// uses (the library is not served on Maven Central): onError = allow, onDenied = dontAllow (291 = retry),
// onServerError = applicationError.
package unnamed;

public interface LicenseListener {
    void onError(int reason);

    void onDenied(int reason);

    void onServerError(int errorCode);
}
