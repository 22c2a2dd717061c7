// Stand-in for Google Play services' UserRecoverableAuthException (Play services is a host service, not
// usable here): a sign-in failure the user can fix through the screen of getIntent().
package unnamed;

import android.content.Intent;

public class RecoverableAuthException extends AuthException {
    private static final long serialVersionUID = 1L;
    private final Intent intent;

    public RecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
