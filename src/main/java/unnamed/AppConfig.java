/*
 * Mutable app identity and signing key read when building reports.
 */
package unnamed;

public class AppConfig {
    public String appId = "sample";
    public String version;
    public String build = "";
    public String channel = "examplechannel";
    public String secret;
}
