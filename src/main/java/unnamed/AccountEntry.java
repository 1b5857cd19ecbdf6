/*
 * Builds an account record from a JSON object that may use either descriptive keys or the
 * one-letter keys a to e, taking the descriptive key whenever it is present. A password carrying a
 * fixed marker is decrypted before it is stored. Any exception while parsing is printed, and the
 * partly filled entry is still returned.
 */
package unnamed;

import org.json.JSONObject;

public class AccountEntry {
    public String account;
    public String password;
    public String imagePath;
    public String localImagePath;
    public int sortId;

    /**
     * Each field falls back to its short key only when the long key is absent. When neither key
     * exists, optString gives an empty string and optInt gives 0.
     */
    public static AccountEntry fromJson(JSONObject obj) {
        AccountEntry entry = new AccountEntry();

        try {
            if (obj.has("account")) {
                entry.account = obj.optString("account");
            } else {
                entry.account = obj.optString("a");
            }

            if (obj.has("pwd")) {
                entry.password = obj.optString("pwd");
            } else {
                entry.password = obj.optString("b");
            }

            // A password carrying this marker is stored encrypted
            if (entry.password.indexOf("###&&*&&#*#") >= 0) {
                entry.password = decryptPassword(entry.password);
            }

            if (obj.has("imagePath")) {
                entry.imagePath = obj.optString("imagePath");
            } else {
                entry.imagePath = obj.optString("c");
            }

            if (obj.has("localImagePath")) {
                entry.localImagePath = obj.optString("localImagePath");
            } else {
                entry.localImagePath = obj.optString("d");
            }

            if (obj.has("sortId")) {
                entry.sortId = obj.optInt("sortId");
            } else {
                entry.sortId = obj.optInt("e");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Removes every occurrence of the marker, then passes what is left, with a fixed key, to
     * CryptoUtils2.aesDecryptHex.
     */
    private static String decryptPassword(String password) {
        password = password.replace("###&&*&&#*#", "");
        return CryptoUtils2.aesDecryptHex("YOUR_PASSWORD_KEY", password);
    }
}
