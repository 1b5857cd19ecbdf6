package com.google.android.apps.authenticator;

import android.app.Activity;
import android.os.Bundle;

import com.dttpay.jiaofutong.R;

/**
 * The one-time-code (authenticator) binding screen the apps tab's "otp" apps open.
 */
public class OTPBindActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_bind);
        setTitle(R.string.otp_title);
    }
}
