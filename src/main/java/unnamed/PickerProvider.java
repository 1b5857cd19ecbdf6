/*
 * Contract for launching an image picker, with or without a count limit, whose outcome arrives
 * through a ResultCallback.
 */
package unnamed;

import android.app.Activity;

public interface PickerProvider {
    public void startPickerWithLimit(Activity activity, int totalCount, ResultCallback callback);

    /**
     * 开始挑选
     * @param activity
     * @param callback
     */
    public void startPicker(Activity activity, ResultCallback callback);
}
