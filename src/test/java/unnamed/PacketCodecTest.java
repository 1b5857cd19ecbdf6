/*
 * Round-trips a group-info request through PacketCodec at three payload sizes and checks frame
 * bytes along the way. groupInfoRequest wraps a protobuf request, with its description padded to a
 * chosen length, in a Packet. encodeAuto turns the Packet into a frame, and decode reads the frame
 * back into a fresh Packet. The test then inflates the data itself whenever that packet says it is
 * compressed. A second test flips one bit of an encoded frame and expects decode to throw
 * PackException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Request frames: 16-byte header, method name, payload compressed by size, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketCodecTest {

    private static Packet groupInfoRequest(int descriptionLength) {
        StringBuilder description = new StringBuilder();
        // The pad grows by whole 13-character chunks, so it overshoots the target: 100 gives 104
        // characters, 350 gives 351 and 800 gives 806.
        while (description.length() < descriptionLength) {
            description.append("class notice ");
        }
        PIMEGroup.GroupActionReq request = PIMEGroup.GroupActionReq.newBuilder()
                .setXsid("xsid-1")
                .setType(PIMEGroup.GroupActionOp.EGroupActionType_GetGroupInfo)
                .setGroup(PIMEGroup.Group.newBuilder().setGroupJid("g1@group").setDescription(description.toString()))
                .build();
        Packet packet = new Packet();
        packet.setCmdType((byte) 0);
        packet.setSeqId((short) 7);
        packet.setMethod("2.5");
        packet.setData(request.toByteArray());
        return packet;
    }

    @Test
    public void requestComesBackUnchangedWhateverItsSize() throws Exception {
        // payload size -> flags byte (version 1, 0x20 compressed), type byte before the data
        int[][] cases = {{100, 0x01, -1}, {350, 0x21, 1}, {800, 0x21, 2}};
        for (int[] c : cases) {
            Packet sent = groupInfoRequest(c[0]);
            byte[] data = sent.getData();

            byte[] frame = new PacketCodec().encodeAuto(sent);

            assertEquals(50, frame[0]);
            assertEquals(c[1], frame[1]);
            if (c[2] > 0) {
                // The type byte sits after the 16-byte header, four more bytes and the three bytes
                // of the method name, at offset 23; the smallest case skips this check because its
                // c[2] is -1.
                assertEquals(c[2], frame[16 + 4 + "2.5".length()]);
            }
            Packet received = new Packet();
            // decode returns the number of bytes it consumed, which must be the whole frame; it
            // leaves compressed data as it is, so the test calls decompress before comparing.
            assertEquals(frame.length, new PacketCodec().decode(frame, frame.length, received));
            if (received.isCompressed()) {
                received.setData(PacketCodec.decompress(received.getData()));
            }
            assertEquals("2.5", received.getMethod());
            assertEquals(7, received.getSeqId());
            assertArrayEquals(data, received.getData());
            // Parsing both byte arrays as well checks that the payload still reads back as the
            // same request, not just the same bytes.
            assertEquals(PIMEGroup.GroupActionReq.parseFrom(data), PIMEGroup.GroupActionReq.parseFrom(received.getData()));
        }
    }

    @Test
    public void changedPayloadFailsTheChecksum() throws Exception {
        byte[] frame = new PacketCodec().encodeAuto(groupInfoRequest(800));
        // The 800-character request is compressed; flipping the low bit of its last byte alters
        // the frame after encoding, and decode must refuse it with PackException rather than
        // return a packet.
        frame[frame.length - 1] ^= 0x01;
        try {
            new PacketCodec().decode(frame, frame.length, new Packet());
            fail("decoded a frame whose payload no longer matches its checksum");
        } catch (PackException expected) {
        }
    }
}
