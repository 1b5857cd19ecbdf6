/*
 * Gates console and logcat output behind one static flag; every logcat method here writes at error
 * level, whatever its name.
 */
package unnamed;

import android.util.Log;

public class Logger2 {

    /**
     * Read once when the class loads, so a later change in session state has no effect unless
     * enabled is reassigned.
     */
    public static boolean enabled = SessionState.getInstance().isActive();

    public static void print(String line){
        try {
            if (enabled) {
                System.out.println(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void logError(String msg) {
        try {
            if (enabled) {
                Log.e("error", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void logTagged(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void logException(String tag, String msg, Throwable e) {
		if (enabled) {
			Log.e(tag, msg, e);
		}
	}

	public static void logDebug(String msg) {
		if (enabled) {
			Log.e("debug", msg);
		}
	}
}
