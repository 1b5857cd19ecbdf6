package com.dalsalix.messenger;

import java.io.File;

public class IMEUtils {

    /**
     * The app's own folder on the external storage, ending in "/", created when missing; the
     * downloaded update and the group avatars are saved there.
     */
    public static String getAppStorageDir() {
        File dir = ApplicationC.appContext.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available; the internal
        // files folder is used then.
        if (dir == null) {
            dir = ApplicationC.appContext.getFilesDir();
        }
        dir.mkdirs();
        // The path ends in "/" so callers can append a file name directly.
        return dir.getAbsolutePath() + "/";
    }

    /**
     * The static map picture of a location message: map key, app sign, centre longitude and
     * latitude, width, height, marker longitude and latitude. It is a path with no host: no map
     * service is called.
     */
    public static String staticMapUrlFormat = "staticimage/v2?ak=%s&mcode=%s&center=%s,%s&width=%s&height=%s&zoom=17&markers=%s,%s";

    /**
     * The app's sign code sent with the map request.
     */
    public static String appSignKey = "";

    /**
     * The web page that binds a mobile number to this device.
     */
    public static String buildBindPhoneUrl(String mobile, String deviceId) {
        try {
            // Both values are URL-encoded as UTF-8; getWebUrl has to end so that "page=" can
            // follow it, e.g. with "?" or "&".
            return unnamed.EnvManager.getEnvConfig().getWebUrl() + "page=bindPhone&mobile=" + java.net.URLEncoder.encode(mobile, "UTF-8")
                    + "&deviceId=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is never reached.
            throw new IllegalStateException(e);
        }
    }
}
