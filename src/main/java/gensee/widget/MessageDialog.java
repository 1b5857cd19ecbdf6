/*
 * Builds a modal message dialog from an inflated layout, with an optional title, an optional
 * message and up to two buttons. The Builder only stores what its setters receive, and create
 * reads those values once, so setter calls made after create do not change that dialog. Empty
 * texts hide their views, and a button appears only when a listener was supplied for it. Back-key
 * and outside-touch cancellation are both disabled, so the dialog closes only through its buttons
 * or through code that dismisses it.
 */
package gensee.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import unnamed.AppResources;

public class MessageDialog extends Dialog {

	/**
	 * theme goes straight to the platform Dialog; create passes the app's message-dialog style.
	 */
	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		private String title;
		private String positiveText;
		private String negativeText;

		private android.content.DialogInterface.OnClickListener positiveListener;
		private android.content.DialogInterface.OnClickListener negativeListener;

		/**
		 * Applied to the message text only when a message is shown; it starts as centred.
		 */
		private int messageGravity;

		public Builder(Context context) {
			messageGravity = Gravity.CENTER;

			this.context = context;
		}

		public Builder setMessage(String msg) {
			this.message = msg;

			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;

			return this;
		}

		public Builder setPositiveButton(String text, android.content.DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			positiveListener = listener;

			return this;
		}

		public Builder setNegativeButton(String text, android.content.DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			negativeListener = listener;

			return this;
		}

		/**
		 * Each call inflates a fresh layout and returns a new dialog without showing it.
		 */
		public MessageDialog create() {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final MessageDialog dialog = new MessageDialog(context, AppResources.Style.msgDialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			View layout = inflater.inflate(AppResources.Layouts.dialog_layout, null);

			// TextUtils.isEmpty treats null and zero-length text alike, so a title that was never
			// set hides the title view.
			if (TextUtils.isEmpty(title)) {
				((TextView) layout.findViewById(AppResources.Ids.tv_title)).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(AppResources.Ids.tv_title)).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(AppResources.Ids.tv_title)).setText(title);
			}

			if (TextUtils.isEmpty(message)) {
				((TextView) layout.findViewById(AppResources.Ids.tv_message)).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(AppResources.Ids.tv_message)).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(AppResources.Ids.tv_message)).setText(message);
				((TextView) layout.findViewById(AppResources.Ids.tv_message)).setGravity(messageGravity);
			}

			// The listener, not the text, decides whether the button shows, so a listener given
			// with null text still shows the button.
			if (positiveListener != null) {
				((TextView) layout.findViewById(AppResources.Ids.tv_ok)).setText(positiveText);
				((TextView) layout.findViewById(AppResources.Ids.tv_ok)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed first, and the listener then receives it with
						// BUTTON_POSITIVE as the which value.
						dialog.dismiss();

						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else {
				((TextView) layout.findViewById(AppResources.Ids.tv_ok)).setVisibility(View.GONE);

				// The separator between the buttons is hidden when either button is absent; the
				// null check lets layouts without that view work.
				if (null != layout.findViewById(AppResources.Ids.view_serpate_center)) {
					layout.findViewById(AppResources.Ids.view_serpate_center).setVisibility(View.GONE);
				}
			}

			if (negativeListener != null) {
				((TextView) layout.findViewById(AppResources.Ids.tv_cancel)).setText(negativeText);
				((TextView) layout.findViewById(AppResources.Ids.tv_cancel)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						// Same order as the positive button: dismiss first, then the listener gets
						// BUTTON_NEGATIVE.
						negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				((TextView) layout.findViewById(AppResources.Ids.tv_cancel)).setVisibility(View.GONE);

				if (null != layout.findViewById(AppResources.Ids.view_serpate_center)) {
					layout.findViewById(AppResources.Ids.view_serpate_center).setVisibility(View.GONE);
				}
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
