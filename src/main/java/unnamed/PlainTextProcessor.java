package unnamed;

/**
 * The first step of TextFormatter: plain text passes unchanged.
 */
public class PlainTextProcessor implements TextProcessor {

    @Override
    public CharSequence process(CharSequence content) {
        // This returns the same object, so the next step receives the caller's content itself.
        return content;
    }
}
