/*
 * Checks the recharge-card screen against the MockWebServer the LocalApi rule provides. setUp
 * gives the session the jid p1@ime and caches a UserInfo2 with a phone under that jid. tearDown
 * evicts the cache and clears the jid, so later tests start without them. The test types 15 digits
 * one at a time, expects them grouped in fours with spaces, and expects the redeem request to
 * carry them without spaces.
 */
package com.dalsalix.messenger.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dttpay.jiaofutong.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ClientSession;
import unnamed.LocalApi;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;

/** Redeeming a 15-digit recharge card on an account with a bound phone. */
@RunWith(RobolectricTestRunner.class)
public class BindRechargeActTest {

    /**
     * Supplies the MockWebServer that the activity's requests reach; server is read from it when
     * the test instance is built.
     */
    @Rule
    public final LocalApi api = new LocalApi();
    private final MockWebServer server = api.server;

    @Before
    public void setUp() throws Exception {
        ClientSession.rootNode.currentUser.userBuilder.setJid("p1@ime");
        UserInfo2 me = new UserInfo2();
        me.jid = "p1@ime";
        me.phone = "13800138000";
        // The cache key is the same jid the session holds, so a lookup for the signed-in user
        // finds this entry.
        UserInfoCache.getInstance().userCache.put(me.jid, me);
    }

    @After
    public void tearDown() throws Exception {
        UserInfoCache.getInstance().userCache.evictAll();
        ClientSession.rootNode.currentUser.userBuilder.clearJid();
    }

    @Test
    public void theCardNumberIsGroupedAndRedeemedWithoutSpaces() throws Exception {
        // One response with code 200 is queued; the request checked at the end is the first one
        // the server received.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"balance\":70}}"));
        final BindRechargeAct activity = Robolectric.buildActivity(BindRechargeAct.class).setup().get();
        // The test waits until the second recharge section is visible before typing.
        LocalApi.await(() -> activity.findViewById(R.id.ll_recharge_2).getVisibility() == View.VISIBLE);
        EditText code = activity.findViewById(R.id.et_recharge_code);

        // Digits are appended one at a time, so any text watcher on the field runs after each one
        // instead of once on the whole string.
        for (char digit : "123456789012345".toCharArray()) {
            code.append(String.valueOf(digit));
        }

        // 15 digits group as 4, 4, 4 and 3: 1234 5678 9012 345.
        assertEquals("1234 5678 9012 345", code.getText().toString());
        // With all 15 digits entered, the redeem button must be enabled.
        assertTrue(activity.findViewById(R.id.btn_recharge).isEnabled());
        activity.findViewById(R.id.btn_recharge).performClick();
        LocalApi.await(activity::isFinishing);
        // The code query parameter carries the same 15 digits with the spaces removed.
        assertEquals("123456789012345", server.takeRequest().getRequestUrl().queryParameter("code"));
    }
}
