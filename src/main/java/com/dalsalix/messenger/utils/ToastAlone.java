/*
 * Shows toasts through one static Toast that is made on first use and then reused. A new message
 * therefore replaces the current toast's text rather than stacking a second toast. The two
 * overloads without a context use AppGlobals.appContext and do nothing while it is null.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.messenger.AppGlobals;

@Deprecated
public class ToastAlone
{

	/**
	 * Created lazily by whichever overload runs first, then reused by all of them.
	 */
	private static Toast toast = null;

	/**
	 * Null or empty text shows nothing. A nonzero gravity aligns the toast and, when its view is a
	 * LinearLayout, that layout's first child TextView; gravity set here stays on the shared toast
	 * for later calls that pass 0.
	 */
	private static void showToastAlone(Context context, String text, int gravity)
	{

		// 如果Toast还没有初始化，就初始化一个
		if (toast == null)
		{
			toast = new Toast(context);
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}

		if (!TextUtils.isEmpty(text))
		{
			// 设置提示文字
			toast.setText(text);
			// 设置提示时间
			toast.setDuration(Toast.LENGTH_SHORT);
			// 设置提示位置
			if (gravity != 0)
			{
				toast.setGravity(gravity, 0, 0);
				// The TextView cast sits inside the try, so a toast view of another shape only
				// prints a stack trace.
				try
				{
					if (toast.getView() instanceof LinearLayout)
					{
						TextView textView = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
						textView.setGravity(gravity);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// 显示提示窗口
			toast.show();

		}
	}

	// 传入文字
	public static void showToast(Context context, String text)
	{
		showToastAlone(context, text, 0);
	}

	// 传入文字资源id
	public static void showToast(Context context, int resId, int showTime)
	{
		// 如果Toast还没有初始化，就初始化一个
		if (toast == null)
		{
			// showTime goes straight to setDuration, normally Toast.LENGTH_SHORT or
			// Toast.LENGTH_LONG; unlike the text path, this overload shows without any emptiness
			// check.
			toast = Toast.makeText(context, resId, showTime);
		}
		// 设置提示文字
		toast.setText(resId);

		// 设置提示时间
		toast.setDuration(showTime);

		// 显示提示窗口
		toast.show();
	}

	// 传入文字
	public static void showToast(String text)
	{
		if (AppGlobals.appContext != null)
		{
			showToastAlone(AppGlobals.appContext, text, 0);
		}
	}

	// 传入文字,居中显示
	public static void showToastCenter(String text)
	{
		if (AppGlobals.appContext != null)
		{
			showToastAlone(AppGlobals.appContext, text, Gravity.CENTER);
		}
	}
}
