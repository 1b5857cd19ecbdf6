/*
 * Exposes the ApiUrls singleton through a static field captured at class load.
 */
package unnamed;

public class ServiceLocator {
    public static ApiUrls helper = ApiUrls.getInstance();
}
