// Stand-in for the Play licensing library's (LVL) ServerManagedPolicy (the library is not served on Maven
// Central): the policy that would cache the server's answer. Here it only holds its context and obfuscator.
package unnamed;

import android.content.Context;

public class ServerPolicy {
    final Context context;
    final AppObfuscator obfuscator;

    public ServerPolicy(Context context, AppObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
