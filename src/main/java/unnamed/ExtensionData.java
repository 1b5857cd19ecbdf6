package unnamed;

/**
 * What the home toolbar shows of an extension.
 */
public class ExtensionData {

    public interface ExtensionItem {
        String getTitle();

        /** The large icon's url; empty for the built-in one. */
        String getIcon();

        /** The small icon's url; empty for the built-in one. */
        String getSmallIcon();
    }
}
