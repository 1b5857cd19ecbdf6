/*
 * Loads the student order list from a local API and renders a row from the list adapter. Tapping
 * that row's pay button makes the screen ask for the order's status before opening the payment
 * screen. The server answers are queued in the order the requests are sent. One test covers a free
 * order, which opens payment straight away. The other covers an order held by another parent,
 * which needs a countdown dialog and an unlock call first.
 */
package com.dalsalix.messenger.educationPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.LocalApi;

/** The order list, and paying an order from it once the server says it is free. */
@RunWith(RobolectricTestRunner.class)
public class EducationPayControllerActTest {

    @Rule
    public final LocalApi api = new LocalApi();
    /**
     * The rule owns the server, and each queued response answers the next request that reaches it,
     * in order.
     */
    private final MockWebServer server = api.server;

    @Test
    public void listsTheOrdersAndOpensPaymentForAFreeOrder() throws Exception {
        // This is a single payable order. The fields later checked in the pay intent are orderNo,
        // totalAmount and payGateType.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"list\":[{\"feeName\":\"Books\","
                + "\"status\":1,\"payGateType\":200,\"endTime\":\"2099-12-31\",\"orderNo\":\"NO-7\",\"editable\":false,"
                + "\"studentId\":55,\"studentName\":\"Li Lei\",\"totalAmount\":80,\"studentOrderId\":\"9\"}]}}"));
        // orderStatus 0 is the status answer that lets payment go ahead without a dialog.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"orderStatus\":0,\"uts\":1}}"));

        final EducationPayControllerAct activity = Robolectric.buildActivity(EducationPayControllerAct.class).setup().get();
        // The list loads asynchronously, and the adapter count is what the row below depends on.
        LocalApi.await(() -> activity.orderAdapter.getCount() == 1);
        // The row is built straight from the adapter, so the check does not depend on the list
        // view laying out its children.
        View row = activity.orderAdapter.getView(0, null, activity.payListView);
        assertEquals("Books", ((TextView) row.findViewById(R.id.payOrderItemTitle)).getText().toString());
        // The amount is formatted as a decimal, so a totalAmount of 80 shows as ¥80.0.
        assertEquals("¥80.0", ((TextView) row.findViewById(R.id.payOrderItemAmount)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.payOrderItem2Pay).getVisibility());

        // Pressing pay sends the status request, the second one queued.
        row.findViewById(R.id.payOrderItem2Pay).performClick();
        LocalApi.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The order's fields are passed on to OrderPayAct as extras; the amount goes as the string
        // "80.0" and not as the raw number.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPayAct.class.getName(), pay.getComponent().getClassName());
        assertEquals("NO-7", pay.getStringExtra("orderNo"));
        assertEquals("80.0", pay.getStringExtra("tradeAmount"));
        assertEquals(200, pay.getIntExtra("payGateType", 0));
        RecordedRequest list = server.takeRequest();
        assertEquals("/studentOrder/getAllStudentOrders", list.getRequestUrl().encodedPath());
        // The list request carries the session id in an xsid header, which this test expects to be
        // xsid-1.
        assertEquals("xsid-1", list.getHeader("xsid"));
        assertEquals("/studentOrder/getOrderStatus", server.takeRequest().getRequestUrl().encodedPath());
    }

    @Test
    public void anOrderLockedByAnotherParentCanBeTakenOverAfterTheCountdown() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"list\":[{\"feeName\":\"Books\","
                + "\"status\":1,\"endTime\":\"2099-12-31\",\"orderNo\":\"NO-7\",\"editable\":false,"
                + "\"studentId\":55,\"totalAmount\":80,\"studentOrderId\":\"9\"}]}}"));
        // A status of 150 with a lastoperator name is the answer that brings up the lock dialog
        // instead of payment.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"orderStatus\":150,\"lastoperator\":\"p2@ime\"}}"));
        // This answer is for the unlock request sent when the user takes the order over.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        final EducationPayControllerAct activity = Robolectric.buildActivity(EducationPayControllerAct.class).setup().get();
        LocalApi.await(() -> activity.orderAdapter.getCount() == 1);

        activity.orderAdapter.getView(0, null, activity.payListView).findViewById(R.id.payOrderItem2Pay).performClick();
        LocalApi.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog lock = ShadowDialog.getLatestDialog();
        Button takeOver = lock.findViewById(R.id.orderUnlockPay);
        // The take-over button starts disabled, with a label that counts down the seconds.
        assertFalse(takeOver.isEnabled());
        // The pattern allows a single digit from 1 to 9, so the countdown must be under ten
        // seconds when the dialog first shows.
        assertTrue(takeOver.getText().toString().matches("[1-9]秒后可更换支付者"));
        // The paused main looper's clock is moved forward 11 seconds, which is past any count the
        // pattern allows, so the countdown finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(takeOver.isEnabled());
        // When the count ends, the button is enabled and its label switches to the take-over text.
        assertEquals("换我支付", takeOver.getText().toString());

        takeOver.performClick();
        LocalApi.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // After a successful unlock, the same payment screen opens as for a free order.
        assertEquals(OrderPayAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first two requests are the list and the status calls, so they are skipped before
        // checking the third.
        server.takeRequest();
        server.takeRequest();
        assertEquals("/studentOrder/userUnlockOrder", server.takeRequest().getRequestUrl().encodedPath());
    }
}
