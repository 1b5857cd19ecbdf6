/*
 * Same Weex page host as its parent, started through its own launcher so that a child page opens
 * as a separate activity class.
 */
package com.taobao.weex.bug;

import android.content.Context;
import android.content.Intent;

public class WeexChildPageActivity extends WeexActivity {
    public static void startChildPage(Context context, String weexData) {
        Intent intent = new Intent(context, WeexChildPageActivity.class);
        intent.putExtra("weexData", weexData);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
