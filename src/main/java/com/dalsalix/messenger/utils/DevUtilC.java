/*
 * Device helpers: builds a UUID string from the Android ID, the telephony device ID and the SIM
 * serial; opens the SMS composer with a prefilled body; and reads the app's versionName.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DevUtilC {

    public static String getDeviceUId(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null into the string "null", so hashCode never throws; a
        // missing value still contributes the hash of "null".
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        tmDevice = "" + getPhoneDeviceID(context);
        tmSerial = "" + tm.getSimSerialNumber();
        // The high 64 bits come from the Android ID hash, and the low 64 bits combine the device
        // ID hash, shifted into the upper half, with the SIM serial hash.
        UUID deviceUuid = new UUID(
                androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    public static String getPhoneDeviceID(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static void sendSmsWithBody(Context context,String phone,String query){
        // An smsto URI with ACTION_SENDTO addresses the message and sms_body prefills the text;
        // the message is only composed, not sent.
        Uri smsToUri = Uri.parse("smsto:"+phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", query);
        context.startActivity(intent);
    }

    /**
     * Declared to throw Exception, so every caller must handle a failed package lookup.
     */
    public static String getVersionName(Context context) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // 读取当前应用的包信息，不附加标志
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        String version = packInfo.versionName;
        return version;
    }
}
