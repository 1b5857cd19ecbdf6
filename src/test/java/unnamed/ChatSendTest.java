package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServers;

/** J08 below the screen: a typed text goes out through the send handler the input panel reaches, and the other side's answer comes back over the long connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void textIsSentAndTheAnswerArrivesUnread() throws Exception {
        StubServers servers = ChatTestSupport.signIn("zhangsan", "zhang123");

        MessageContent content = new MessageContent();
        content.localPath = LISI;
        content.payload = "你好";
        new CompatMessageHandler(RuntimeEnvironment.getApplication()).handle(content);

        final ChatMessageBatch batch = ClientSession.rootNode.getSession().settings.getSession(LISI);
        ChatTestSupport.await(() -> ChatTestSupport.find(batch, ZHANGSAN) != null
                && ChatTestSupport.find(batch, ZHANGSAN).sendState == ChatMessage.SendState.IMEMessagePacketNormal);
        ChatMessage sent = ChatTestSupport.find(batch, ZHANGSAN);
        assertEquals(1, sent.packetBuilder.getServerid());
        List<PIMEMessage.Packet> onServer = servers.state.packetsBetween(servers.state.account(ZHANGSAN),
                servers.state.account(LISI), 0, Long.MAX_VALUE);
        assertEquals("你好", PIMEMessage.BodyTXT.parseFrom(onServer.get(0).getBody()).getText());

        servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("收到"));
        ChatTestSupport.await(() -> ChatTestSupport.find(batch, LISI) != null);
        ChatTestSupport.assertText("收到", ChatTestSupport.find(batch, LISI));
        assertEquals(2, ChatTestSupport.find(batch, LISI).packetBuilder.getServerid());
        assertEquals(1, batch.unreadCount);
        assertEquals("收到", ChatDatabase.messagePacketDao.getPacketByServerId(LISI, 2).getTxtBody().getText());
    }
}
