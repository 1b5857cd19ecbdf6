package com.dalsalix.messenger.ui.personal;

import static stubserver.StubServersRule.await;

import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServersRule;

/** J46: the settings screen's update check against the stub API server, which publishes no release. */
@RunWith(RobolectricTestRunner.class)
public class SettingActTest {

    @Rule
    public final StubServersRule servers = new StubServersRule();

    @Test
    public void updateCheckWithoutANewReleaseSaysTheAppIsUpToDate() throws Exception {
        SettingAct settings = Robolectric.setupActivity(SettingAct.class);

        settings.findViewById(R.id.rl_update_version).performClick();

        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
