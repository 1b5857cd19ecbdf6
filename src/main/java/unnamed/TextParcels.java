package unnamed;

/**
 * Groups small marker and text wrapper classes under one namespace.
 */
public class TextParcels {

    public static class PlainMarker {}

    public static class EmptyMarker {}

    public static class TextParcel {
        public String text;

        public TextParcel(String text) {
            this.text = text;
        }
    }
}
