/*
 * Hosts ImagePreviewFragment full-screen with the title bar hidden, handing it the launch Intent's
 * extras as arguments. A back press goes to the fragment's returnSelection, and the fragment ends
 * the activity through finishCancelled or finishWithResult, so the caller receives the selection
 * either way.
 */
package com.dalsalix.messenger.imagepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;

import unnamed.R;

public class ImagePreviewActivity extends BaseFragmentAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_fragment_frame);
        ((TitleBarLayout) findViewById(R.id.titlebar_layout)).setVisibility(View.GONE);

        // After recreation the fragment manager restores the fragment, so adding one again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment frag = new ImagePreviewFragment();
            frag.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag != null && frag instanceof ImagePreviewFragment) {
            ((ImagePreviewFragment) frag).returnSelection();
        } else {
            super.onBackPressed();
        }
    }

    public void finishCancelled(Intent res) {
        setResult(RESULT_CANCELED, res);
        finish();
    }

    public void finishWithResult(Intent res) {
        setResult(RESULT_OK, res);
        finish();
    }
}
