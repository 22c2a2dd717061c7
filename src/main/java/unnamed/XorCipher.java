/*
 * Decodes a string with ByteCodec and XORs each byte with the key's bytes in turn, wrapping back
 * to the start of the key. With a 3-byte key, byte i uses key byte i % 3.
 */
package unnamed;

public class XorCipher {
public static String xorDecode(String encoded, String key){
		return new String(xorBytes(toBytes(encoded),key.getBytes()));
	}
	
	private static byte[] xorBytes(byte[] b1, byte[] b2){
		byte []result = new byte[b1.length];
		for (int i=0;i<b1.length;i++){
			result[i] = (byte) (b1[i]^b2[i%b2.length]);
		}
		return result;
	}
	
	private static byte[] toBytes(String s){
		try {
			return ByteCodec.decode(s);
		} catch (Exception e) {
			// Turns any decoding failure into an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
