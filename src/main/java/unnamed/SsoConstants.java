package unnamed;

public class SsoConstants {
    public static String appId = "APP_ID_PLACEHOLDER";
    public static String captchaImageUrl = "https://sso.example/ng-sso/captcha/image?key=%s";
    public static String captchaNextUrl = "https://sso.example/ng-sso/captcha/next";
}
