/*
 * Picks one ViewGroupImpl once by SDK level, below 19 or not; applyStyle forwards a Transition's
 * value, or null, to it.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

public class ViewGroupUtil {

    private static ViewGroupImpl impl;

    static {
        if (Build.VERSION.SDK_INT < 19) {
            impl = new Api14ViewGroupBinder();
        } else {
            impl = new ModernViewGroupImpl();
        }
    }

    public static void applyStyle(ViewGroup viewGroup, Transition styles) {
        impl.apply(viewGroup, styles == null ? null : styles.value);
    }
}
