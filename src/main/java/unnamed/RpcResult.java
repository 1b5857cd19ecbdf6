/*
 * Outcome of one call: success means no error was set, and data holds the response bytes.
 */
package unnamed;

public class RpcResult {
    public Exception error;
    public byte[] data;

    public boolean isSuccess() {
        return null == error;
    }
}
