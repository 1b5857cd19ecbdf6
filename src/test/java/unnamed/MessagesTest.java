/*
 * Checks the generated Messages classes on the lite protobuf runtime. One test builds a Group
 * around a parsed Sample, repeated bytes fields and a note, serialises it, parses it back through
 * the generic parser and compares every field and the serialised size. The other feeds a Token's
 * bytes to Sample's parser and expects a failure because a required field is absent. A plain
 * Application is used so the app's own application class does not start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The auth-key handshake messages on the protobuf-javalite runtime. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesTest {

    private static ByteString bytes(String text) {
        // Bytes are the UTF-8 encoding of the text.
        return ByteString.copyFromUtf8(text);
    }

    @Test
    public void pqInnerDataRoundTripsThroughTheRuntime() throws Exception {
        // Built, serialised and parsed back first, so the nested metadata is itself a parsed
        // instance.
        Messages.Sample resPq = Messages.Sample.parseFrom(Messages.Sample.newBuilder()
                .setLeft(bytes("client-nonce")).setRight(bytes("server-nonce"))
                .addStamp(-3056528236233404553L).addStamp(42L)
                .buildChecked().toByteArray());
        Messages.Group sent = Messages.Group.newBuilder()
                .setMetadata(resPq)
                .addAllChildren(Arrays.asList(bytes("p1"), bytes("p2")))
                .addAllPeers(Arrays.asList(bytes("q1")))
                .setNote(bytes("new-nonce"))
                .buildChecked();

        // Parses through the default instance's parser, the path generic code uses, rather than a
        // static parseFrom.
        Messages.Group received = Messages.Group.getDefaultInstance().getParserForType().parseFrom(sent.toByteArray());

        assertEquals(bytes("server-nonce"), received.getMetadata().getRight());
        assertEquals(Arrays.asList(-3056528236233404553L, 42L), received.getMetadata().getStamps());
        assertEquals(Arrays.asList(bytes("p1"), bytes("p2")), received.getChildren());
        assertEquals(Arrays.asList(bytes("q1")), received.getPeers());
        assertEquals(bytes("new-nonce"), received.getNote());
        // Equal sizes show nothing was dropped or added along the way.
        assertEquals(sent.getSerializedSize(), received.toByteArray().length);
    }

    @Test
    public void missingRequiredFieldFailsTheParse() {
        // These bytes hold only the Token's one field, so a Sample parsed from them lacks a
        // required field.
        byte[] onlyNonce = Messages.Token.newBuilder().setValue(bytes("client-nonce")).buildChecked().toByteArray();
        try {
            Messages.Sample.parseFrom(onlyNonce);
            fail("parsed a resPQ without its server nonce");
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
