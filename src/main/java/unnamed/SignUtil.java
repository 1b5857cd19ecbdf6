/*
 * Digest helpers used for request signing: a lowercase hex SHA-1 and a Base64 HMAC-SHA256 keyed by
 * a UTF-8 string. Both print failures and return an empty string.
 */
package unnamed;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    static public String sha1Hex(byte[] bytes) {
        String str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1 = null;
            md.update(bytes);
            sha1 = md.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < sha1.length; i++) {
                int val = sha1[i] & 0xff;
                // Pads single-digit bytes so each byte gives two characters, for example 0x0a
                // becomes "0a", making 40 characters in all.
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            str = hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    static public String hmacSha256Base64(String key, String content) {
        String token = "";
        try {
            // A null key throws inside the try and yields the empty string.
            byte[] secret = key.getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(secret, 0, secret.length, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);

            // Flag 2 is Base64.NO_WRAP, so the result has no line breaks.
            token = Base64.encodeToString(mac.doFinal(content.getBytes("UTF-8")), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }
}
