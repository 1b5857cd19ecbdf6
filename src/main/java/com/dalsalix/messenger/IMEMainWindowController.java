package com.dalsalix.messenger;

import android.os.Bundle;

import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dttpay.jiaofutong.R;

/**
 * The main window, opened after sign-in; its tabs (home, conversations, apps, me) are hosted in
 * activity_main.
 */
public abstract class IMEMainWindowController extends BaseFragmentAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
