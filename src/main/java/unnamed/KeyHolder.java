/*
 * Wraps one mutable string in a public field for passing around.
 */
package unnamed;

public class KeyHolder {
    public String value;

    public KeyHolder(String value) {
        this.value = value;
    }
}
