/*
 * Hashes a string with SHA-256 and returns the lowercase hex text of the digest as bytes, giving
 * 64 bytes rather than the 32-byte raw digest.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	public static byte[] sha256Hex(String s) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(s.getBytes());

		byte byteData[] = md.digest();

		//convert the byte to hex format method 
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, e.g. 0x0a
			// gives "10a", then "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString().getBytes();
	}
}
