// Stand-in for the B4A runtime class anywheresoftware.b4a.object.B4XEncryption, written from this
// project's callers: password-based encryption with real AES in this stand-in's own format:
//   "B4XE" | version 1 | salt (16) | iv (16) | AES/CBC/PKCS5Padding ciphertext | HMAC-SHA256 (32)
// The AES key and the HMAC key come from PBKDF2WithHmacSHA1(password, salt); the HMAC covers
// everything before it, so a wrong password (or changed data) always fails in Decrypt.
package anywheresoftware.b4a.object;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class B4XEncryption {
	private static final byte[] MAGIC = { 'B', '4', 'X', 'E' };
	private static final int VERSION = 1;
	private static final int SALT = 16, IV = 16, MAC = 32;
	private static final int ITERATIONS = 2000;
	private static final SecureRandom random = new SecureRandom();

	private static byte[][] keys(String password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		char[] pw = (password == null ? "" : password).toCharArray();
		byte[] k = f.generateSecret(new PBEKeySpec(pw, salt, ITERATIONS, 64 * 8)).getEncoded();
		return new byte[][] { Arrays.copyOfRange(k, 0, 32), Arrays.copyOfRange(k, 32, 64) };
	}

	/** Encrypts data with a key derived from password (a new random salt and IV each time). */
	public byte[] Encrypt(byte[] data, String password) throws GeneralSecurityException {
		byte[] salt = new byte[SALT];
		byte[] iv = new byte[IV];
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[][] k = keys(password, salt);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal(data);
		int head = MAGIC.length + 1 + SALT + IV;
		byte[] out = new byte[head + ct.length + MAC];
		System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
		out[MAGIC.length] = (byte) VERSION;
		System.arraycopy(salt, 0, out, MAGIC.length + 1, SALT);
		System.arraycopy(iv, 0, out, MAGIC.length + 1 + SALT, IV);
		System.arraycopy(ct, 0, out, head, ct.length);
		byte[] mac = mac(k[1], out, head + ct.length);
		System.arraycopy(mac, 0, out, head + ct.length, MAC);
		return out;
	}

	private static byte[] mac(byte[] key, byte[] data, int len) throws GeneralSecurityException {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		m.update(data, 0, len);
		return m.doFinal();
	}

	/** Decrypts what Encrypt returned; fails (GeneralSecurityException) on a wrong password or bad data. */
	public byte[] Decrypt(byte[] data, String password) throws GeneralSecurityException {
		int head = MAGIC.length + 1 + SALT + IV;
		if (data == null || data.length < head + MAC)
			throw new GeneralSecurityException("Not encrypted data");
		for (int i = 0; i < MAGIC.length; i++) {
			if (data[i] != MAGIC[i])
				throw new GeneralSecurityException("Not encrypted data");
		}
		if (data[MAGIC.length] != VERSION)
			throw new GeneralSecurityException("Unknown encrypted data version");
		byte[] salt = Arrays.copyOfRange(data, MAGIC.length + 1, MAGIC.length + 1 + SALT);
		byte[] iv = Arrays.copyOfRange(data, MAGIC.length + 1 + SALT, head);
		byte[][] k = keys(password, salt);
		byte[] expected = mac(k[1], data, data.length - MAC);
		byte[] actual = Arrays.copyOfRange(data, data.length - MAC, data.length);
		if (!MessageDigest.isEqual(expected, actual))
			throw new GeneralSecurityException("Wrong password or corrupted data");
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
		return c.doFinal(data, head, data.length - head - MAC);
	}
}
