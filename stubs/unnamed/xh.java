// Stand-in for an unidentified obfuscated SDK's configuration (AppInitializer builds it from the context).
package unnamed;

import android.content.Context;

public class xh {
    final Context context;

    public xh(Context context) {
        this.context = context.getApplicationContext();
    }
}
