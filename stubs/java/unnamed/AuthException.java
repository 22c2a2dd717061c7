// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (Play services is a
// host service, not usable here): a failed Google sign-in.
package unnamed;

public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
