/*
 * Holds two strings, the constructor's first and second arguments, in public fields.
 */
package unnamed;

public class TextPair {
    public String first;
    public String second;

    public TextPair(String strU, String strP) {
        this.first = strU;
        this.second = strP;
    }
}
