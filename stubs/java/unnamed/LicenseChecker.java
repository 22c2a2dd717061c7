// Stand-in for the Play licensing library's (LVL) LicenseChecker together with the licence server behind it
// (Play licensing is a host service; the library is not served on Maven Central). This licence server
// always refuses: checkAccess answers onDenied(NOT_LICENSED), never the 291 "retry" code, so the app shows
// its unlicensed dialog. No key, setting or cache lets a check pass.
package unnamed;

import android.content.Context;

public class LicenseChecker {
    /** LVL's Policy.NOT_LICENSED. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final ServerPolicy policy;
    private final String publicKey;

    public LicenseChecker(Context context, ServerPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(LicenseListener callback) {
        callback.onDenied(NOT_LICENSED);
    }

    public synchronized void destroy() {
    }
}
