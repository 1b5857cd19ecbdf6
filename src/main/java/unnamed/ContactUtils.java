package unnamed;

import android.text.TextUtils;

/**
 * Checks and formats of accounts and jids.
 */
public class ContactUtils {

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * A mainland mobile number, the same rule the sign-in request uses to pick the login type.
     */
    public static boolean isMobile(String account) {
        // Eleven digits, a 1 and then 3, 4, 5, 7 or 8. Any text starting "1100" also counts,
        // whatever its length.
        return account != null && (account.matches("[1][34578]\\d{9}") || account.startsWith("1100"));
    }

    public static boolean isEmail(String account) {
        return account != null && account.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
    }

    /**
     * A chosen user name: it starts with a letter, where an account number is digits only.
     */
    public static boolean isUsername(String account) {
        // It must start with a letter, so an account number of digits only never matches.
        return account != null && account.matches("[a-zA-Z][a-zA-Z0-9_\\-\\.]*");
    }

    /**
     * The account part of a jid: "10001@chatapp.example/android" gives "10001".
     */
    public static String jidToAccount(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        // Without an '@' the text is taken as an account already and returned whole; null gives
        // "".
        return at < 0 ? jid : jid.substring(0, at);
    }

    /**
     * A new password: 8 to 16 letters and digits.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[0-9a-zA-Z]{8,16}");
    }

    /**
     * True when the password is one letter or digit repeated, such as "aaaaaaaa".
     */
    public static boolean isRepeatedChars(String password) {
        // matches needs the whole text, so "aaab" is false. An empty text is false too, since (.)
        // needs one character.
        return password != null && password.matches("(.)\\1*");
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives 0 to 255, so -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A name as the server takes it: control characters and characters outside the Basic
     * Multilingual Plane (emoji) are dropped, e.g. "Tom\uD83D\uDE00\n" gives "Tom".
     */
    public static String sanitize(String name) {
        // name must not be null. Both halves of every surrogate pair are dropped, so no lone half
        // is left.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isISOControl(c) && !Character.isSurrogate(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The token the PHP APIs check: SHA-1 of the parameters sorted by name as "k=v&k=v" followed
     * by the key.
     */
    public static String sign(java.util.Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // Names sort by String compareTo, so "B" comes before "a". For {b=2, a=1} and key "k", the
        // text hashed is "a=1&b=2k". A null value is written as "null".
        for (String name : new java.util.TreeSet<>(params.keySet())) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(name).append('=').append(params.get(name));
        }
        return StringUtil.hash(sb.append(key).toString(), "SHA-1");
    }

    /**
     * A link without a scheme is taken as http; no link (a page given as HTML content) stays "".
     */
    public static String resolveUrl(String url) {
        if (isEmpty(url)) {
            return "";
        }
        // A link that already has a scheme, such as https, is kept as it is.
        if (url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }
}
