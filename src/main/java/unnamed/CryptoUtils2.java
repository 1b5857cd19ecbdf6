package unnamed;

import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Crypto help class
 * 
 */
public class CryptoUtils2 {

	public static String md5Hex(String src) {
		String md5Str = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src.getBytes());
			byte[] arr = digest.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < arr.length; i++) {
				int val = arr[i];
				if (val < 0) {
					val += 256;
				}
				if (val < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(val));
			}
			md5Str = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Str;
	}

	public static String digest(String value, String algorithm) {
		String ret = null;
		try {
			MessageDigest md = null;
			if ("".equals(algorithm) || algorithm == null) {
				md = MessageDigest.getInstance("MD5");
			} else {
				md = MessageDigest.getInstance(algorithm);
			}
			md.update(value.getBytes());
			ret = ContactUtils.bytesToHex(md.digest());

		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/*
	 * 利用AES128，密码为key对msg进行加密，返回相应的16进制字符串
	 */
	public static String aesEncryptHex(String key, String msg) {
		String ret = "";
		try {
			byte[] raw = generateAesKey(key.getBytes());
			ret = bytesToHex(aesEncryptBytes(raw, msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	/*
	 * 利用AES解密数据，密码为key，src为16进制的密文字符串, 返回对应的明文字符串
	 */
	public static String aesDecryptHex(String key, String src) {
		String dec = "";
		try {
			byte[] raw = generateAesKey(key.getBytes());
			byte[] encrypted = hexToBytes(src);
			dec = new String(aesDecryptBytes(raw, encrypted));
		} catch (Exception e) {
			e.printStackTrace();
			dec = "";
		}
		return dec;
	}

	/*
	 * 根据传入密码seed 产生对应的AES key
	 */
	private static byte[] generateAesKey(byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// The platform's SHA1PRNG: seeded before first use, it gives the same key for the same seed.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();

		return raw;
	}

	/*
	 * 根据输入密钥raw 对明文msg进行加密，返回加密后结果
	 */
	private static byte[] aesEncryptBytes(byte[] raw, byte[] msg)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// CBC, the mode that takes the IV ("AES" alone is ECB, which refuses one).
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(new byte[cipher
				.getBlockSize()]); // 全零的初始向量
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(msg);

		return encrypted;
	}

	/*
	 * 用输入的密钥raw对密文进行解密，返回解密后的明文
	 */
	private static byte[] aesDecryptBytes(byte[] raw, byte[] encrypted)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(new byte[cipher
				.getBlockSize()]); // 与加密算法一样设置初始值
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] decrypted = cipher.doFinal(encrypted);

		return decrypted;
	}

	/*
	 * 16进制字符串转换为byte 数组
	 */
	private static byte[] hexToBytes(String hex) {
		int len = hex.length() / 2;
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16)
					.byteValue();
		}

		return ret;
	}

	/*
	 * byte 数组转换成16进制字符串, 每个byte的高4位和低4位分别查HEX_CHARS得到对应字符
	 */
	private static final String HEX_CHARS = "0123456789ABCDEF";

	private static String bytesToHex(byte[] data) {
		if (data == null) {
			return "";
		} else {
			final int len = data.length;
			StringBuffer buf = new StringBuffer(len * 2);
			for (int j = 0; j < len; j++) {
				byte v = data[j];
				appendHexByte(buf, v);
			}
			return buf.toString();
		}
	}

	private static void appendHexByte(StringBuffer buf, byte v) {
		buf.append(HEX_CHARS.charAt((v >> 4) & 0x0F)).append(
				HEX_CHARS.charAt(v & 0x0F));
	}
	
	public static String sha1Hex(String data){
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(data.getBytes());
			byte messageDigestBytes[] = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for(int i = 0 ; i < messageDigestBytes.length; i++){
				String hex = Integer.toHexString(0xFF & messageDigestBytes[i]);
				if(hex.length() < 2){
					hexString.append(0);
				}
				hexString.append(hex);
			}
			return hexString.toString();
			
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String sha256Hex(File file){
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(FileUtils2.readFileBytes(file.getPath()));
			byte messageDigestBytes[] = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for(int i = 0 ; i < messageDigestBytes.length; i++){
				String hex = Integer.toHexString(0xFF & messageDigestBytes[i]);
				if(hex.length() < 2){
					hexString.append(0);
				}
				hexString.append(hex);
			}
			return hexString.toString();
			
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String hmacSha1Hex(String secret, String data) {
		String sign = null;
		try {
			SecretKeySpec signingKey = new SecretKeySpec(Base64.decode(secret, Base64.DEFAULT), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			mac.update(data.getBytes("UTF-8"));
			byte[] rawHmac = mac.doFinal();
			StringBuilder sb = new StringBuilder(rawHmac.length);
			for (byte b : rawHmac) {
				int v = b & 0xFF;
				if (v <= 0x0F)
					sb.append("0");
				sb.append(Integer.toHexString(v));
			}
			sign = sb.toString();
		} catch (Exception e) {
			
		}
		return sign;
	}
	
}
