/*
 * Bottom sheet dialog with two account actions and a way to close it. A caller registers an
 * AccountBindListener through setListener and gets a numeric action code when one of the two
 * action buttons is tapped. The dialog closes itself after every handled tap, with or without a
 * listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dttpay.jiaofutong.R;

public class AccountBindDialog extends Dialog implements View.OnClickListener {
    private AccountBindListener listener;

    public AccountBindDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_account_bind);
        findViewById(R.id.btn_change_account).setOnClickListener(this);
        findViewById(R.id.btn_relieve_accouont).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.rl_BindView).setOnClickListener(this);
        Window window = getWindow();
        // FILL_PARENT equals MATCH_PARENT, so with bottom gravity the window spans the full screen
        // width at its lower edge.
        window.getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public interface AccountBindListener {
        void onAction(int type);
    }

    public void setListener(AccountBindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // cancel_btn and rl_BindView only dismiss. btn_change_account reports 0 and
        // btn_relieve_accouont reports 1, each before dismissing. A null listener skips the
        // report.
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.rl_BindView:
                dismiss();
                break;
            case R.id.btn_change_account:
                if (listener != null) {
                    listener.onAction(0);
                }
                dismiss();
                break;
            case R.id.btn_relieve_accouont:
                if (listener != null) {
                    listener.onAction(1);
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
