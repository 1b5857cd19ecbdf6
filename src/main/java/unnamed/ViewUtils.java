/*
 * Collects static helpers for the soft keyboard, system bars, screen and navigation-bar sizes,
 * view visibility, a video thumbnail, and foreground and tablet checks. The helpers are
 * independent, except that getScreenHeight builds on hasNavigationBar and getNavigationBarHeight,
 * and getNavigationBarHeight consults isTablet. Each needs a live Context or Activity from the
 * caller and keeps no state of its own.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ViewUtils {

    public static void showSoftInput(Activity activity, View view, int flags) {
        InputMethodManager imm1 = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm1.showSoftInput(view, flags);
    }

    public static void hideSoftInput(Activity activity) {
        // Hiding needs the focused view's window token; with no focus or no token there is no
        // window to hide the keyboard from, so the call is skipped.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the status and navigation bars again after a full-screen mode.
     */
    public static void restoreSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5 = 28 px.
        return (int) (dp * scale + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // When hasNavigationBar reports a bar, its height is added to the display height, so the
        // result also covers the bar's area.
        if (ViewUtils.hasNavigationBar(activity)) {
            return display.getHeight() + ViewUtils.getNavigationBarHeight(activity);
        } else {
            return display.getHeight();
        }
    }


    public static Bitmap getVideoFrame(String videoPath)  {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            // Asks for the frame at 1 ms, passed as 1000 microseconds. Only
            // IllegalArgumentException is caught, the retriever is released in every case, and a
            // null return means no frame was obtained.
            bitmap = retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(1));
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }  finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;

    }


    public static void setVisible(View view) {
        // Skips setVisibility when the view is already visible; a null view is ignored.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setGone(View view) {
        // Only a VISIBLE view changes, so setGone leaves an INVISIBLE view INVISIBLE, and
        // setInvisible never turns a GONE view INVISIBLE.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setInvisible(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * view must not be null; INVISIBLE and GONE both count as not visible.
     */
    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }


    public static void hideKeyboard(Context context, EditText et_tab) {
        // Any exception, including one from a null et_tab, is caught and printed, so the call does
        // not throw.
        try {
            ((InputMethodManager) context.getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    et_tab.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources res = context.getResources();
        int resourceId;
        if (ViewUtils.isTablet(context)) {
            resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        } else {
            resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        }
        // A missing system resource gives id 0; a zero size then falls back to the app's own
        // navigation_bar_size dimen.
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        if (result <= 0) {
            result = (int) res.getDimension(R.dimen.navigation_bar_size);
        }
        return result;
    }

    public static boolean isTablet(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits, so LARGE and XLARGE screens pass and NORMAL and SMALL
        // do not.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int resourceId;
        // The system's config_showNavigationBar flag is the starting answer when the platform
        // defines it.
        resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (resourceId != 0) {
            hasNavigationBar = res.getBoolean(resourceId);
            String sNavBarOverride = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    // SystemProperties is a hidden class, so it is read by reflection; any failure
                    // leaves the override empty and the system flag stands.
                    Class c = Class.forName("android.os.SystemProperties");
                    Method m = c.getDeclaredMethod("get", String.class);
                    m.setAccessible(true);
                    sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
                } catch (Throwable e) {
                }
            }
            // qemu.hw.mainkeys "1" declares hardware keys, so there is no bar; "0" forces a bar;
            // any other value keeps the system flag.
            if ("1".equals(sNavBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNavigationBar = true;
            }
        } else {
            // Without the system flag, a device with no permanent menu key is taken to show an
            // on-screen bar.
            hasNavigationBar = !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasNavigationBar;
    }


    public static boolean isAppInForeground(Context context){
        boolean ret = false;
        ActivityManager am = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if(appProcesses == null){
            return ret;
        }

        for(ActivityManager.RunningAppProcessInfo appProcess:appProcesses){

            // Only the process named exactly like the package counts, so a separate process whose
            // name has a ":" suffix is not matched.
            if(appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                ret = true;
                break;
            }
        }

        return ret;
    }



    public static String getDeviceType(Context context){
        // Uses the same large-or-bigger test as isTablet: "pad" for those screens, "mobile"
        // otherwise.
        return isTabletLayout(context) ? "pad" : "mobile";
    }

    private static boolean isTabletLayout(Context context){
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }
}
