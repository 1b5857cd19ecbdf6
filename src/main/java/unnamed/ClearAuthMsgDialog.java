/*
 * Bottom sheet that asks whether to clear verification messages. Only btnClearMsg calls the
 * optional ClearMsgListener. That button, the cancel button and a tap on the rl_DialogView
 * container all dismiss the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

/**
 * 清空验证消息弹出框
 * 
 */

public class ClearAuthMsgDialog extends Dialog implements android.view.View.OnClickListener {

    public ClearAuthMsgDialog(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clear_authmsg);
        findViewById(R.id.btnClearMsg).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        // Registering the container as a click target lets a tap on it close the sheet, just like
        // the cancel button.
        findViewById(R.id.rl_DialogView).setOnClickListener(this);
        Window window = getWindow();
        window.getAttributes().width = LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private ClearMsgListener listener;
    public void setListener(ClearMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnClearMsg){
            // The listener runs before dismiss, while the dialog is still showing; with no
            // listener the tap only closes the dialog.
            if(listener != null){
                listener.onClearMessage();
            }
            dismiss();
        }else if(v.getId() == R.id.cancel_btn) {
            dismiss();
        }else if(v.getId() == R.id.rl_DialogView) {
            dismiss();
        }
    }

    public interface ClearMsgListener {
        void onClearMessage();
    }
}
