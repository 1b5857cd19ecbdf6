/*
 * Bottom sheet for file actions. Its open-other entry stays hidden unless enableOpenOther was
 * called before the dialog was first created. The cancel button and the rl_DialogView container
 * only dismiss. Open-other reports to the optional FileOperationListener and then dismisses.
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
 * 文件更多操作弹出框
 * 
 */

public class FileMoreDialog extends Dialog implements android.view.View.OnClickListener {
    private Context context;
    /**
     * Read only in onCreate, which runs when the dialog is first created, so enabling it
     * afterwards does not change the visible button.
     */
    private boolean openOtherEnabled;

    public FileMoreDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_file_more_operation);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.rl_DialogView).setOnClickListener(this);
        findViewById(R.id.open_other_btn).setOnClickListener(this);
        if (openOtherEnabled) {
            findViewById(R.id.open_other_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.open_other_btn).setVisibility(View.GONE);
        }
        Window window = getWindow();
        window.getAttributes().width = LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private FileOperationListener listener;
    public void setListener(FileOperationListener listener) {
        this.listener = listener;
    }

    public void enableOpenOther() {
        this.openOtherEnabled = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id other than cancel, the container or open_other is ignored and leaves the dialog
        // open.
        if (id != R.id.cancel_btn && id != R.id.rl_DialogView) {
            if (id == R.id.open_other_btn) {
                if (listener != null) {
                    // This entry reports result code 0.
                    listener.onOpenOther(0);
                }
                dismiss();
            }
        } else {
            dismiss();
        }
    }


    public interface FileOperationListener {
        void onOpenOther(int resultCode);
    }
}
