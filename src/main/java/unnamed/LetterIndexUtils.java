/*
 * Builds the uppercase pinyin of a contact's best available name and the single index letter
 * derived from it.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;

public class LetterIndexUtils {

    public static String allLetterKey = "AllLetter";
    public static String firstLetterKey = "FirstLetter";

    /**
     * Uses the first non-empty of displayName, account and remark; if all are empty or conversion
     * fails, the result is "#".
     */
    public static HashMap<String, String> buildLetterIndex(AppContextHolder context, String displayName, String account, String remark) {
        String pinyin = "#";
        try {
            if (!TextUtils.isEmpty(displayName)) {
                pinyin = context.toPinyin(displayName).toUpperCase();
            } else if (!TextUtils.isEmpty(account)) {
                pinyin = context.toPinyin(account).toUpperCase();
            } else if (!TextUtils.isEmpty(remark)) {
                pinyin = context.toPinyin(remark).toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pinyin = "#";
        }
        // Example: "ZHANG" gives "Z", while "9TEAM" or "#" gives "#".
        String firstLetter = pinyin.substring(0, 1).matches("[A-Z]") ? pinyin.substring(0, 1).toUpperCase() : "#";
        HashMap<String, String> map = new HashMap<>();
        map.put(allLetterKey, pinyin);
        map.put(firstLetterKey, firstLetter );
        return map;
    }

}
