/*
 * Wraps the parent payload codec with a leading string prefix. encode writes the prefix and then
 * the parent's encoded body. Decoding reads the prefix back and hands the rest to the parent.
 */
package unnamed;

//和父类的区别是 多了一个字符串前缀
public class NamedRpcMessage extends NamedPayload {
    private String prefix = "";

    @Override
    public NamedPayload decode(byte[] buffer) {
        return parseWithPrefix(buffer);
    }

    public NamedRpcMessage parseWithPrefix(byte[] data) {
        if (data == null)
            return null;

        HandshakeWriter hwriter = new HandshakeWriter();
        try {
            hwriter.setBuffer(data);
            prefix = hwriter.readString();
            // The remaining bytes are the body. Subtracting 4 plus the prefix length mirrors the
            // extra space encode allocates, so 30 bytes with prefix "ab" leaves 24.
            byte[] body = hwriter.readBytes(data.length - 4 - prefix.length());

            if (super.decode(body) == null)
                return null;
        } catch (PackException ex) {
            return null;
        }

        return this;
    }

    @Override
    public byte[] encode() {
        byte[] body = super.encode();
        HandshakeWriter hwriter = new HandshakeWriter();
        byte[] bytes = new byte[body.length + prefix.length() + 4];
        hwriter.setBuffer(bytes);
        hwriter.writeString(prefix);
        hwriter.writeBytes(body);
        return bytes;
    }


}
