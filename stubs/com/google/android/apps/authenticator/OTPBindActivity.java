// Stand-in for the authenticator module's binding screen, a module whose code is not in the tree (only its resource ids in ResourceIds2): a titled screen whose scan button opens the app's scanner for a result and shows the "otp" code's link (with its key) that the scanner hands back.
package com.google.android.apps.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.base.view.QRCodeCaptureActivity2;
import com.dalsalix.base.view.TitleBarLayout;
import com.dttpay.jiaofutong.R;

/**
 * The one-time-code (authenticator) binding screen the apps tab's "otp" apps open.
 */
public class OTPBindActivity extends Activity {
    private static final int REQUEST_SCAN = 1;
    private TextView scannedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_bind);
        TitleBarLayout titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        titleBar.setTitle(R.string.otp_title);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scannedView = (TextView) findViewById(R.id.otp_pin);
        findViewById(R.id.otp_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(OTPBindActivity.this, QRCodeCaptureActivity2.class), REQUEST_SCAN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            scannedView.setText(data.getStringExtra("url"));
        }
    }
}
