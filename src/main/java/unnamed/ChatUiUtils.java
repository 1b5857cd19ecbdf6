package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.gensee.chat.gif.SpanResource;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chat resources of the live class.
 */
public class ChatUiUtils {

    /**
     * Hands the chat emoticons to the Gensee chat: each brow_ and emotion_ picture, keyed by its
     * _cn string (paired by name, as AppResources asks).
     */
    public static void init(Context context) {
        Resources resources = context.getResources();
        // A LinkedHashMap keeps entries in the order getFields returns them, and that order is not
        // fixed.
        Map<String, Drawable> browMap = new LinkedHashMap<String, Drawable>();
        try {
            // Reflection over the public fields means a new brow_ or emotion_ drawable needs only
            // a matching _cn string.
            for (Field field : AppResources.Drawables.class.getFields()) {
                String name = field.getName();
                if (name.startsWith("brow_") || name.startsWith("emotion_")) {
                    // A drawable without its _cn string throws NoSuchFieldException, and init then
                    // fails with IllegalStateException.
                    int textId = AppResources.StringRes.class.getField(name + "_cn").getInt(null);
                    browMap.put(resources.getString(textId), resources.getDrawable(field.getInt(null)));
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SpanResource.setBrowMap(browMap);
    }
}
