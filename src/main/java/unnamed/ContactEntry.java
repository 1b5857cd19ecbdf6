/*
 * Contact record used in sorted lists. compareTo orders contacts by sortKey, with "@" first and
 * "#" last.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 联系人信息管理
 *
 */

public class ContactEntry implements Serializable, Comparable {
    public String name;
    public String avatar;
    public String remark;
    public String pinyin;
    public String email;
    public String phone;
    public String sortLetter;
    public int sortType = GroupDatabaseHelper.ROLE_MEMBER;    //显示的类型标识
    public String sortKey;    //排序的标准

    @Override
    public int compareTo(Object another) { //比较排序;
        // another must be a ContactEntry, and when this key is non-empty its sortKey must be
        // non-null, since it is dereferenced.
        ContactEntry diff = (ContactEntry) another;
        // An empty or null key on this entry always yields 1, placing it after the other.
        int result = 1;
        if (!TextUtils.isEmpty(this.sortKey)) {
            // "@" entries go first and "#" entries go last; other keys, and two equal keys, use
            // plain string order.
            if (!this.sortKey.equals(diff.sortKey) && (this.sortKey.equals("@") || diff.sortKey.equals("#"))) {
                result = -1;
            } else if (!this.sortKey.equals(diff.sortKey) && (this.sortKey.equals("#") || diff.sortKey.equals("@"))) {
                result = 1;
            } else {
                result = this.sortKey.compareTo(diff.sortKey);
            }
        }
        return result;
    }
}
