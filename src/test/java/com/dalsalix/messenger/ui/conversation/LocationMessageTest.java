/*
 * Sends a fixed test location through the location plugin and follows it to the map screen.
 * LocationClient is given a test fix, and the plugin starts SendLocationActivity. The send button
 * in that screen's title bar sends the place to LISI. The test checks the stored packet's type and
 * coordinates, then clicks the listed row's image to start LocationShowActivity. The After method
 * clears the fix.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.sendpanel.location.LocationShowActivity;
import com.dalsalix.messenger.message.sendpanel.location.SendLocationActivity;
import com.dalsalix.messenger.message.sendpanel.plugins.LocationPluginInteractFragment;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** The located place is sent from the location plugin's screen, listed in the chat and opened on the map. */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /**
     * Clears the test fix so it does not carry over into later tests.
     */
    @After
    public void noFix() {
        LocationClient.clearTestLocation();
    }

    @Test
    public void locatedPlaceIsSentAndOpensTheMap() throws Exception {
        ChatTestSupport.registered();
        // Latitude and longitude are followed by place-name fields, and the test later checks only
        // the two coordinates.
        LocationClient.setTestLocation(31.2397, 121.4998, "上海市", "上海市", "黄浦区", "南京东路");
        final IMEConversationDetailController chat = ChatTestSupport.openChat(LISI);
        // Presses the location plugin's button in the chat's send panel, which starts
        // SendLocationActivity.
        ChatTestSupport.pressPlugin(chat, LocationPluginInteractFragment.class);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendLocationActivity.class.getName(), pick.getComponent().getClassName());
        SendLocationActivity map = Robolectric.buildActivity(SendLocationActivity.class, pick).setup().get();
        // The right title bar button sends the current place to the chat.
        map.findViewById(R.id.titlebar_rightbutton).performClick();

        StubSession.until(() -> !packets().isEmpty());
        // Location messages are stored with bodytype 8.
        assertEquals(8, packets().get(0).getBodytype());
        PIMEMessage.BodyLOCATION sent = PIMEMessage.BodyLOCATION.parseFrom(packets().get(0).getBody());
        // The coordinates are compared within 1e-6 degrees, since they pass through floating
        // point.
        assertEquals(31.2397, sent.getLat(), 1e-6);
        assertEquals(121.4998, sent.getLngt(), 1e-6);

        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        StubSession.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Clicking the row's image, not its content view, opens the map.
        row.findViewById(R.id.image).performClick();
        Intent shown = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationShowActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(31.2397, shown.getDoubleExtra("latitude", 0), 1e-6);
        // The map screen is built from the captured intent only to show that it starts; nothing is
        // asserted afterwards.
        Robolectric.buildActivity(LocationShowActivity.class, shown).setup();
    }

    private List<PIMEMessage.Packet> packets() {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
    }
}
