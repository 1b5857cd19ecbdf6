/*
 * Shows a popup with a grade label, a question and an editable answer prefilled from the caller,
 * and hands the typed text to an InputCallback on confirmation. show inflates and measures the
 * content, wires the cancel, confirm and key handlers, then places the window using the measured
 * height. Every close path hides the soft keyboard before dismissing, and only the confirm paths
 * invoke the callback. The window is kept in a field, so the handlers and dismiss act on the popup
 * from the latest show call.
 */
package gensee.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import unnamed.AppResources;
import unnamed.ViewUtils;

public class CompletionPopup {
	private PopupWindow popupWindow;

	/**
	 * context is cast to Activity for the keyboard service and the screen height, so it must be an
	 * Activity.
	 */
	public void show(final Context context, String grade, String question, String answer, int offsetY, TextView tv, final CompletionPopup.InputCallback callback) {
		final View vContent = LayoutInflater.from(context).inflate(AppResources.Layouts.item_completion_keybord, null);

		vContent.measure(0, 0);

		TextView tvQuestion = (TextView) vContent.findViewById(AppResources.Ids.vote_completion_question_1);
		TextView tvGrade = (TextView) vContent.findViewById(AppResources.Ids.vote_completion_grade_1);
		final EditText etInput = (EditText) vContent.findViewById(AppResources.Ids.item_completion_et_1);
		etInput.setText(answer);
		tvGrade.setText(grade);
		tvQuestion.setText(question);

		vContent.findViewById(AppResources.Ids.tv_completion_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Cancel closes without calling the callback, so the caller gets no answer for
				// this popup.
				popupWindow.dismiss();
			}
		});

		vContent.findViewById(AppResources.Ids.tv_completion_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != callback) {
					callback.onConfirm(etInput.getText().toString());
				}

				((InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

				popupWindow.dismiss();
			}
		});

		etInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;

				// A key event whose code is KEYCODE_UNKNOWN confirms exactly like the OK button
				// and is consumed by returning true; every other key falls through to the
				// EditText.
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					if (null != callback) {
						callback.onConfirm(etInput.getText().toString());
					}

					((InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

					popupWindow.dismiss();

					flag = true;
				}

				return flag;
			}
		});

		popupWindow = new PopupWindow(vContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		int popupHeight = popupWindow.getContentView().getMeasuredHeight();
		int phoneHeight = ViewUtils.getScreenHeight((Activity) context);
		// The y value puts the popup's bottom offsetY px above the screen bottom: screen 1920,
		// popup 400 and offsetY 100 give y = 1420.
		int showHeight = phoneHeight - popupHeight - offsetY;

		popupWindow.showAtLocation(tv, Gravity.NO_GRAVITY, 0, showHeight);
	}

	public void dismiss() {
		// Does nothing if show was never called or the popup has already closed.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public interface InputCallback {
		public void onConfirm(String answer);
	}
}
