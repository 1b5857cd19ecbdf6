/*
 * Checks PaymentNoticeLoader's paging against 45 payment notices posted in signIn. The listener
 * records what each callback delivers into listed, fetched and filled, and sets pageAnswered when
 * a server page arrives. A test sets IMEHomeController.oldestServerId, calls loadOrders, then
 * waits on that flag or on a list size. The second test first stores notices in the local cache
 * through ConversationController.fetchPackets, so loadOrders has a cached page with an entry to
 * fill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsalix.messenger.home.IMEHomeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;

/** The paging of the payment notices: older pages come from the server below oldestServerId, and a gap in the cached page is fetched by its serverids. */
@RunWith(RobolectricTestRunner.class)
public class PaymentNoticeLoaderTest {

    StubServers servers;
    /**
     * Due times of the items handed to onItems, the page the loader reports at once.
     */
    final List<Long> listed = new ArrayList<>();
    /**
     * Serverids of the packets a server page returned, in the order delivered.
     */
    final List<Long> fetched = new ArrayList<>();
    /**
     * Due times of single items delivered one at a time through onItem.
     */
    final List<Long> filled = new ArrayList<>();
    /**
     * Set by onPackets and cleared by the test before each later page, so each wait sees only its
     * own answer.
     */
    boolean pageAnswered;

    final PaymentNoticeLoader.PaymentListener listener = new PaymentNoticeLoader.PaymentListener() {
        @Override
        public void onItem(HomeItem order) {
            filled.add(order.order.dueTime);
        }

        @Override
        public void onItems(ArrayList<HomeItem> items, Boolean first) {
            for (HomeItem item : items) {
                listed.add(item.order.dueTime);
            }
        }

        @Override
        public void onPackets(List<ChatMessage> msgs) {
            for (ChatMessage msg : msgs) {
                fetched.add(msg.packetBuilder.getServerid());
            }
            pageAnswered = true;
        }

        @Override
        public void onFetchedItems(ArrayList<HomeItem> items, Boolean first) {
        }

        @Override
        public void onNewerPackets(List<ChatMessage> msgs) {
        }
    };

    @Before
    public void signIn() throws Exception {
        servers = ChatTestSupport.signIn("zhangsan", "zhang123");
        // Posts 45 notices to the payment centre, enough for a full 20-item page at serverid 30.
        for (int i = 1; i <= 45; i++) {
            HomeTabTest.notice(servers, "缴费通知", "第" + i + "项", "10");
        }
    }

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void olderPagesAreTheTwentyBelowTheOldestShown() throws Exception {
        PaymentNoticeLoader loader = new PaymentNoticeLoader(RuntimeEnvironment.getApplication());
        IMEHomeController.oldestServerId = 30;
        loader.loadOrders(1, 0, listener);
        ChatTestSupport.await(() -> pageAnswered);
        assertEquals(20, fetched.size());
        assertEquals(30L, (long) fetched.get(0));
        // With oldestServerId 30 the page holds 20 packets, serverids 30 down to 11.
        assertEquals(11L, (long) fetched.get(19));

        fetched.clear();
        pageAnswered = false;
        IMEHomeController.oldestServerId = 8;
        loader.loadOrders(2, 0, listener);
        ChatTestSupport.await(() -> pageAnswered);
        // With 8 the page is cut short at eight packets.
        assertEquals(8, fetched.size());

        fetched.clear();
        pageAnswered = false;
        IMEHomeController.oldestServerId = 1;
        loader.loadOrders(3, 0, listener);
        // With 1 the answer comes before loadOrders returns, so pageAnswered is checked without
        // waiting.
        assertTrue("nothing is older than serverid 1", pageAnswered);
        assertEquals(0, fetched.size());
    }

    @Test
    public void aGapInTheCachedPageIsFetchedByServerid() throws Exception {
        ConversationController conversation = new ConversationController();
        conversation.conversation = ClientSession.rootNode.getSession().settings.getSession(HomeTabTest.PAYMENT_CENTRE);
        final List<Boolean> stored = new ArrayList<>();
        // Two fetchPackets calls store notices in the conversation's cache; each callback adds its
        // ok flag, and the test waits until both have answered.
        conversation.fetchPackets(4, 6, (ok, items) -> stored.add(ok));
        conversation.fetchPackets(7, 8, (ok, items) -> stored.add(ok));
        ChatTestSupport.await(() -> stored.size() == 2);

        new PaymentNoticeLoader(RuntimeEnvironment.getApplication()).loadOrders(0, 0, listener);
        // Page 0 is handed to onItems before loadOrders returns, with three items.
        assertEquals(3, listed.size());
        ChatTestSupport.await(() -> filled.size() == 1);
        // One more item arrives later, on its own, through onItem with a due time of 7.
        assertEquals(7L, (long) filled.get(0));
    }
}
