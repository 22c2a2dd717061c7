package unnamed;

import android.util.Base64;

/**
 * Base64 text codec (standard alphabet) used for photos and other binary data sent as text.
 */
public class ByteCodec {

	/** Decodes Base64 text; line breaks and padding are accepted. Throws IllegalArgumentException on bad input. */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	/** Encodes the bytes as Base64 text on one line. */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
