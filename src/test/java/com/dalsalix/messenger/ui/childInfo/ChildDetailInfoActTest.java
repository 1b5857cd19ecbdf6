/*
 * Opens ChildDetailInfoAct with a StudentInfo extra and checks what it shows. The ID card is cut
 * to its first 14 characters plus "...", so 110101201001011234 reads 11010120100101.... The school
 * name follows, and relation 0 reads 爸爸. Picking the second row of the relation chooser must post
 * sid and relation 1 to the local MockWebServer, whose one queued reply reports success, and the
 * label must then read 妈妈.
 */
package com.dalsalix.messenger.ui.childInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.LocalApi;
import unnamed.StudentInfo;

/** A bound child's detail and changing the parent's relation to it. */
@RunWith(RobolectricTestRunner.class)
public class ChildDetailInfoActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    /**
     * The rule owns the server, and the screen's requests get the queued replies in order.
     */
    private final MockWebServer server = api.server;

    @Test
    public void showsTheChildAndChangesTheRelation() throws Exception {
        // Exactly one reply is queued, the one for the relation update.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        StudentInfo child = new StudentInfo();
        child.setSid("s1");
        child.setStudentName("Li Lei");
        child.setIdNo("110101201001011234");
        child.setSchoolName("First School");
        child.setClassName("Class 7");
        child.setRelation(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildDetailInfoAct.class)
                .putExtra("child_detail_info", child);
        final ChildDetailInfoAct activity = Robolectric.buildActivity(ChildDetailInfoAct.class, intent).setup().get();
        final TextView relation = activity.findViewById(R.id.tv_child_detail_relation);
        assertEquals("11010120100101...", ((TextView) activity.findViewById(R.id.tv_child_detail_idcard)).getText().toString());
        assertEquals("First School", ((TextView) activity.findViewById(R.id.tv_child_detail_school)).getText().toString());
        assertEquals("爸爸", relation.getText().toString());

        activity.findViewById(R.id.rl_child_relation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.layout_choose_content)).getChildAt(1).performClick();
        // Row index 1 of the chooser becomes relation=1, and the label changes only after the
        // reply arrives, so it is polled.
        LocalApi.await(() -> "妈妈".equals(relation.getText().toString()));

        // takeRequest returns the first request the server got, the relation update, with a form
        // body holding both fields.
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("sid=s1"));
        assertTrue(body.contains("relation=1"));
    }
}
