/*
 * Serves one canned student-info reply through the MockWebServer owned by LocalApi and checks the
 * student manager screen. The screen shows the total count and one ViewPager page per student.
 * Tapping the name area of the shown page starts ModStuNameAct with that student's id and role.
 * The test then confirms which API path the screen requested.
 */
package com.dalsalix.messenger.ui.stu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.personal.ModStuNameAct;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LocalApi;

/** The parent's students, one page each, and renaming the one shown. */
@RunWith(RobolectricTestRunner.class)
public class ManagerStuActTest {

    /**
     * The LocalApi rule owns the MockWebServer. The field below is only a shorter handle to it.
     */
    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Test
    public void pagesThroughTheStudentsAndOpensRenaming() throws Exception {
        // The reply has errorCode 0 and two entries under data.students. The first entry's alias
        // and class_name are what the first page must show.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"students\":["
                + "{\"student_id\":\"s1\",\"alias\":\"Li Lei\",\"role\":\"爸爸\",\"school_name\":\"First School\",\"class_name\":\"Class 7\"},"
                + "{\"student_id\":\"s2\",\"alias\":\"Han Mei\",\"role\":\"妈妈\",\"school_name\":\"First School\",\"class_name\":\"Class 2\"}]}}"));

        final ManagerStuAct activity = Robolectric.buildActivity(ManagerStuAct.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.manage_stu_vp);
        // The reply is parsed asynchronously, and only then is the adapter set and pages created.
        // Reading children earlier would find none.
        LocalApi.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);

        // The total count matches the two entries in the students array.
        assertEquals("2", ((TextView) activity.findViewById(R.id.manage_stu_total_num)).getText().toString());
        View page = pager.getChildAt(0);
        assertEquals("Li Lei", ((TextView) page.findViewById(R.id.stu_name)).getText().toString());
        assertEquals("Class 7", ((TextView) page.findViewById(R.id.stu_class)).getText().toString());
        // The click builds the rename intent from the first student: student_id "s1" becomes the
        // "stuId" extra and role becomes the "stuRole" extra.
        page.findViewById(R.id.stu_name_all).performClick();
        Intent rename = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModStuNameAct.class.getName(), rename.getComponent().getClassName());
        assertEquals("s1", rename.getStringExtra("stuId"));
        assertEquals("爸爸", rename.getStringExtra("stuRole"));
        // takeRequest returns the earliest recorded request, which must be the student-info call.
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/ClientPublic/getSuInfo", request.getRequestUrl().encodedPath());
    }
}
