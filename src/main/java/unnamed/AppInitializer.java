/*
 * Initializes the preference singleton first, then runs one more startup step with the same
 * context.
 */
package unnamed;

import android.content.Context;

public class AppInitializer {

    public static void init(Context context){
        PreferenceUtils.init(context);
        xj.a().a(new xh(context));
    }

}
