/*
 * Wraps one string value in a public mutable field.
 */
package unnamed;

public class UrlHolder {
    public String value;

    public UrlHolder(String value) {
        this.value = value;
    }
}
