// Stand-in for the Gensee emoticon resources: it keeps the emoticons the app hands it (text to picture) for the smiley panel; chat text itself stays plain.
package com.gensee.chat.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SpanResource {
    private static final Map<String, Drawable> browMap = new LinkedHashMap<>();

    private SpanResource() {
    }

    public static void setBrowMap(Map<String, Drawable> map) {
        browMap.clear();
        browMap.putAll(map);
    }

    public static Map<String, Drawable> getBrowMap(Context context) {
        return new LinkedHashMap<>(browMap);
    }

    /**
     * Unlike Gensee's, this adds no emoticon pictures.
     */
    public static SpannableString convetToSpan(String text, Context context) {
        return new SpannableString(text);
    }
}
