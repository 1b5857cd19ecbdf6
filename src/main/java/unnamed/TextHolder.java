/*
 * Wraps one string in a public mutable field, set at construction.
 */
package unnamed;

public class TextHolder {
    public String value;

    public TextHolder(String value) {
        this.value = value;
    }
}
