package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Layout-inflater factory of the skin feature: views are inflated as usual (onCreateView leaves
 * them to the inflater), and applySkin() applies the skin attributes recorded for them.
 */
public class SkinInflaterFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Returning null lets the inflater create the view itself; a non-null view here would
        // replace normal inflation for every tag.
        return null;
    }

    /**
     * The app defines no skin attribute (SkinAttribute has no subclass), so none is recorded and
     * there is nothing to apply.
     */
    public void applySkin() {
    }
}
