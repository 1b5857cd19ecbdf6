/*
 * Loads BindRecordAct against a MockWebServer that answers with two recharge records, then checks
 * how the list shows them and what was requested. The test waits for the adapter to hold two rows,
 * inflates the second to read its description and amount, and expects the empty-state image to be
 * hidden. Finally it checks the request path and the xsid query parameter.
 */
package com.dalsalix.messenger.ui.personal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LocalApi;

/** The recharge history of the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class BindRecordActTest {

    /**
     * Supplies the MockWebServer the activity's requests reach.
     */
    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Test
    public void listsTheRechargesTheServerHolds() throws Exception {
        // The second record's amount, 20.5, has a fraction, so the displayed text can be checked
        // for it.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"rechargeList\":["
                + "{\"description\":\"card 1234\",\"amount\":50,\"changedTime\":\"2026-09-01 10:00\"},"
                + "{\"description\":\"card 5678\",\"amount\":20.5,\"changedTime\":\"2026-09-02 11:00\"}]}}"));

        BindRecordAct activity = Robolectric.buildActivity(BindRecordAct.class).setup().get();
        final ListView list = activity.findViewById(R.id.listview_bind_record);
        // The adapter fills only after the response is parsed, so the count is polled.
        LocalApi.await(() -> list.getAdapter().getCount() == 2);

        // Index 1 is the second record; this list has no header offset applied.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("card 5678", ((TextView) second.findViewById(R.id.tv_record_description)).getText().toString());
        assertEquals("20.5", ((TextView) second.findViewById(R.id.tv_record_amount)).getText().toString());
        // With records present, the empty-state image must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_empty).getVisibility());
        RecordedRequest request = server.takeRequest();
        assertEquals("/live/myRechargeHistory.do", request.getRequestUrl().encodedPath());
        // The request must carry xsid-1 as its xsid parameter.
        assertEquals("xsid-1", request.getRequestUrl().queryParameter("xsid"));
    }
}
