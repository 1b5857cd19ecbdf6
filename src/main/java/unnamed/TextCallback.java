/*
 * Callback that hands a single string to onText.
 */
package unnamed;

public interface TextCallback {
    void onText(String text);
}
