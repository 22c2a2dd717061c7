// Stand-in for the Play licensing library's (LVL) AESObfuscator (the library is not served on Maven
// Central). The licence-server stand-in keeps no cached licence, so nothing is ever obfuscated; the
// constructor only keeps its arguments.
package unnamed;

public class AppObfuscator {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public AppObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
