package mpp.library;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption shared by the secure clients, the GCM clients and the web server: RSA key pairs
 * for the server, AES keys for the clients. Keys travel as the hex of their encoded form, and
 * cipher text as one hex line.
 */
public class Secrets
{
	private static final String RSA = "RSA";
	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES";
	private static final String AES_CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Decrypt hex cipher text: RSA with a public or private key, AES with a secret key
	 */
	public static String decrypt(String cipherText, Key key) throws GeneralSecurityException
	{
		byte[] data = Util.getBytes(cipherText.trim());
		if (key instanceof SecretKey)
		{
			Cipher cipher = Cipher.getInstance(AES_CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	/**
	 * Encrypt to hex cipher text: RSA with a public or private key, AES with a secret key
	 */
	public static String encrypt(String text, Key key) throws GeneralSecurityException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		if (key instanceof SecretKey)
		{
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(AES_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Util.getHexString(result);
		}
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Util.getHexString(cipher.doFinal(data));
	}

	public static KeyPair generateKeyPair() throws GeneralSecurityException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	/**
	 * @return the hex of the key's encoded form
	 */
	public static String getKeyString(Key key)
	{
		return Util.getHexString(key.getEncoded());
	}

	public static PrivateKey getPrivateKey(String hexKey) throws GeneralSecurityException
	{
		return KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(Util.getBytes(hexKey)));
	}

	public static PublicKey getPublicKey(String hexKey) throws GeneralSecurityException
	{
		return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(Util.getBytes(hexKey)));
	}

	public static SecretKey getSecretKey(String hexKey) throws GeneralSecurityException
	{
		return new SecretKeySpec(Util.getBytes(hexKey), AES);
	}
}
