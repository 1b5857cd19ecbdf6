/*
 * Contract for a tab header: set a label with a highlight flag or an icon resource, and read back
 * the icon and title.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface TabHeader {

    public void setLabel(String label, boolean highlighted);

    public void setIconResource(int iconResource);

    Drawable getIcon();

    String getTitle();
}
