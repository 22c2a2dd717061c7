// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (Play services is a host
// service, not usable here): sign-in failed because Play services is missing or unusable.
package unnamed;

import android.content.Intent;

public class PlayServicesAvailabilityException extends RecoverableAuthException {
    private static final long serialVersionUID = 1L;
    private final int connectionStatusCode;

    public PlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
