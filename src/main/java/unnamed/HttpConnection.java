/*
 * Runs the connection over one HTTP POST exchange. doConnect opens a java.net HttpURLConnection,
 * and a helper thread fetches the output stream, waits for the response code, then publishes the
 * input stream under connectLock before firing onConnected. The reader thread blocks in doRead on
 * connectLock until that stream exists, then appends whatever bytes are available to receiveBuffer
 * for LogicConnection to decode. Writes go straight to the request body stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnection extends LogicConnection {
    private static Logger logger3 = LoggerFactory.getLogger(HttpConnection.class);
    /**
     * Null before doConnect and after doDisconnect; doDisconnect uses it to decide whether
     * onDisconnected fires.
     */
    HttpURLConnection connection;
    InputStream inputStream;
    OutputStream outputStream;
    URL url;
    private Object connectLock = new Object();


    public HttpConnection(InetSocketAddress address) {
        super(address);
        this.codec = new PacketCodec(PacketHeader.TransportType.HTTP);
        // Built from the numeric address, so the host name is not used; on a malformed URL url
        // stays null and doConnect does nothing.
        String urlStr = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            logger3.error("http conn error while create:", e);
        }
    }

    @Override
    public ClientSettings.Protocol getProtocol() {
        return ClientSettings.Protocol.http;
    }

    @Override
    public void doConnect(int connectTimeout) {
        if (url != null) {
            try {
                // Caching and redirects are off and both directions are on, so the POST body
                // carries outgoing packets and the response carries incoming ones; one timeout
                // bounds both connect and each read.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod("POST");
                connection.setReadTimeout(connectTimeout);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getResponseCode blocks, so it runs on a helper thread. The streams are
                            // assigned before connected is fired and the reader is released.
                            synchronized (HttpConnection.this) {
                                outputStream = connection.getOutputStream();
                            }
                            // Blocks until the server answers; only 200 counts as connected, and
                            // any other code is reported as a connect error.
                            final int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                synchronized (connectLock) {
                                    inputStream = connection.getInputStream();
                                    connectLock.notifyAll();
                                }

                                // Fired after inputStream is published, so the reader and writer
                                // threads started by the delegate find both streams set.
                                listener.onConnected(HttpConnection.this, getUuid(), getProtocol());
                            } else {
                                listener.onConnectError(HttpConnection.this, getUuid(), new IOException("http conn response code:" + responseCode));
                            }
                        } catch (IOException ioe) {
                            listener.onConnectError(HttpConnection.this, getUuid(), ioe);
                        }
                    }
                }).start();
            } catch (IOException e) {
                listener.onConnectError(this, getUuid(), e);
            }
        }
    }

    @Override
    public void doDisconnect(boolean fromServer) {
        // Only the first call after a connect fires onDisconnected, because connection is cleared
        // here.
        if (connection != null) {
            connection.disconnect();
            connection = null;
            listener.onDisconnected(this, getUuid(), getProtocol());
        }
    }

    @Override
    protected void doRead(ByteBuffer buffer) throws Exception {
        // The reader blocks here until the connect thread has assigned the input stream.
        if (!connected) {
            // Loops because wait can return without a notify; the stream is assigned under the
            // same lock before notifyAll.
            synchronized (connectLock) {
                while (inputStream == null) {
                    connectLock.wait();
                }
            }
        }

        buffer.clear();

        // available() gives how many bytes can be read without blocking; when it is zero the call
        // returns with receiveBuffer unchanged.
        int size = inputStream.available();
        if (size != 0) {
            if (size < 0) {
                throw new IOException("Read bytes length<0");
            }
            lastActiveTime = TimeSync.getInstance().getSyncedTime() / 1000;
            byte[] data = new byte[size];
            int off = 0;
            // read may return fewer bytes than asked, so it repeats until size bytes are in data;
            // end of stream is an error.
            while (off < size) {
                int n = inputStream.read(data, off, size - off);
                if (n < 0) {
                    throw new IOException("Read bytes length<0");
                }
                off += n;
            }
            if (receiveBuffer == null) {
                receiveBuffer = data;
            } else {
                // Appends the new bytes after any leftover partial packet, e.g. 5 leftover bytes
                // plus 12 new give a 17-byte buffer.
                byte[] newRcvBuf = new byte[receiveBuffer.length + size];
                System.arraycopy(receiveBuffer, 0, newRcvBuf, 0, receiveBuffer.length);
                System.arraycopy(data, 0, newRcvBuf, receiveBuffer.length, size);
                receiveBuffer = null;
                receiveBuffer = newRcvBuf;
            }
        }
    }


    @Override
    protected void doWrite(byte[] data) throws Exception {
        outputStream.write(data);
    }
}
