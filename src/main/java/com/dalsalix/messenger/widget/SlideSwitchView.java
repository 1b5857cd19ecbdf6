package com.dalsalix.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the settings screens: slides or taps between its two states and reports each
 * change to its OnCheckedChangeListener.
 */
public class SlideSwitchView extends Switch {

    public SlideSwitchView(Context context) {
        super(context);
    }

    /**
     * Needed to inflate the view from a layout file.
     */
    public SlideSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
