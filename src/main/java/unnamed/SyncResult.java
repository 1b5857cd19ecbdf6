/*
 * Sync outcome with a message: state 1 means success, errorCode -1 means error, both start at 0.
 */
package unnamed;

public class SyncResult {
    public int state = 0;
    public int errorCode = 0;
    public String message;

    public SyncResult(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return this.state == 1;
    }

    public boolean isError() {
        return this.errorCode == -1;
    }
}
