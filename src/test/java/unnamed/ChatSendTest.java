package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;
import static unnamed.ChatTestSupport.find;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J08 below the screen: a typed text goes out through the send handler the input panel reaches, and the other side's answer comes back over the long connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void textIsSentAndTheAnswerArrivesUnread() throws Exception {
        ChatTestSupport.registered();
        MessageContent content = new MessageContent();
        content.localPath = LISI;
        content.payload = "你好";
        new CompatMessageHandler(RuntimeEnvironment.getApplication()).handle(content);

        final ChatMessageBatch batch = ClientSession.rootNode.getSession().settings.getSession(LISI);
        StubSession.until(() -> find(batch, ZHANGSAN) != null
                && find(batch, ZHANGSAN).sendState == ChatMessage.SendState.IMEMessagePacketNormal);
        assertEquals(1, find(batch, ZHANGSAN).packetBuilder.getServerid());
        List<PIMEMessage.Packet> onServer = session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
        assertEquals("你好", PIMEMessage.BodyTXT.parseFrom(onServer.get(0).getBody()).getText());

        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("收到"));
        StubSession.until(() -> find(batch, LISI) != null);
        assertEquals("收到", find(batch, LISI).getTxtBody().getText());
        assertEquals(2, find(batch, LISI).packetBuilder.getServerid());
        assertEquals(1, batch.unreadCount);
        assertEquals("收到", ChatDatabase.messagePacketDao.getPacketByServerId(LISI, 2).getTxtBody().getText());
    }
}
