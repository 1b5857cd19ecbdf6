/*
 * Reports an outcome as a success flag plus text, such as comma-joined URLs or an error message.
 */
package unnamed;

public interface ResultCallback {
    void onResult(boolean success, String resultContent);
}
