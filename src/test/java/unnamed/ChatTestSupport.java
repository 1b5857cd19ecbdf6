package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import stubserver.StubServers;

/** What the chat tests share: waiting for the socket's register, a text packet as a client builds it, a message by its sender. */
public final class ChatTestSupport {

    public static final String ZHANGSAN = "100001@chatapp.example";
    public static final String LISI = "100002@chatapp.example";

    private ChatTestSupport() {
    }

    /** Signed in and registered on the long connection, so the server pushes to this client. */
    public static void registered() throws Exception {
        StubSession.until(() -> AppController.connState.value == 5);
    }

    public static StubServers signIn(String account, String password) throws Exception {
        StubServers servers = StubSession.signIn(account, password);
        registered();
        return servers;
    }

    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        StubSession.until(condition);
    }

    public static PIMEMessage.Packet text(String text) {
        return PIMEMessage.Packet.newBuilder().setBodytype(0)
                .setBody(PIMEMessage.BodyTXT.newBuilder().setText(text).build().toByteString()).build();
    }

    public static ChatMessage find(ChatMessageBatch batch, String srcid) {
        for (ChatMessage m : batch.messages()) {
            if (srcid.equals(m.packetBuilder.getSrcid())) {
                return m;
            }
        }
        return null;
    }
}
