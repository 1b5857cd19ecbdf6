/*
 * Checks the settings screen's version check against the stub servers: a tap on the update row
 * either shows a toast or opens an UpdateDialog. StubServersRule starts the servers and clears the
 * session around each test. AppServicesStub.releases is a static file that outlives each test, so
 * a test may point it at its own release list. The @After method always puts it back on the
 * shipped list.
 */
package com.dalsalix.messenger.ui.personal;

import static org.junit.Assert.assertEquals;
import static stubserver.StubServersRule.await;

import android.app.Dialog;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServicesStub;
import stubserver.StubServersRule;
import unnamed.UpdateDialog;

/** The settings screen's update check against the stub API server and its releases. */
@RunWith(RobolectricTestRunner.class)
public class SettingActTest {

    /**
     * Each test starts from a signed-out app with the stub servers running, and they are stopped
     * again afterwards.
     */
    @Rule
    public final StubServersRule servers = new StubServersRule();

    /**
     * The per-test release list is written here, and the folder is deleted after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void shippedReleases() {
        // Without this reset, the next test would read a temp file that has already been deleted.
        AppServicesStub.releases = new File("stubs/releases.txt");
    }

    @Test
    public void updateCheckWithoutANewReleaseSaysTheAppIsUpToDate() throws Exception {
        SettingAct settings = Robolectric.setupActivity(SettingAct.class);

        settings.findViewById(R.id.rl_update_version).performClick();

        // The check's reply arrives asynchronously, so await keeps idling the main looper until
        // the up-to-date toast is the latest one.
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateCheckWithANewerReleasePromptsWithItsNotes() throws Exception {
        // The release list is a single tab-separated line for the app's package with version 9.0.
        // Its last field is the notes text, which the dialog must show.
        AppServicesStub.releases = folder.newFile("releases.txt");
        Files.write(AppServicesStub.releases.toPath(),
                "com.dttpay.jiaofutong\t9.0\t1\t\t缴费页面更快了\n".getBytes(StandardCharsets.UTF_8));
        SettingAct settings = Robolectric.setupActivity(SettingAct.class);

        settings.findViewById(R.id.rl_update_version).performClick();

        // Waits until the latest dialog is an UpdateDialog before reading its detail view.
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("缴费页面更快了", ((TextView) prompt.findViewById(R.id.tvDetail)).getText().toString());
    }
}
