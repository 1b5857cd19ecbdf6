/*
 * Two public string fields with no constructor, both starting null.
 */
package unnamed;

public class TextPairBean {
    public String first;
    public String second;
}
