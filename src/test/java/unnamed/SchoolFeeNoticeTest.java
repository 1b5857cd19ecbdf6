/*
 * Signs in as a parent, hosts IMEHomeController and waits for the home list to show a row for the
 * unpaid fee. Clicking the row's detail starts an activity whose weexData URI carries the order's
 * ids. The test copies three of those ids into an intent for OrderProfileAct and waits for the
 * order to load. row scans the list adapter for the fee's row, and text reads one TextView.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.educationPayment.OrderProfileAct;
import com.dalsalix.messenger.home.IMEHomeController;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** The payment centre's notice of an unpaid order of stubs/school.txt is on the parent's home tab, and the order it names loads from the billing stub. */
@RunWith(RobolectricTestRunner.class)
public class SchoolFeeNoticeTest {

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void anUnpaidOrderIsNoticedAndItsDetailLoads() throws Exception {
        ChatTestSupport.signIn("lisi", "lisi1234");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IMEHomeController()).commit();
        // Runs the commit now, so the fragment's list exists before findViewById.
        host.getSupportFragmentManager().executePendingTransactions();
        final ListView list = (ListView) host.findViewById(R.id.homepage_detail_list);
        // The notice arrives after sign-in, so the test polls until a row with the fee name
        // exists.
        ChatTestSupport.await(() -> row(list, "2026秋季学期学杂费") != null);

        View notice = row(list, "2026秋季学期学杂费");
        // The row names the child the fee is for.
        assertEquals("李小红", text(notice, R.id.homeOrderItemChildName));
        notice.findViewById(R.id.homeOrderItem2Detail).performClick();
        // The started activity's intent is not run; only its weexData extra is parsed as a URI.
        Uri page = Uri.parse(shadowOf(host).getNextStartedActivity().getStringExtra("weexData"));
        Intent open = new Intent(host, OrderProfileAct.class)
                .putExtra("studentId", page.getQueryParameter("studentId"))
                .putExtra("orderNo", page.getQueryParameter("orderNo"))
                .putExtra("studentOrderId", page.getQueryParameter("studentOrderId"));
        // Built with the studentId, orderNo and studentOrderId taken from that URI, so the detail
        // screen asks the billing stub for the same order.
        final Activity detail = Robolectric.buildActivity(OrderProfileAct.class, open).setup().get();
        // The detail screen fills in after the billing stub answers, so the test waits for the fee
        // name.
        ChatTestSupport.await(() -> "2026秋季学期学杂费".equals(text(detail.getWindow().getDecorView(), R.id.opFeeName)));

        View screen = detail.getWindow().getDecorView();
        // The amount is shown with a yuan sign and one decimal place.
        assertEquals("¥ 1500.0", text(screen, R.id.opAmount));
        assertEquals("等待家长缴费", text(screen, R.id.opStatus));
        assertEquals("朝阳实验小学", text(screen, R.id.opSchoolName));
        // The detail area must hold exactly two child views.
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.opDetailLinear)).getChildCount());
    }

    private static View row(ListView list, String fee) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new view is built for each position with no recycled view, so rows off screen are
            // checked too.
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a homeOrderItemName view are other layouts and are skipped; the first
            // match is returned, or null if none matches.
            if (row.findViewById(R.id.homeOrderItemName) != null && fee.equals(text(row, R.id.homeOrderItemName))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
