/*
 * Holds SSO endpoint URLs built from a host chosen once when the class loads: LocalConfig.BASE_URL
 * when EnvManager reports a LocalConfig, otherwise a fixed default host. Because the URLs are set
 * in static initializers, a later environment change does not alter them.
 */
package com.dalsalix.messenger.utils;

import unnamed.EnvManager;
import unnamed.LocalConfig;

public class Constants {

    public static final String PRE_C = "###&&*&&#*#";

    public static final String KEY_C = "REPLACE_WITH_KEY";

    private static String HOST = EnvManager.getEnvConfig() instanceof LocalConfig
            ? LocalConfig.BASE_URL : "https://sso.example";

    public static String XSIDURL = HOST + "/ng-sso/manage/getVolatileXsid";// 获取免登陆XSID

    public static String AUTHURL = HOST + "/ng-sso/authorize";

    public static String LOGINXSIDURL = HOST + "/ng-sso/xsidLogin/loginByXsid";//根据xsid登陆

    public static String HOLDDEVICEURL = HOST + "/ng-sso/manage/sessions"; //可登录设备列表

    public static String KICKHURL = HOST + "/ng-sso/manage/kick"; //踢出设备
}
