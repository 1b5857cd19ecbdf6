/*
 * Small string helpers: an emptiness check, hex digests, and random strings drawn from a character
 * set.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.Random;

@Deprecated
public class StringUtil {

    static public boolean isEmpty(String source) {
        return source == null || source.length() == 0;
    }

    static public String hash(String source, String algorithm) {
        byte[] bt = source.getBytes();
        String result = null;
        try {
            // A null or empty algorithm falls back to MD5; an unknown name is printed and null
            // returned. Source bytes use the platform charset.
            MessageDigest md = MessageDigest.getInstance(algorithm == null || algorithm.equals("") ? "MD5" : algorithm);
            md.update(bt);
            result = toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, and single digits are zero-padded, for example {0x05, 0xAB}
            // gives "05ab".
            String item = Integer.toHexString(bytes[i] & 0xFF);
            if (item.length() == 1) {
                str = str + "0" + item;
            } else {
                str = str + item;
            }
        }
        return str.toLowerCase();
    }


    public static String alphabet() {
        // 62 characters: both letter cases and the ten digits.
        return  "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
    }

    public static String randomString(int length) {
        return randomString(alphabet(), length);
    }

    public static String randomString(String fromString, int length) {
        return randomFrom(fromString, length);
    }

    public static String randomFrom(String fromString, int length) {
        StringBuffer sb = new StringBuffer("");
        Random random = new Random();
        for (int i = 0; i < length; i ++) {
            // Picks an index from the remainder of a fresh Random's value. Length 0 returns an
            // empty string, while an empty source with a positive length throws
            // ArithmeticException.
            int idx = Math.abs(random.nextInt()) % fromString.length();
            sb.append(fromString.charAt(idx));
        }

        return sb.toString();
    }

}
