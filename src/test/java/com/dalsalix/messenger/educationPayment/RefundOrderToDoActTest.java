/*
 * Opens the refunded-order screen with an order's ids. The screen loads the order from a local API
 * and fills its labels from the answer. The test waits for the refunded status text, then compares
 * each field with the response. It also checks that the pay button is hidden and that the single
 * request carried the session header.
 */
package com.dalsalix.messenger.educationPayment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;

import unnamed.LocalApi;

/** The detail of a refunded order. */
@RunWith(RobolectricTestRunner.class)
public class RefundOrderToDoActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Test
    public void showsTheRefundedOrderFromTheServer() throws Exception {
        // The response has no status field, yet the screen is expected to show the refunded label.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"feeName\":\"Books\","
                + "\"totalAmount\":80,\"cts\":\"2026-09-01\",\"endTime\":\"2026-09-30\",\"studentName\":\"Li Lei\","
                + "\"orgName\":\"First School\",\"className\":\"Class 7\",\"orderNo\":\"NO-7\",\"tradeid\":\"T1\","
                + "\"notes\":\"by rule 3\",\"classId\":\"C7\"}}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefundOrderToDoAct.class)
                .putExtra("studentId", "55").putExtra("studentOrderId", "9").putExtra("orderNo", "NO-7");

        final RefundOrderToDoAct activity = Robolectric.buildActivity(RefundOrderToDoAct.class, intent).setup().get();
        // The status label is the last thing set once the load has finished, so the test waits on
        // its text.
        LocalApi.await(() -> "已退费".equals(text(activity, R.id.opStatus)));

        // totalAmount 80 is shown as the decimal "80.0", without a currency sign.
        assertEquals("80.0", text(activity, R.id.opAmount));
        assertEquals("Books", text(activity, R.id.opFeeName));
        assertEquals("2026-09-01", text(activity, R.id.opCreateTime));
        assertEquals("First School", text(activity, R.id.opSchoolName));
        // The notes field fills the basis label.
        assertEquals("by rule 3", text(activity, R.id.opBasis));
        assertEquals("T1", text(activity, R.id.opTradeId));
        // A refunded order cannot be paid, so its pay button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.opPayBtn).getVisibility());
        // Only one request is sent; it reads the order info and carries the session's xsid header.
        RecordedRequest request = server.takeRequest();
        assertEquals("/studentOrder/getStudentOrderInfo", request.getRequestUrl().encodedPath());
        assertEquals("xsid-1", request.getHeader("xsid"));
    }

    /**
     * Reads a TextView's current text by id; it throws ClassCastException if the id is not a
     * TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
