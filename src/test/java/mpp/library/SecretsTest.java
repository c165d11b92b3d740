/*
 * Round-trips RSA and AES through Secrets, with keys passed through their hex strings, and checks
 * that decrypting under a wrong key fails with BadPaddingException.
 */
package mpp.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class SecretsTest
{
	@Test
	void rsaKeysTravelAsHexAndDecryptWhatTheOtherHalfEncrypted() throws Exception
	{
		KeyPair pair = Secrets.generateKeyPair();
		// Both keys go through getKeyString and back, so the hex form is tested too. The cipher
		// text must be a single line that does not show the plain text.
		String cipher = Secrets.encrypt("333phone-1", Secrets.getPublicKey(Secrets.getKeyString(pair.getPublic())));
		assertFalse(cipher.contains("\n") || cipher.contains("phone"));
		assertEquals("333phone-1", Secrets.decrypt(cipher, Secrets.getPrivateKey(Secrets.getKeyString(pair.getPrivate()))));
		assertThrows(BadPaddingException.class, () -> Secrets.decrypt(cipher, Secrets.generateKeyPair().getPrivate()));
	}

	@Test
	void aesRoundTripsUnderTheSameKeyOnlyAndDiffersEachTime() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey key = generator.generateKey();
		SecretKey copy = Secrets.getSecretKey(Secrets.getKeyString(key));
		String first = Secrets.encrypt("609001", key);
		// The same plain text must encrypt differently each time, yet still decrypt under a copy
		// of the key rebuilt from hex.
		assertFalse(first.equals(Secrets.encrypt("609001", key)));
		assertEquals("609001", Secrets.decrypt(first, copy));
		assertThrows(BadPaddingException.class, () -> Secrets.decrypt(first, generator.generateKey()));
	}
}
