package unnamed;

public class SsoConstants {
    public static String appId = "APP_ID_PLACEHOLDER";

    /**
     * The SSO host, as in Constants: this machine's stub servers under buildType "local".
     */
    private static String HOST = EnvManager.getEnvConfig() instanceof LocalConfig
            ? LocalConfig.BASE_URL : "https://sso.example";

    /**
     * Built once at class load from HOST. %s takes the captcha key via String.format.
     */
    public static String captchaImageUrl = HOST + "/ng-sso/captcha/image?key=%s";
    public static String captchaNextUrl = HOST + "/ng-sso/captcha/next";
}
