/*
 * Bottom sheet with a save-picture action. The cancel button and the rl_DialogView container only
 * dismiss. The save button reports result code 0 to the optional PictureActionListener and then
 * dismisses. Any other view id is ignored.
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
 * 图片弹出框 保存到本地
 * 
 */

public class PictureMoreDialog extends Dialog implements android.view.View.OnClickListener {
    private Context context;

    public PictureMoreDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picture_more_operation);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.rl_DialogView).setOnClickListener(this);
        findViewById(R.id.save_picture_btn).setOnClickListener(this);
        Window window = getWindow();
        // The width is set on the attributes before setGravity pushes them to the window, so both
        // take effect together.
        window.getAttributes().width = LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private PictureActionListener listener;
    public void setListener(PictureActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.cancel_btn && id != R.id.rl_DialogView) {
            if (id == R.id.save_picture_btn) {
                if (listener != null) {
                    listener.onAction(0);
                }
                dismiss();
            }
        } else {
            dismiss();
        }
    }


    public interface PictureActionListener {
        void onAction(int resultCode);
    }
}
