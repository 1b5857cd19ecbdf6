/*
 * Drives a picture message end to end under Robolectric. A real 40 by 30 JPEG in a temporary album
 * comes back to the chat as the result of the photo plugin's pick intent. The test polls the stub
 * server's store until a packet from ZHANGSAN to LISI appears, then checks its decoded image body
 * for an upload URL on LocalConfig.BASE_URL and for the picture's size. It then clicks the only
 * message row, and the gallery activity built from the started intent must load a drawable and
 * show the title 1/1. packets() reads the store afresh on each call, so each poll sees newly
 * stored packets.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.sendpanel.plugins.PhotoPluginInteractFragment;
import com.dalsalix.messenger.ui.picture.PhotoGalleryAct;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import unnamed.ChatTestSupport;
import unnamed.LocalConfig;
import unnamed.StubSession;

/** A picture picked from the album is uploaded to the stub, sent, and opens in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PictureMessageTest {

    /**
     * Signs in to the stub before the test; its servers field holds the in-memory state that
     * packets() reads.
     */
    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /**
     * Holds the picked picture file; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder album = new TemporaryFolder();

    @Test
    public void pickedPictureIsSentAndOpensInTheGallery() throws Exception {
        File picture = album.newFile("photo.jpg");
        // A real image is written so that the width and height the app reads back can be checked
        // against 40 and 30 below.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ChatTestSupport.registered();
        final IMEConversationDetailController chat = ChatTestSupport.openChat(LISI);
        ChatTestSupport.pressPlugin(chat, PhotoPluginInteractFragment.class);
        // Pressing the photo plugin must have started an activity for result. Its intent is passed
        // back in receiveResult so Robolectric matches the result to that request.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(picture));
        // The picked file comes back with RESULT_OK as a one-element list under EXTRA_STREAM.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));

        // Upload and send finish asynchronously, so the test polls until the stub has stored at
        // least one packet.
        StubSession.until(() -> !packets().isEmpty());
        // The first packet must carry body type 2, and its body must parse as an image body.
        assertEquals(2, packets().get(0).getBodytype());
        PIMEMessage.BodyIMG img = PIMEMessage.BodyIMG.parseFrom(packets().get(0).getBody());
        assertTrue(img.getImgurl().startsWith(LocalConfig.BASE_URL + "/s/"));
        assertEquals(40, img.getWidth());
        assertEquals(30, img.getHeight());

        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // The adapter count includes header and footer views, so they are subtracted; the wait
        // ends when exactly one message row remains.
        StubSession.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // Position getHeaderViewsCount() is the first message row, built fresh with no recycled
        // view.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.content).performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoGalleryAct.class.getName(), show.getComponent().getClassName());

        final PhotoGalleryAct gallery = Robolectric.buildActivity(PhotoGalleryAct.class, show).setup().get();
        // The image loads asynchronously, so the wait holds until the picture view exists and has
        // a drawable.
        StubSession.until(() -> gallery.findViewById(R.id.picture) != null
                && ((ImageView) gallery.findViewById(R.id.picture)).getDrawable() != null);
        // A single picture is counted in the title as 1/1.
        assertEquals("1/1", ((TextView) gallery.findViewById(R.id.titlebar_center)).getText().toString());
    }

    /**
     * Returns every stored packet from ZHANGSAN's account to LISI's over the range 0 to
     * Long.MAX_VALUE, so no time bound excludes one.
     */
    private List<PIMEMessage.Packet> packets() {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
    }
}
