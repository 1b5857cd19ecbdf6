/*
 * Groups marker classes for showing and syncing contacts, plus a parcel carrying one text string.
 */
package unnamed;

public class TextParcels {

    public static class ShowContacts {}

    public static class SyncContacts {}

    public static class TextParcel {
        public String text;

        public TextParcel(String text) {
            this.text = text;
        }
    }
}
