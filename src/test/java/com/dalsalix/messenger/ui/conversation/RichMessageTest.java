/*
 * Checks that two rich message kinds received from LISI render in the chat with ZHANGSAN. One is
 * an article packet whose BodyURL carries a title and a summary. The other is a hyperlink-text
 * packet whose text holds a key that a render's display text replaces. The chat activity is built
 * directly with the toJid extra, the stub servers deliver both packets, and the test waits for two
 * message rows before inflating each row and reading its text views. Rows follow delivery order,
 * so the article comes first and the hyperlink second.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** A received image-text article and a hyperlink text are shown by their renderers in the chat. */
@RunWith(RobolectricTestRunner.class)
public class RichMessageTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void articleAndHyperlinkAreShown() throws Exception {
        ChatTestSupport.registered();
        // The chat opens on LISI through the toJid extra instead of ChatTestSupport.openChat.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", LISI);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, open).setup().get();

        session.servers.deliver(LISI, ZHANGSAN, PIMEMessage.Packet.newBuilder().setBodytype(3)
                .setBody(PIMEMessage.BodyURL.newBuilder().setTitle("春游通知").setSummary("周三去植物园")
                        .setUrl("http://127.0.0.1/article/1").build().toByteString()).build());
        // The text holds the key {link}. The render with that key name supplies the display text
        // 缴费单, so the expected text is the original with {link} replaced by it.
        session.servers.deliver(LISI, ZHANGSAN, PIMEMessage.Packet.newBuilder().setBodytype(16)
                .setBody(PIMEMessage.BodyHyperlinkTxt.newBuilder().setHyperlinkTxt("请查看{link}后缴费")
                        .addRenders(PIMEMessage.IMERender.newBuilder().setKeyName("{link}").setDisplay("缴费单")
                                .setUrl("127.0.0.1/order").setStyleJson("{\"color\":\"#ff0000\"}"))
                        .build().toByteString()).build());
        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // The adapter may not be set when polling starts, hence the null check; header and footer
        // views are subtracted from the count.
        StubSession.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // The header count is the index of the first message row, here the article.
        View article = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("春游通知", ((TextView) article.findViewById(R.id.tv_image_title)).getText().toString());
        assertEquals("周三去植物园", ((TextView) article.findViewById(R.id.tv_iamge_summary)).getText().toString());
        View hyperlink = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        // Only the display text replaces the key; neither the render's URL nor its style JSON
        // appears in the shown text.
        assertEquals("请查看缴费单后缴费", ((TextView) hyperlink.findViewById(R.id.content)).getText().toString());
    }
}
