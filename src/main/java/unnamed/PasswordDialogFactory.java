/*
 * Builds a password prompt from the dialog_modify_password layout by hiding its text section and
 * showing its edit section. The ok button passes the typed text to the caller's PasswordValidator
 * and closes the dialog only when the validator returns true, so a wrong password leaves the
 * prompt open for another try. Cancel, the back key and outside touches close it at once.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.dttpay.jiaofutong.R;

public class PasswordDialogFactory {
    public interface PasswordValidator {
        boolean validate(String password);
    }

    /**
     *
     * @param context
     * @param validator 用来验证密码是否正确，如果密码正确，则关闭对话框
     */
    public static Dialog createPasswordDialog(Activity context, final PasswordValidator validator) {
        final Dialog dialog = new Dialog(context, R.style.BackgroundAlphaDialog);
        dialog.setContentView(R.layout.dialog_modify_password);
        View viewById = dialog.findViewById(R.id.layout_TextShow);
        viewById.setVisibility(View.GONE);
        View viewById1 = dialog.findViewById(R.id.layout_EditShow);
        viewById1.setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    // The field is read at tap time, so the validator sees the current text, which
                    // may be empty.
                    String password = ((EditText) dialog.findViewById(R.id.et_EditContent)).getText().toString();
                    if (validator.validate(password)) {
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
