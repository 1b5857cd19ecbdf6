// Stand-in for a view class of the Baidu map SDK (obfuscated name N) that the app hides inside a MapView; the stand-in MapView holds none.
package com.baidu.platform.comapi.map;

import android.content.Context;
import android.view.View;

public class N extends View {
    public N(Context context) {
        super(context);
    }
}
