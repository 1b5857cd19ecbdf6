/*
 * Formats an EditText's contents into groups of four characters separated by spaces, at most four
 * groups. It also shows the clear view only while the field has text. onTextChanged strips the
 * spaces, regroups the text, writes it back with setText and places the cursor. Because setText
 * runs this watcher again, the selfChange flag makes the nested call do nothing.
 */
package com.dalsalix.messenger.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class GroupingTextWatcher implements TextWatcher {
    private String separator = " ";
    private int groupSize = 4;
    private int groupCount = 4;
    private String previousText;
    /**
     * Set just before this watcher writes to the field; the nested onTextChanged that setText
     * causes sees it, clears it and returns.
     */
    private boolean selfChange = false;
    public EditText editText;
    public View clearView;

    public GroupingTextWatcher(EditText editText, View clearContentImg) {
        this.editText = editText;
        this.clearView = clearContentImg;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //进行分隔符自动添加的规则
        String str = s.toString();
        str = str.replace(" ", "");

        //避免递归调用
        if (selfChange) {
            selfChange = false;
        } else {
            int posStart = start;

            if (before == 1 && count == 0) {//删除情况
                // Separators sit at positions 4, 9, 14, and deleting one also removes the
                // character before it: deleting the space in "1234 5678" gives start 4, str
                // "1235678", cursor 3, result "1235 678".
                if (posStart != 0 && (posStart - groupSize) % (groupSize + 1) == 0) {
                    str = (s.toString().substring(0, posStart - 1) + s.toString().substring(posStart, s.length())).replace(" ", "");
                    posStart--;
                }

            } else {
                posStart++;
                // Typing at a separator position moves the cursor past the new separator: typing 5
                // after "1234" gives "1234 5" with the cursor at 6.
                if (start != 0 && (start - groupSize) % (groupSize + 1) == 0) {
                    posStart++;
                }

                // Four groups plus three separators take 19 characters, so a 20th character is cut
                // off.
                if (s.length() == (groupSize + 1) * groupCount) {//组长度已经到达最大
                    str = s.toString().substring(0, s.length() - 1);
                    selfChange = true;
                    editText.setText(str);
                    editText.setSelection((groupSize + 1) * groupCount - 1);
                    return;
                }
            }

            int length = str.length();
            if (length < groupSize) {
                str = str.substring(0, length);

            } else if (length < 2 * groupSize) {
                str = str.substring(0, groupSize) + separator + str.substring(groupSize, length);

            } else if (length < 3 * groupSize) {
                str = str.substring(0, groupSize) + separator + str.substring(groupSize, 2 * groupSize) + separator + str.substring(2 * groupSize, length);

            } else {
                str = str.substring(0, groupSize) + separator + str.substring(groupSize, 2 * groupSize) + separator + str.substring(2 * groupSize, 3 * groupSize) + separator + str.substring(3 * groupSize, length);
            }

            if (posStart > str.length()) posStart = str.length();

            selfChange = true;
            // If the text before the change was empty, the typed text stays as it is and the flag
            // stays set, so the next change is skipped too.
            if (!TextUtils.isEmpty(previousText)) {
                editText.setText(str);
                editText.setSelection(posStart);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (clearView != null) {
            if (s.toString().length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    }
}
