/*
 * Wraps one RSA key pair for string round trips. ciphertext turns UTF-8 text into unwrapped Base64
 * under the public key, and decipher and decipher_server reverse that with the private key. Both
 * keys are built lazily, only once, from the embedded PKCS#8 text, and each call then uses a new
 * Cipher. Any crypto failure reaches callers as IllegalStateException with its cause kept.
 */
package com.aliyun.fengyunling.util;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the app's one key pair (2048 bit). Values are encrypted with the public key and kept as
 * Base64 text; the private key reads them back, and reads the server's sdata, which the server
 * encrypts with the same public key.
 */
public class ServiceRSA {

	/**
	 * PKCS#1 v1.5 padding caps one call at the key size minus 11 bytes: 256 - 11 = 245 bytes of
	 * UTF-8 for a 2048-bit key, and longer input makes doFinal throw.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/** PKCS#8, Base64; the public key is its modulus and public exponent. */
	private static final String PRIVATE_KEY =
			"MIIPeUACJHYOSjfbjwzZ4y4MYIPDEDUBYXgszbSfQkHULrVXGOPTkNI0fDd3o66ryPUIeLHxekUJ" +
			"CEDDF6waNQ4TeghHDzvOHUI4AC/AN0z9V+BwEgpsHqv88I77bU3+vvrwKEE6adRdYZF//o2UVXrg" +
			"8AKBvb7LmXYS4DjbGJqMiJIFQHJaNlTfvMYTp1LBf748HbxfnIjczQ2Ho7UCibT+W09EoDgt2E+b" +
			"YipGgFlPXXiy0yRq0GhNykLktXmiYSeD2g3TStSJ/jRdJWC06jy1h9yAqZtx7bkLFpvKqsielBS7" +
			"xFbQ7v2LpiXYhMLO2NNpwDik69LreGQolnAJBK+HPenKmynCmJtIMdr69AxMgvLwYboT/hwp40yV" +
			"UQ8KO/Ib7tr4MtGPWBNIutQBGj/z/h2HuCcy9I0z+wTIcAbtNwbmDJUPMkq+6n4+yMO2gl3KBzB/" +
			"W1qKle8sJkfB7orlanq6C3KVNL1ek6KoAEvvKUdHQ+DrV4uWYaT6EWoIMnCd90MwF++WXW4JQPVx" +
			"zlJS2X58Ekfcp5cEux3kCuCPoTKmSTCDhBGHaYGDzMR372wl4uzrPWHxIfwk5dZyGX9f9gB0uftj" +
			"bY0GyoiKfB+w4VULuYZrj830T6QudCCqqvZFB8yVhqYM3BEQs8+CADic8o46wBC/tupPo1mTiSHo" +
			"Trt3OOBkNZ6TL+0RyqP+Rsm6u2ofDSiI23pjQ+7OWYMOW+Tn4qSvx+iY9K+hHaFUmYX/5aFyGxeU" +
			"I26JL/2YGuI+Btm1zpnsjQAbjQwqM3bdTr82kgwvQL4TLx8ZpNK7rbhxD0UJc7T3c6YvURAIePqy" +
			"+rxJJaEZjHnM+g98J4GrispaRJ+csV0eSjKAVDdP/JPErD0ZW+p5L5z4LcRciuvJdNU9+AiMiaSz" +
			"zaQ2YOg5bpEEkYJ2k1Q1Dl+X+FTdTHYSi9zOc6IWDwFmwU+AutKiUA9GzMHX55h1MdvCdWwyQHGh" +
			"tvR03d+lbbpwZJd6AGt9d8SUD2DUSgw1o00pG8LZfMiBGuc5HrJzrNp0/utAXRyeOKd8+5BKAfsB" +
			"tfkoymliq1c8uY+O2qO93D5A75xdHu0s9fGQjETDMwd+jd1nHMGtvAS/xg7oXJ0K/twdIZQR3Qdb" +
			"YlVwLeGfeqcYBbzRztTM53vKdHWQhj1U7rrT5590V7jMulOHc6oLHW7rAOS3D5/zRUoMdgZgQHOH" +
			"G+2xayoJgLq493upg6Qoc6+KrBgwsdpiWldYQ9eU0/t61YMwHuGJ3P27YvHLzAumAK5gNtPk7iah" +
			"AVcs0CuuO/R2iEc+0pXucA7Zw578DFegDrrPqcMYblG2Fi39NFep/98t50i9hd9GNlESkcLsIHCM" +
			"MNgRx1UJqKs+8/de7tHGXXFr1YBL5+nl5ay4sp8W8KkVPjTBIfjfpvZp7jcJTQkUoBnjbfQAruRY" +
			"tV8VpPIMfjsYpq2Z/B3YlQia6mseDxoj/RR52Q8pmuNdz9DJjTOO1T0r5Syb/U+r3hfJLXVPz4tE" +
			"Pzkx4tJJv2OBgyt/HW8RKrNPNuZ8oGAGcVxU5VI/uLf6kaJn2feMzZQrNcT38s+tD6fFSFx3cpt7" +
			"UDfNuL4soLjY+OKPVb0wIquxBsD=";

	/**
	 * Both fields stay null until loadKeys first succeeds, and privateKey doubles as the loaded
	 * flag.
	 */
	private static PrivateKey privateKey;
	private static PublicKey publicKey;

	/**
	 * Synchronized, so concurrent first calls build the keys only once, and later callers see both
	 * fields as written.
	 */
	private static synchronized void loadKeys() throws Exception {
		if (privateKey == null) {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
			// publicKey is assigned before privateKey, the field that is tested above, so if
			// either generate step throws, nothing counts as loaded and the next call tries again.
			publicKey = factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
			privateKey = key;
		}
	}

	/**
	 * Chooses the key by mode, public to encrypt and private to decrypt, and makes a new Cipher
	 * each time so no instance is shared between calls.
	 */
	private static byte[] run(int mode, byte[] data) {
		try {
			loadKeys();
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			Key key = mode == Cipher.ENCRYPT_MODE ? publicKey : privateKey;
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("RSA failed", e);
		}
	}

	/**
	 * 加密，返回Base64文本
	 */
	public static String ciphertext(String value) {
		try {
			// A null value throws before any encryption, since getBytes is called on it.
			return encodeBase64(run(Cipher.ENCRYPT_MODE, value.getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解密ciphertext生成的Base64文本
	 */
	public static String decipher(String value) {
		try {
			// Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException
			// before run is reached, so it passes to the caller unwrapped.
			return new String(run(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.DEFAULT)), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解密服务器用本应用公钥加密的sdata
	 */
	public static String decipher_server(String sdata) {
		// Takes exactly the same path as decipher: server sdata is read with the same private key.
		return decipher(sdata);
	}

	/**
	 * Base64编码，不换行
	 */
	public static String encodeBase64(byte[] data) {
		// NO_WRAP keeps the result on one line, so 256 cipher bytes become 344 characters with no
		// newline.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
