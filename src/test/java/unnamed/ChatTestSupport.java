package unnamed;

import android.content.Intent;
import android.widget.GridView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dttpay.jiaofutong.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** What the chat tests share: waiting for the socket's register, a text packet as a client builds it, a message by its sender. */
public final class ChatTestSupport {

    public static final String ZHANGSAN = "100001@chatapp.example";
    public static final String LISI = "100002@chatapp.example";

    private ChatTestSupport() {
    }

    /** Signed in and registered on the long connection, so the server pushes to this client. */
    public static void registered() throws Exception {
        // Waits on the connection state, not on sign-in alone.
        StubSession.until(() -> AppController.connState.value == 5);
    }

    public static StubServers signIn(String account, String password) throws Exception {
        StubServers servers = StubSession.signIn(account, password);
        // Returns only after registration, so a test can expect pushed messages at once.
        registered();
        return servers;
    }

    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        StubSession.until(condition);
    }

    /** The chat with the jid, opened as its screen is started, once its send panel is up. */
    public static IMEConversationDetailController openChat(String toJid) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", toJid);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, open).setup().get();
        // The send panel is built after setup returns, so its plugin button is waited for.
        StubSession.until(() -> chat.findViewById(R.id.open_plugins) != null);
        return chat;
    }

    /** Opens the send panel's plugins and presses the one of exactly that class. */
    public static void pressPlugin(final IMEConversationDetailController chat, Class<?> plugin) throws Exception {
        chat.findViewById(R.id.open_plugins).performClick();
        // The plugin grid appears after the click, not at once.
        StubSession.until(() -> chat.findViewById(R.id.gridview) != null);
        GridView plugins = (GridView) chat.findViewById(R.id.gridview);
        for (int i = 0; i < plugins.getAdapter().getCount(); i++) {
            // An exact class match, so a subclass is not pressed; every matching item is pressed,
            // not only the first.
            if (plugins.getAdapter().getItem(i).getClass() == plugin) {
                plugins.performItemClick(null, i, i);
            }
        }
    }

    public static PIMEMessage.Packet text(String text) {
        // Body type 0 with a BodyTXT serialized to bytes as the body.
        return PIMEMessage.Packet.newBuilder().setBodytype(0)
                .setBody(PIMEMessage.BodyTXT.newBuilder().setText(text).build().toByteString()).build();
    }

    /**
     * Null when no message in the batch has that srcid; srcid must not be null.
     */
    public static ChatMessage find(ChatMessageBatch batch, String srcid) {
        for (ChatMessage m : batch.messages()) {
            if (srcid.equals(m.packetBuilder.getSrcid())) {
                return m;
            }
        }
        return null;
    }
}
