/*
 * Inherits all sending from FileMessageSender unchanged and keeps its own reference to the same
 * context.
 */
package unnamed;

import android.content.Context;

public class CompatMessageHandler extends FileMessageSender
{
    private Context context2;

    public CompatMessageHandler(Context context)
    {
        super(context);
        this.context2 = context;
    }
}
