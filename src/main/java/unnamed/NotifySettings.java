/*
 * Process-wide in-memory switches for group and person notifications, both true until changed;
 * AppUpdateChecker loads and saves them together with the stored preferences.
 */
package unnamed;

public class NotifySettings {
    /**
     * Boxed Boolean, so the setters accept null and the getters can then return it.
     */
    static private Boolean groupNotify=true;
    static private Boolean personNotify=true;

    public static Boolean getPersonNotify() {
        return personNotify;
    }

    public static void setPersonNotify(Boolean personNotify) {
        NotifySettings.personNotify = personNotify;
    }

    public static Boolean getGroupNotify() {
        return groupNotify;
    }

    public static void setGroupNotify(Boolean groupNotify) {
        NotifySettings.groupNotify = groupNotify;
    }
}
