/*
 * Variant of HttpConnection that reports the https protocol and swaps the inherited http URL for
 * an https one on the same address, reusing the parent's connect, read and write.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsConnection extends HttpConnection {
    private static Logger logger5 = LoggerFactory.getLogger(HttpsConnection.class);

    public HttpsConnection(InetSocketAddress address) {
        super(address);
        this.codec = new PacketCodec(PacketHeader.TransportType.HTTP);
        // Overwrites the URL set by the parent constructor; if it is malformed, url is null and
        // doConnect does nothing.
        String urlStr = "https://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            url = null;
            logger5.error("https conn error while create:", e);
        }
    }

    @Override
    public ClientSettings.Protocol getProtocol() {
        return ClientSettings.Protocol.https;
    }


}
