// Stand-in for the Gensee chat input: an EditText whose text is sent as both the plain and the rich chat text (the stand-in has no emoticon images).
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ChatEditText extends EditText {
    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts an emoticon's text in at the cursor; with no emoticon images here, the second argument
     * (which image) is not used.
     */
    public void insertAvatar(String emoticon, int image) {
        getText().insert(Math.max(0, getSelectionStart()), emoticon);
    }

    public String getChatText() {
        return getText().toString();
    }

    public String getRichText() {
        return getText().toString();
    }
}
