/*
 * Bottom sheet of role buttons that reports the chosen role as display text through
 * RoleSelectListener. The four named buttons report strings loaded from resources through the
 * stored context. The other-role button reports an empty string, and cancel_btn and rl_DialogView
 * only dismiss. Each handled tap dismisses the dialog after any report, and a missing listener
 * just skips the report.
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

public class RoleSelectDialog extends Dialog implements View.OnClickListener {
    private RoleSelectListener listener;
    /**
     * Kept only to resolve the role strings in onClick.
     */
    private Context context;

    public RoleSelectDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_role);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.rl_DialogView).setOnClickListener(this);
        findViewById(R.id.baba_btn).setOnClickListener(this);
        findViewById(R.id.mama_btn).setOnClickListener(this);
        findViewById(R.id.yeye_btn).setOnClickListener(this);
        findViewById(R.id.nainai_btn).setOnClickListener(this);
        findViewById(R.id.role_oth_btn).setOnClickListener(this);
        Window window = getWindow();
        // FILL_PARENT equals MATCH_PARENT, so with bottom gravity the window spans the full width
        // at the screen's lower edge.
        window.getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public interface RoleSelectListener {
        void onRoleSelected(String role);
    }


    public void setListener(RoleSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.rl_DialogView:
                dismiss();
                break;
            case R.id.baba_btn:
                if (listener != null) {
                    // The listener receives localised text, not a code, so any comparison must use
                    // the same string resources.
                    listener.onRoleSelected(context.getString(R.string.common_daddy));
                }
                dismiss();
                break;
            case R.id.mama_btn:
                if (listener != null) {
                    listener.onRoleSelected(context.getString(R.string.common_mom));
                }
                dismiss();
                break;
            case R.id.nainai_btn:
                if (listener != null) {
                    listener.onRoleSelected(context.getString(R.string.common_grandma));
                }
                dismiss();
                break;
            case R.id.yeye_btn:
                if (listener != null) {
                    listener.onRoleSelected(context.getString(R.string.common_grandpa));
                }
                dismiss();
                break;
            case R.id.role_oth_btn:
                if (listener != null) {
                    // The empty string is what marks the other-role choice apart from the named
                    // ones. Cancel reports nothing at all.
                    listener.onRoleSelected("");
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
