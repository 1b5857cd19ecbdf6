/*
 * Runs binding a child from start to finish. IncreaseChildInfoAct submits the ID card and name,
 * and the first queued reply carries one school and one class. When ChildCheckInfoAct starts, the
 * first row of each chooser is picked, and the commit button sends the bind, after which
 * ChildInfoListAct must start. Three replies are queued in the order the screens request them; the
 * second recorded request is decoded to check the bind form.
 */
package com.dalsalix.messenger.ui.childInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;

import unnamed.LocalApi;

/** Checking a child by ID card and name, picking its school and class, and binding it. */
@RunWith(RobolectricTestRunner.class)
public class IncreaseChildInfoActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    /**
     * Opens the chooser dialog of the given view id and clicks its first row; used for both school
     * and class.
     */
    private static void pickFirstRow(android.app.Activity activity, int chooser) throws Exception {
        activity.findViewById(chooser).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.layout_choose_content)).getChildAt(0).performClick();
    }

    @Test
    public void aCheckedChildIsBoundToThePickedSchoolAndClass() throws Exception {
        // First reply: the check call's result, whose one school and one class are the rows the
        // choosers offer.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{"
                + "\"school\":[{\"orgCode\":\"S1\",\"orgName\":\"First School\"}],"
                + "\"class\":[{\"classId\":\"C7\",\"className\":\"Class 7\",\"gradeName\":\"Grade 3\"}]}}"));
        // Answers the later requests in order; the bind is the second request the server sees.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"status\":1}}"));
        final IncreaseChildInfoAct increase = Robolectric.buildActivity(IncreaseChildInfoAct.class).setup().get();
        ((EditText) increase.findViewById(R.id.et_input_child_idcard)).setText("110101201001011234");
        ((EditText) increase.findViewById(R.id.et_input_child_name)).setText("Li Lei");

        increase.findViewById(R.id.btn_submit_add_child).performClick();
        // peekNextStartedActivity waits without consuming, so getNextStartedActivity on the next
        // line still returns the intent.
        LocalApi.await(() -> shadowOf(increase).peekNextStartedActivity() != null);
        Intent check = shadowOf(increase).getNextStartedActivity();
        final ChildCheckInfoAct activity = Robolectric.buildActivity(ChildCheckInfoAct.class, check).setup().get();
        assertEquals("Li Lei", ((TextView) activity.findViewById(R.id.tv_child_check_name)).getText().toString());
        pickFirstRow(activity, R.id.rl_choose_school);
        pickFirstRow(activity, R.id.rl_choose_class);
        assertEquals("First School", ((TextView) activity.findViewById(R.id.tv_child_check_school)).getText().toString());
        assertEquals("Class 7", ((TextView) activity.findViewById(R.id.tv_child_check_class)).getText().toString());

        activity.findViewById(R.id.btn_commit_check_child).performClick();
        LocalApi.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ChildInfoListAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Drops the first request so the next takeRequest returns the bind.
        server.takeRequest();
        // Decoding undoes the form body's percent escapes before the contains checks.
        String bind = URLDecoder.decode(server.takeRequest().getBody().readUtf8(), "UTF-8");
        assertTrue(bind.contains("orgCode=S1"));
        assertTrue(bind.contains("classId=C7"));
        assertTrue(bind.contains("idNo=110101201001011234"));
    }
}
