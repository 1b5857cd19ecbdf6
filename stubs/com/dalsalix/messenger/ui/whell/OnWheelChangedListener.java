// Stand-in for android-wheel's OnWheelChangedListener (vendored copy, source absent).
package com.dalsalix.messenger.ui.whell;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
