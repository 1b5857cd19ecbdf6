/*
 * Holds an account's identity, login and avatar fields and converts them to and from JSON.
 * fromJson copies only the keys present in the object, so a missing key leaves the field's earlier
 * value in place. The password read in goes through encryptPassword, which removes a marker
 * substring and AES-decrypts the hex that remains. toJson writes back only non-empty fields, under
 * snake_case keys for the two image fields, and emits the password in the decrypted form held in
 * the field.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class AccountInfo2 extends JsonBody<AccountInfo2>
{
    public String jid;
    public String account;
    public String username;
    public String password;
    public String imageUrl;
    // local path
    public String imageLocal;

    public AccountInfo2()
    {
    }

    /**
     * Copies each field reference from obj, so obj must not be null; the strings themselves are
     * shared, which is harmless because Java strings are immutable.
     */
    public AccountInfo2(AccountInfo2 obj)
    {
        jid = obj.jid;
        account = obj.account;
        username = obj.username;
        password = obj.password;
        imageUrl = obj.imageUrl;
        imageLocal = obj.imageLocal;
    }

    // strips the marker from the stored value and decrypts it
    static private String encryptPassword(String password)
    {
        String key = "ENCRYPTION_KEY_PLACEHOLDER";
        // replace removes every occurrence of the marker anywhere in the value, not just at the
        // start or end, before the hex text reaches the AES helper.
        password = password.replace("###&&*&&#*#", "");
        return CryptoUtils2.aesDecryptHex(key, password);
    }

    /**
     * Returns this so a call can be chained after construction; a key that is absent leaves the
     * matching field untouched rather than clearing it.
     */
    public AccountInfo2 fromJson(JSONObject jsonObj)
    {
        if (jsonObj.has("jid")) {
            jid = jsonObj.optString("jid");
        }
        if (jsonObj.has("account")) {
            account = jsonObj.optString("account");
        }
        if (jsonObj.has("username")) {
            username = jsonObj.optString("username");
        }
        if (jsonObj.has("password")) {
            // The field keeps the decrypted result, so a later toJson writes that plain value and
            // not the stored form that was read.
            password = encryptPassword(jsonObj.optString("password"));
        }
        if (jsonObj.has("image_url")) {
            imageUrl = jsonObj.optString("image_url");
        }
        if (jsonObj.has("image_local")) {
            imageLocal = jsonObj.optString("image_local");
        }
        return this;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject jsonObj = new JSONObject();

        // JSONObject.put declares JSONException; the catch only prints it, and the object is
        // returned with whatever keys were added before the failure.
        try {
            if (!TextUtils.isEmpty(jid)) {
                jsonObj.put("jid", jid);
            }
            if (!TextUtils.isEmpty(account)) {
                jsonObj.put("account", account);
            }
            if (!TextUtils.isEmpty(username)) {
                jsonObj.put("username", username);
            }
            if (!TextUtils.isEmpty(password)) {
                jsonObj.put("password", password);
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                jsonObj.put("image_url", imageUrl);
            }
            if (!TextUtils.isEmpty(imageLocal)) {
                jsonObj.put("image_local", imageLocal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObj;
    }
}
