/*
 * Renames a student through ModStuNameAct and checks the form request and the broadcast that
 * follows. The intent supplies the student's id, current name and role. The new name is typed with
 * surrounding spaces and an emoji, saved from the title bar's right button, and the test waits for
 * the activity to finish. The decoded request body must hold the trimmed name without the emoji,
 * the unchanged role and the id, and the last broadcast must carry the ManagerStuAct action.
 */
package com.dalsalix.messenger.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.List;

import unnamed.LocalApi;

/** A renamed student keeps its role, loses what a name may not hold, and the list reloads. */
@RunWith(RobolectricTestRunner.class)
public class ModStuNameActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Test
    public void theCleanedNameIsSavedAndTheListToldToReload() throws Exception {
        // The server answers the save with errorCode 0.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModStuNameAct.class)
                .putExtra("stuId", "s1").putExtra("stuName", "Li Lei").putExtra("stuRole", "爸爸");
        final ModStuNameAct activity = Robolectric.buildActivity(ModStuNameAct.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.parent_reg_stu_name_et)).setText(" Lei Lei\uD83D\uDE00 ");
        // The text set above has a leading and a trailing space and a surrogate-pair emoji, none
        // of which the saved name may keep.
        activity.findViewById(R.id.titlebar_rightbutton).performClick();
        LocalApi.await(activity::isFinishing);

        // The form body is URL-decoded before it is searched, so the Chinese role text and the
        // inner space compare as typed.
        String body = URLDecoder.decode(server.takeRequest().getBody().readUtf8(), "UTF-8");
        // The alias may be followed by another field or end the body; either way it must be
        // exactly Lei Lei.
        assertTrue(body.contains("alias=Lei Lei&") || body.endsWith("alias=Lei Lei"));
        assertTrue(body.contains("role=爸爸"));
        assertTrue(body.contains("student_id=s1"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast must carry the action that tells the student list to reload.
        assertEquals("com.dalsalix.xmpp.ManagerStuAct.ACTION", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
