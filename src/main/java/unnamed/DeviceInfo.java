/*
 * Reads model, OS release, screen pixel size and a telephony identifier into public fields that
 * the report payload uses. collect must run before those fields are read, since they are null
 * until then.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {

    public String model;
    public String osVersion;
    public String screenSize;
    public String deviceId;

    public void collect(Context context) {
        deviceId = readDeviceId(context);
        // Identifier and model are cut to 30 characters; a null identifier stays null.
        if (deviceId != null && deviceId.length() > 30) {
            deviceId = deviceId.substring(0, 30);
        }

        this.model = android.os.Build.MODEL;
        if (model.length() > 30) {
            model = model.substring(0, 30);
        }

        this.osVersion = android.os.Build.VERSION.RELEASE;

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width and height in pixels, for example "720x1280".
        screenSize = display.getWidth() + "x" + display.getHeight();
    }


    public static String readDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String token = null;
        token = tm.getDeviceId();

        // Falls back to the SIM serial; both may be null.
        if (token == null) {
            token = tm.getSimSerialNumber();
        }

        return token;
    }

}
