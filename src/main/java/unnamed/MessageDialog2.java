/*
 * Message box with an optional title, an optional message and up to two buttons, assembled by the
 * nested Builder. The Builder setters only record values and return the builder for chaining.
 * build inflates dialog_layout, shows or hides each part according to what was set, and returns a
 * dialog that neither the back key nor an outside touch can cancel. Each visible button first
 * requests dismissal of the dialog and then calls its listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MessageDialog2 extends Dialog {
	public MessageDialog2(Context context,int theme) {
		 super(context,theme);  
	}

	public static class Builder {
		
		private Context context;  
        private String title;  
        private String message;  
        private String positiveText, negativeText; 
        private OnClickListener positiveListener,negativeListener;
        /**
         * Applies only to the message text, and only when a message is set; it stays CENTER unless
         * setGravity2 changes it.
         */
        private int gravity = Gravity.CENTER;
  
        public Builder(Context context) {  
            this.context = context;  
        }  
         
        public Builder setMessage(String message) {  
            this.message = message;    
            return this;  
        }  
         
        public Builder setMessageRes(int message){  
            // Resolves the resource text at call time through the builder's context.
            this.message = (String) context.getText(message);  
            return this;  
        }  
        
        public Builder setGravity2(int gravity) {  
            this.gravity = gravity;  
            return this;  
        }  
         
        public Builder setTitle(String title) {  
            this.title = title;  
            return this;  
        }  
  
        /**
         * A button appears only when its listener is non-null; setting a label alone is not
         * enough. A listener with a null label gives a button with empty text.
         */
        public Builder setPositiveButton(String strText,OnClickListener listener) {  
            this.positiveText = strText;  
            this.positiveListener = listener; 
            return this;  
        }  

        public Builder setNegativeButton(String strText,OnClickListener listener) {  
            this.negativeText = strText;  
            this.negativeListener = listener; 
            return this;  
        }  

        public MessageDialog2 build() {  
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final  MessageDialog2 dialog = new MessageDialog2(context, R.style.msgDialog); 
            // Both cancel routes are turned off, so the visible buttons are the only way for the
            // user to close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            View layout = inflater.inflate(R.layout.dialog_layout, null);  
            // A null or empty title hides the title view instead of leaving a blank line.
            if(TextUtils.isEmpty(title)) {
            	((TextView) layout.findViewById(R.id.tv_title)).setVisibility(View.GONE);  
            } else {
            	((TextView) layout.findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
            	((TextView) layout.findViewById(R.id.tv_title)).setText(title);  
            }
            if(TextUtils.isEmpty(message)) {
            	((TextView) layout.findViewById(R.id.tv_message)).setVisibility(View.GONE);  
            } else {
            	((TextView) layout.findViewById(R.id.tv_message)).setVisibility(View.VISIBLE);
            	((TextView) layout.findViewById(R.id.tv_message)).setText(message);  
            	((TextView) layout.findViewById(R.id.tv_message)).setGravity(gravity);  
            }
            //设置正面按钮  
            if (positiveListener!=null) {  
                ((TextView) layout.findViewById(R.id.tv_ok)).setText(positiveText);  
                ((TextView) layout.findViewById(R.id.tv_ok)).setOnClickListener(new View.OnClickListener() {  
                    public void onClick(View v) {  
                    	dialog.dismiss();
                        // dismiss is called first, then the listener receives this dialog with
                        // BUTTON_POSITIVE as which.
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);  
                    }  
                });  
            } else {
            	((TextView) layout.findViewById(R.id.tv_ok)).setVisibility(View.GONE);  
            	// The center separator sits between the two buttons and is hidden whenever either
            	// button is missing. The null check lets layouts without a separator still work.
            	if(layout.findViewById(R.id.view_serpate_center) != null) {
            		layout.findViewById(R.id.view_serpate_center).setVisibility(View.GONE);
            	}
            }
            //设置反面按钮  
            if (negativeListener != null) {  
                ((TextView) layout.findViewById(R.id.tv_cancel)).setText(negativeText);  
                ((TextView) layout.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {  
                    public void onClick(View v) {  
                    	dialog.dismiss();
                    	negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);  
                    }  
                });  
            } else {
            	((TextView) layout.findViewById(R.id.tv_cancel)).setVisibility(View.GONE);  
            	if(layout.findViewById(R.id.view_serpate_center) != null) {
            		layout.findViewById(R.id.view_serpate_center).setVisibility(View.GONE);
            	}
            }
  
            // The view was inflated with no parent, so this call is what attaches it to the
            // dialog.
            dialog.setContentView(layout);  
            return dialog;  
        }
	}
}
