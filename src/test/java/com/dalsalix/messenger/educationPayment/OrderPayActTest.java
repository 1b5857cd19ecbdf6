/*
 * Opens the payment screen for a 100 yuan order after the fee-rate request has answered. A pay
 * channel is picked and the final pay button pressed, which sends a trade-id clearing call and
 * then a pay request. The pay request carries the channel's paytype. Stubbed Alipay and WeChat
 * answers decide whether the screen finishes with a cancelled or a paid toast. A channel with a
 * nonzero rate shows its fee and asks for confirmation in a dialog before paying.
 */
package com.dalsalix.messenger.educationPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalsalix.xmpp.wxapi.WXPayEntryActivity;
import com.dttpay.jiaofutong.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocalApi;

/** Paying an order with the channel the parent picks; the pay answer decides the result. */
@RunWith(RobolectricTestRunner.class)
public class OrderPayActTest {

    /**
     * Alipay and WeChat charge no rate, while the union channel's rate of 0.006 on 100 adds 0.6,
     * giving the 100.6 checked in the fee test.
     */
    private static final String RATES = "{\"errorCode\":0,\"data\":{\"aliPay\":{\"rate\":0,\"amount\":100},"
            + "\"wechatPayfee\":{\"rate\":0,\"amount\":100},"
            + "\"unionPayfee\":{\"rate\":0.006,\"amount\":100.6}}}";

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    /**
     * The stub answers are static, so they are reset after every test; tests that do not set an
     * answer get the Alipay answer that ends as cancelled in the first test.
     */
    @After
    public void tearDown() throws Exception {
        PayTask.setAnswer("6001");
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
    }

    /**
     * The extras give a trade amount of "100", which the rates above are applied to.
     */
    private OrderPayAct open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderPayAct.class)
                .putExtra("studentId", "55").putExtra("studentOrderId", "9").putExtra("orderNo", "NO-7")
                .putExtra("tradeAmount", "100").putExtra("tradeDetail", "Books");
        final OrderPayAct activity = Robolectric.buildActivity(OrderPayAct.class, intent).setup().get();
        // feeInfo.code turns 0 only after the rates response, the first one queued by each test,
        // has been parsed.
        LocalApi.await(() -> activity.feeInfo.code == 0);
        return activity;
    }

    private void payWithAlipay(OrderPayAct activity) throws Exception {
        // The first answer is for the clearTradeid call, and the second is the pay answer whose
        // html value is passed to the Alipay stub.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"tradeid\":\"T1\",\"html\":\"order-info\"}}"));
        // Selecting the Alipay checkbox sets paytype=2 on the pay request.
        activity.findViewById(R.id.opCbxAli).performClick();
        activity.findViewById(R.id.opFinalPay).performClick();
    }

    @Test
    public void anAlipayPaymentNobodyConfirmedIsNotShownPaid() throws Exception {
        server.enqueue(new MockResponse().setBody(RATES));
        final OrderPayAct activity = open();
        // With these rates the opLinearJh row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.opLinearJh).getVisibility());

        payWithAlipay(activity);
        // The screen finishes after the stub's answer comes back, whether or not it was a success.
        LocalApi.await(activity::isFinishing);

        // The reset Alipay answer is shown as a cancellation and not as a payment.
        assertEquals("支付已取消！", ShadowToast.getTextOfLatestToast());
        assertEquals("/app/feeRate.php", server.takeRequest().getRequestUrl().encodedPath());
        assertEquals("/studentOrder/clearTradeid", server.takeRequest().getRequestUrl().encodedPath());
        // The third request is the pay call, and its form body is read as UTF-8 text.
        String pay = server.takeRequest().getBody().readUtf8();
        assertTrue(pay.contains("paytype=2"));
        assertTrue(pay.contains("eAccountType=300"));
    }

    @Test
    public void aWechatPaymentConfirmedByWechatIsShownPaid() throws Exception {
        // Set before the screen opens so the WeChat entry activity reports success; tearDown puts
        // back the cancel answer.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        server.enqueue(new MockResponse().setBody(RATES));
        final OrderPayAct activity = open();
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));
        // The html value is itself a JSON string of WeChat request fields, escaped once for JSON
        // and once for Java.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"tradeid\":\"T1\",\"html\":"
                + "\"{\\\"appid\\\":\\\"wx1\\\",\\\"prepayid\\\":\\\"P1\\\",\\\"timestamp\\\":1}\"}}"));

        activity.findViewById(R.id.opCbxWx).performClick();
        activity.findViewById(R.id.opFinalPay).performClick();
        // Paying with WeChat starts an activity instead of finishing straight away.
        LocalApi.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Building the entry activity from the started intent delivers the stubbed pay answer back
        // to the screen.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        LocalApi.await(activity::isFinishing);

        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        server.takeRequest();
        server.takeRequest();
        // The WeChat channel is marked paytype=22 in the pay request.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("paytype=22"));
    }

    @Test
    public void aChannelWithAFeeAsksFirstAndShowsTheFee() throws Exception {
        server.enqueue(new MockResponse().setBody(RATES));
        OrderPayAct activity = open();
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0}"));

        // Choosing the union channel shows its fee at once: 100 × 0.006 = 0.6.
        activity.findViewById(R.id.opCbxUnin).performClick();
        assertEquals("含手续费：0.6元", ((TextView) activity.findViewById(R.id.opFeeAmount)).getText().toString());
        activity.findViewById(R.id.opFinalPay).performClick();
        // Because the rate is not zero, pressing pay opens a confirmation dialog and does not pay
        // yet.
        LocalApi.await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("手续费：¥0.6", ((TextView) dialog.findViewById(R.id.feeDialogFeeCost)).getText().toString());
        assertEquals("总金额：¥100.6", ((TextView) dialog.findViewById(R.id.feeDialogTotalAmount)).getText().toString());
        assertFalse(activity.isFinishing());
        // Only the rates request and one more have been sent, so no pay request has gone out
        // before confirmation.
        assertEquals(2, server.getRequestCount());

        // The pay answer is queued only now, so nothing can take it until the dialog is confirmed.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"tradeid\":\"T1\",\"html\":\"order-info\"}}"));
        dialog.findViewById(R.id.feeDialogPay).performClick();
        // Confirming closes the dialog first; the pay request follows asynchronously, which is why
        // the request count is polled.
        assertFalse(dialog.isShowing());
        LocalApi.await(() -> server.getRequestCount() == 3);
    }
}
