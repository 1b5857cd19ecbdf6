/*
 * Bottom-anchored, full-width sheet that lets the user pick a gender or cancel. onCreate routes
 * all three buttons to this dialog's onClick, which turns the chosen button into a code string for
 * the optional GenderListener and then closes. Call setListener before the user can tap, because
 * without a listener a choice only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dttpay.jiaofutong.R;

/**
 * 选择性别弹出框
 * 
 */

public class ChooseGenderDialog extends Dialog implements android.view.View.OnClickListener {

    public ChooseGenderDialog(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_choose_gender);
        findViewById(R.id.btn_man_sex).setOnClickListener(this);
        findViewById(R.id.btn_woman_sex).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        Window window = getWindow();
        // The width is written into the window's attributes object, and setGravity then pushes
        // those attributes to the window, so the sheet spans the screen and sits at the bottom.
        window.getAttributes().width = LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private GenderListener listener;
    public void setListener(GenderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The man button reports "1" and the woman button reports "2", while cancel reports
            // nothing; every branch dismisses.
            case R.id.btn_man_sex:
                if (listener != null) {
                    listener.onGenderSelected("1");
                }
                dismiss();
                break;
            case R.id.btn_woman_sex:
                if (listener != null) {
                    listener.onGenderSelected("2");
                }
                dismiss();
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
        }
    }

    public interface GenderListener {
        void onGenderSelected(String gender);
    }
}
