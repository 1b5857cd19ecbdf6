/*
 * Checks how Weex pages are started. WeexActivity.start launches a new task from the application
 * with the page path in "weexData". The static WeexActivity.instance points at the live screen
 * until it is destroyed. backToRootVc("child") opens WeexChildPageActivity on the my-child page
 * path.
 */
package com.taobao.weex.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalsalix.weex.WeexAppInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Weex pages open in their own screens; the pay-select page is the one Alipay is paid from. */
@RunWith(RobolectricTestRunner.class)
public class WeexActivityTest {

    @Test
    public void paySelectPageOpensAndIsThePayingScreenUntilClosed() {
        Application app = RuntimeEnvironment.getApplication();
        // The pay-select page is found by swapping the file name in the pay list path, so both
        // share one directory.
        String page = WeexPagePaths.getInstance().getPayListPath().replace("payList.js", "paySelect.js");

        WeexActivity.start(app, page);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(page, started.getStringExtra("weexData"));
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<WeexActivity> controller = Robolectric.buildActivity(WeexActivity.class, started).setup();
        // After setup, the static instance is the screen that was just created.
        assertSame(controller.get(), WeexActivity.instance);

        controller.destroy();
        // Destroying the screen sets the static instance back to null.
        assertNull(WeexActivity.instance);
    }

    @Test
    public void pageGoingBackToTheChildRootOpensMyChildren() {
        Application app = RuntimeEnvironment.getApplication();

        new WeexAppInfoModule().backToRootVc("child");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexChildPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(WeexPagePaths.getInstance().getMyChildPath(), started.getStringExtra("weexData"));
        assertTrue(WeexPagePaths.getInstance().getMyChildPath().endsWith("/weex/views/mine/myChild.js"));
    }
}
