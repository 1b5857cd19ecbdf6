/*
 * Builds a single-button notice dialog. Builder collects an optional title, message and click
 * listener. create inflates the layout, hides the title or message view when its text is empty,
 * and wires the button. Back presses and outside touches are ignored, so the button is the only
 * way the dialog closes.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int themeResId){
        super(context , themeResId);
    }

    public static class Builder{
        private Context context;
        private String title, message;
        private DialogInterface.OnClickListener buttonListener;
        public Builder(Context context){
            this.context = context;
        }
        public Builder setMessage(String msg){
            this.message = msg;
            return this;
        }
        public Builder setTitle(String title){
            this.title = title;
            return this;
        }
        public Builder setButtonListener(DialogInterface.OnClickListener listener){
            this.buttonListener = listener;
            return this;
        }
        /**
         * Each call builds a new dialog with the msgDialog style from the builder's current
         * fields.
         */
        public MessageDialog create(){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MessageDialog dialog = new MessageDialog(context, R.style.msgDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            View layout = inflater.inflate(R.layout.dialog_order_pay_common, null);
            // A null or empty title hides its view instead of leaving blank space; the message
            // below follows the same rule.
            if (TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.tv_order_dialog_title)).setVisibility(View.GONE);

            } else {
                ((TextView) layout.findViewById(R.id.tv_order_dialog_title)).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_order_dialog_title)).setText(title + "");
            }



            if (TextUtils.isEmpty(message)) {
                ((TextView) layout.findViewById(R.id.tv_order_dialog_message)).setVisibility(View.GONE);

            } else {
                ((TextView) layout.findViewById(R.id.tv_order_dialog_message)).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.tv_order_dialog_message)).setText(message + "");
            }

            ((TextView) layout.findViewById(R.id.tv_order_dialog_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then calls the listener, if set, with BUTTON_POSITIVE as
                    // the button id.
                    dialog.dismiss();
                    if(buttonListener != null)
                        buttonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            dialog.setContentView(layout);
            // The width is set after setContentView, making the window MATCH_PARENT wide.
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            return dialog;

        }
    }
}
