/*
 * Feeds canned billing JSON through LocalApi's MockWebServer to OrderApi calls and collects what
 * they post on the session EventBus. A Listener is registered around each test. The calls run
 * synchronously: events are read right after each call without waiting. The tests pin how response
 * fields map onto OrderDetail, FeeRates and PayResultEvent, and which path, header and body fields
 * each request carries. Responses are queued in order, and each call takes the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The billing answers as OrderApi reads them for the order and pay screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderApiTest {

    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;
    /**
     * Filled in posting order, so tests index into it by call order.
     */
    private final List<Object> events = new ArrayList<>();

    public class Listener {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        EventBus.getSessionHandle().register(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered after each test so a finished test's listener stops collecting.
        EventBus.getSessionHandle().unregister(listener);
    }

    @Test
    public void orderDetailKeepsWhatTheScreensRead() throws Exception {
        // The test expects amount from totalAmount, lockStatus from orderStatus, lockerJid from
        // lastOperator, createTime from cts, schoolName from orgName and basis from notes.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"totalAmount\":120.5,"
                + "\"orderStatus\":150,\"lastOperator\":\"p2@ime\",\"unsealed\":false,\"editable\":true,"
                + "\"cts\":\"2026-09-01\",\"orgName\":\"First School\",\"notes\":\"fee rules\",\"paymentType\":2,"
                + "\"detailInfoList\":[{\"detailId\":7,\"userPick\":{\"items\":["
                + "{\"name\":\"pen\",\"option\":{\"mode\":2,\"range\":{\"min\":1,\"max\":3}},\"unitPrice\":2500},"
                + "{\"name\":\"book\",\"option\":{\"mode\":0},\"unitPrice\":12000}]}}]}}"));

        OrderDetail detail = new OrderApi().fetchOrderDetail("xsid-1", "55", "9", "NO-7");

        assertEquals(120.5, detail.amount, 0);
        assertEquals(150, detail.lockStatus);
        assertEquals("p2@ime", detail.lockerJid);
        assertTrue(detail.needsPick);
        assertTrue(detail.multiChoice);
        assertEquals("2026-09-01", detail.createTime);
        assertEquals("First School", detail.schoolName);
        assertEquals("fee rules", detail.basis);
        assertEquals(2, detail.deadlineState);
        // The items do not keep their JSON order: book, with weight 12000 taken from its
        // unitPrice, comes before pen.
        SortableName first = detail.details.get(0).items.get(0);
        assertEquals("book", first.name);
        assertEquals(12000, first.weight, 0);
        SortableName pen = detail.details.get(0).items.get(1);
        // Pen's range min 1 becomes index and max 3 becomes code.
        assertEquals(1, pen.index);
        assertEquals(3, pen.code);
        // The returned detail is also posted as an OrderDetailEvent.
        assertEquals(detail, ((PaymentEvents.OrderDetailEvent) events.get(0)).orderDetail);
        RecordedRequest request = server.takeRequest();
        assertEquals("/studentOrder/getStudentOrderInfo", request.getRequestUrl().encodedPath());
        assertEquals("xsid-1", request.getHeader("xsid"));
        // The xsid goes as a header, and the form body carries the third argument as
        // studentOrderId.
        assertTrue(request.getBody().readUtf8().contains("studentOrderId=9"));
    }

    @Test
    public void feeRatesEnableOnlyTheChannelsTheServerOffers() throws Exception {
        // Only two channels appear in data; every channel not listed must stay disabled.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{"
                + "\"wechatPayfee\":{\"rate\":0.006,\"amount\":100.6},\"aliPaySpecial\":{\"rate\":0,\"amount\":100}}}"));

        new OrderApi().fetchFeeRates("app", "xsid-1", "1.0", "p1@ime", "NO-7", "100");

        FeeRates rates = ((PaymentEvents.FeeRateEvent) events.get(0)).feeRates;
        assertEquals(0, rates.code);
        // WeChat is enabled with rate 0.006 and total 100.6 as given, and aliK12Enabled follows
        // the aliPaySpecial entry.
        assertTrue(rates.wxEnabled);
        assertEquals(100.6, rates.wxTotal, 0);
        assertEquals(0.006, rates.wxRate, 0);
        assertTrue(rates.aliK12Enabled);
        assertFalse(rates.aliEnabled);
        assertFalse(rates.unionEnabled);
        assertFalse(rates.jhEnabled);
        // The request goes to the fee-rate base URL, which LocalApi pointed at this server.
        assertEquals("/app/feeRate.php", server.takeRequest().getRequestUrl().encodedPath());
    }

    @Test
    public void refusedFeeRatesStayUnloaded() throws Exception {
        // A non-zero errorCode that still carries channel data.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":3,\"data\":{\"wechatPayfee\":{\"rate\":0,\"amount\":1}}}"));

        new OrderApi().fetchFeeRates("app", "xsid-1", "1.0", "p1@ime", "NO-7", "1");

        FeeRates rates = ((PaymentEvents.FeeRateEvent) events.get(0)).feeRates;
        // Any refusal gives code -1, and the channels stay disabled despite the data.
        assertEquals(-1, rates.code);
        assertFalse(rates.wxEnabled);
    }

    @Test
    public void payAnswerTellsLockedOrderFromPayParametersAndErrors() throws Exception {
        // Four answers for four calls, in order: a locked order, success, an unknown code, and no
        // errorCode at all.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":500001}"));
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{\"tradeid\":\"T1\",\"html\":\"<form/>\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errorCode\":42}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        OrderApi api = new OrderApi();

        for (int i = 0; i < 4; i++) {
            // Only the first call passes a gateway; the bodies read below show gateway=1 for it
            // and gateway=2 for the empty one.
            api.payOrder("xsid-1", "55", "9", "NO-7", "30", "100", i == 0 ? "gateway" : "");
        }

        PaymentEvents.PayResultEvent locked = (PaymentEvents.PayResultEvent) events.get(0);
        assertEquals(500001, locked.errorCode);
        // For 500001 the code itself, as text, is put in html.
        assertEquals("500001", locked.html);
        PaymentEvents.PayResultEvent ok = (PaymentEvents.PayResultEvent) events.get(1);
        assertEquals(0, ok.errorCode);
        assertEquals("T1", ok.tradeId);
        assertEquals("<form/>", ok.html);
        PaymentEvents.PayResultEvent refused = (PaymentEvents.PayResultEvent) events.get(2);
        assertEquals(42, refused.errorCode);
        // An unrecognised code gets the fallback message text in html.
        assertEquals("未知错误", refused.html);
        // A response with no errorCode is reported as 700.
        assertEquals(700, ((PaymentEvents.PayResultEvent) events.get(3)).errorCode);
        // takeRequest returns requests in arrival order, so these are the first and second calls.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("gateway=1"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("gateway=2"));
    }
}
