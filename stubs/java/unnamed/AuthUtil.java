// Stand-in for Google Play services' GoogleAuthUtil (Play services is a host service, not usable here).
// Without Play services no Google token can be had: getToken fails as the real one does on such a device.
package unnamed;

import java.io.IOException;

import android.content.Context;

public final class AuthUtil {
    private AuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, AuthException {
        throw new PlayServicesAvailabilityException(PlayServicesUtil.SERVICE_MISSING,
                "Google Play services is not available", null);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
