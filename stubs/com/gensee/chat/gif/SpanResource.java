// Stand-in for the Gensee emoticon resources: the stand-in has no emoticon images, so the map is empty and text stays plain.
package com.gensee.chat.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SpanResource {
    private SpanResource() {
    }

    public static Map<String, Drawable> getBrowMap(Context context) {
        return new LinkedHashMap<>();
    }

    public static SpannableString convetToSpan(String text, Context context) {
        return new SpannableString(text);
    }
}
