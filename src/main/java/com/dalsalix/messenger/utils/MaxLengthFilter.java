/*
 * Caps text at max characters, counting neither CR nor LF in the existing or inserted text;
 * returning "" rejects input and null accepts it.
 */
package com.dalsalix.messenger.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthFilter implements InputFilter {

	public int max;
	public MaxLengthFilter(int max) {
		this.max = max;
	}
	
	// source输入字符，
	// dest现在的字符
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		int dsLength = 0;
		int sdLength = 0;
		dsLength = dest.toString().replaceAll("[\\n\\r]*", "").length();
		sdLength = source.toString().replaceAll("[\\n\\r]*", "").length();
		// The whole of dest is counted, including any range the edit replaces.
		int capacity = this.max - (dsLength + sdLength);
		if (capacity < 0) {
			//超过限制直接不能插入，包括换行符
			source = "";
		} else if (capacity >= end - start) {
			//没有超过限制尽可能全部接收，包括换行符
			source = null;
		}
		return source;
	}
}
