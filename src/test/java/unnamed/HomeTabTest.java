/*
 * Signs in, stores three payment notices from the payment-centre account in the stub IM server,
 * then hosts IMEHomeController in a bare FragmentActivity and reads back its list adapter. The
 * test expects an envelope header row, then the three notices newest first, then two news rows.
 * The envelope number counts only the notices that share the first title, of which there are two.
 * Rows are told apart by which text view id they contain. After each test the session is cleared
 * before the servers stop, so no signed-in state carries over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.home.IMEHomeController;
import com.dttpay.jiaofutong.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;
import stubserver.StubState;

/** The home tab shows the payment centre's notices (unpaid ones also in the envelope) and the news feed. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * The jid of the account the notices are sent from.
     */
    static final String PAYMENT_CENTRE = "edu#pay@chatapp.example";

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void noticesAndNewsAreShownNewestFirst() throws Exception {
        StubServers servers = ChatTestSupport.signIn("zhangsan", "zhang123");
        notice(servers, "缴费通知", "秋季学费", "1200");
        notice(servers, "缴费成功通知", "校服费", "300");
        // This notice's amount is text rather than a number, and its row is still expected in the
        // list.
        notice(servers, "缴费通知", "午餐费", "家长可自行选择缴费项");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IMEHomeController()).commit();
        // Runs the pending commit now so the fragment's views exist before findViewById.
        host.getSupportFragmentManager().executePendingTransactions();
        final ListView list = (ListView) host.findViewById(R.id.homepage_detail_list);
        // Six rows: one header, three notices and two news items.
        ChatTestSupport.await(() -> list.getAdapter().getCount() == 6);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.homeOrderItemName);
            TextView title = (TextView) row.findViewById(R.id.homeNewsItemName);
            // A row with an order-name view is a notice and one with a news-title view is news; a
            // row with neither is the header.
            rows.add(name != null ? name.getText().toString() : title != null ? title.getText().toString() : "header");
        }
        // The notices appear in the reverse of the order they were stored in.
        assertEquals("[header, 午餐费, 校服费, 秋季学费, 家长会安排, 秋季学期缴费通知已发布]", rows.toString());
        View paid = list.getAdapter().getView(2, null, list);
        // The amount "300" is shown as a double, 300.0, after a label prefix.
        assertEquals("金额：300.0", ((TextView) paid.findViewById(R.id.homeOrderItemAmount)).getText().toString());
        View envelope = list.getAdapter().getView(0, null, list);
        // Two of the three notices share the first title, so the envelope shows 2.
        assertEquals("2", ((TextView) envelope.findViewById(R.id.envelope_beat_num)).getText().toString());
        // A static field, so its value lasts across tests in the same process; after this load it
        // is expected to be 1.
        assertEquals(1, IMEHomeController.oldestServerId);
        // The child name comes from the first item in the payload.
        assertTrue(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.homeOrderItemChildName))
                .getText().toString().contains("小明"));
    }

    /** A payment notice (body type 15) from the payment centre to zhangsan, kept by the IM server. */
    static void notice(StubServers servers, String title, String item, String amount) throws Exception {
        // The payload is a list of title and content pairs; the amount's title contains a
        // full-width space and must match the client's key exactly.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("title", "学生姓名").put("content", "小明"))
                .put(new JSONObject().put("title", "缴费项目").put("content", item))
                .put(new JSONObject().put("title", "金　　额").put("content", amount))
                .put(new JSONObject().put("title", "link").put("content", "http://127.0.0.1:5280/edu/html/index.html?studentId=7&orderNo=A1&studentOrderId=S1"));
        // The JSON goes in as the payload string of a BodyPaymentNotice, and the packet is marked
        // body type 15.
        PIMEMessage.BodyPaymentNotice body = PIMEMessage.BodyPaymentNotice.newBuilder().setTitle(title)
                .setTime("2024-09-01").setPayload(new JSONObject().put("items", items).toString()).build();
        StubState state = servers.state;
        // Stored on the server from the centre to the signed-in user and picked up when the home
        // tab loads.
        state.storePacket(state.account(PAYMENT_CENTRE), state.account(ZHANGSAN),
                PIMEMessage.Packet.newBuilder().setBodytype(15).setBody(body.toByteString()).build());
    }
}
