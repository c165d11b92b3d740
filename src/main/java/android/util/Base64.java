/*
 * Maps Base64 encoding and decoding onto the JAXB DatatypeConverter, so the flag arguments are
 * accepted but never read; main round-trips one console line through encode and decode.
 */
package android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.bind.DatatypeConverter;

/**
 * Method signatures for android.util.Base64.
 */
public class Base64 {
	public static final int DEFAULT = 0;
	public static final int NO_WRAP = 2;
	
	/**
	 * The options value has no effect; DEFAULT and NO_WRAP give the same result.
	 */
	public static byte[] decode(String b64, int options) {
		return DatatypeConverter.parseBase64Binary(b64);
	}

	public static byte[] decode(byte[] b64, int noWrap) {
		return DatatypeConverter.parseBase64Binary(new String(b64));
	}

	public static byte[] encode(byte[] bytes, int noWrap) {
		return DatatypeConverter.printBase64Binary(bytes).getBytes();
	}

	public static byte[] encode(String unescaped) throws UnsupportedEncodingException {
		// Produces UTF-8 percent-encoded bytes via URLEncoder rather than Base64 text.
		return URLEncoder.encode(unescaped, "UTF-8").getBytes();
	}

	// Basic demo
	public static void main(String[] args) {
		System.out.println("Enter string to be encoded:");
		try {
			String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
			// readLine returns null at end of input, so the demo ends quietly without encoding
			// anything.
			if (line == null)
				return;

			// encode
			String encoded = new String(encode(line.getBytes(), DEFAULT));
			System.out.println("Encoded:\n" + encoded);
			
			// decode
			String decoded = new String(decode(encoded, DEFAULT));
			System.out.println("Decoded:\n" + decoded);
			
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}
}
