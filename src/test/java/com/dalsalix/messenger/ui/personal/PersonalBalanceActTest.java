/*
 * Shows the balance from the account endpoint and checks the way on to recharging. setUp writes -1
 * into BalanceHolder before the run. The activity then loads against a MockWebServer whose single
 * response holds a balance of 42.5. The test waits for that text, calls bindRecharge directly, and
 * checks the started activity, the request path and the xsid.
 */
package com.dalsalix.messenger.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BalanceHolder;
import unnamed.LocalApi;

/** The account balance, and the way on to recharging. */
@RunWith(RobolectricTestRunner.class)
public class PersonalBalanceActTest {

    /**
     * Supplies the MockWebServer the activity's requests reach.
     */
    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Before
    public void setUp() throws Exception {
        // Resets the shared holder, so the 42.5 the test waits for can only come from this run's
        // response.
        BalanceHolder.setBalance(-1);
    }

    @Test
    public void showsTheBalanceAndOpensRecharge() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"account\":{\"balance\":42.5}}}"));

        final PersonalBalanceAct activity = Robolectric.buildActivity(PersonalBalanceAct.class).setup().get();
        final TextView balance = activity.findViewById(R.id.tv_balance_account);
        // The balance text is set asynchronously, so it is polled until it reads 42.5.
        LocalApi.await(() -> "42.5".equals(balance.getText().toString()));

        // Called directly with a null view instead of through a click, and it must start
        // BindRechargeAct.
        activity.bindRecharge(null);
        assertEquals(BindRechargeAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The one recorded request must be to /live/userAccount.do with xsid-1.
        RecordedRequest request = server.takeRequest();
        assertEquals("/live/userAccount.do", request.getRequestUrl().encodedPath());
        assertEquals("xsid-1", request.getRequestUrl().queryParameter("xsid"));
    }
}
