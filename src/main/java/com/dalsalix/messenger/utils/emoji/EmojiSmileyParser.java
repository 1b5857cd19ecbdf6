/*
 * Smiley parser that loads the xiaoai smiley text, code and icon arrays in place of the base
 * defaults. Its fields hide the parent's, and super(context) reads the parent's own fields, so the
 * parent first builds a map and pattern from the default arrays and this constructor then replaces
 * them all.
 */
package com.dalsalix.messenger.utils.emoji;

import android.content.Context;
import android.content.res.TypedArray;

import unnamed.ResourceIds;

public class EmojiSmileyParser extends SmileyParser {

	/**
	 * Separate from SmileyParser.sInstance, so each class keeps its own singleton.
	 */
	protected static EmojiSmileyParser sInstance;

	public int DEFAULT_SMILEY_TEXTS = ResourceIds.array.xiaoai_smiley_texts;
	public int DEFAULT_SMILEY_CODES = ResourceIds.array.xiaoai_smiley_codes;
	public int DEFAULT_SMILEY_ICONS = ResourceIds.array.xiaoai_smiley_icons;

	protected EmojiSmileyParser(Context context) {
		super(context);

		mContext = context;
		if (DEFAULT_SMILEY_TEXTS != -1) {
			mSmileyTexts = mContext.getResources().getStringArray(
					DEFAULT_SMILEY_TEXTS);
		}
		mSmileyCodes = mContext.getResources().getStringArray(
				DEFAULT_SMILEY_CODES);

		TypedArray icons = context.getResources()
				.obtainTypedArray(DEFAULT_SMILEY_ICONS);
		final int N = icons.length();
		mSmileyIcons = new int[N];
		for (int i = 0; i < N; i++) {
			mSmileyIcons[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();

		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();
	}

	/**
	 * 获取单例对象
	 */
	public static EmojiSmileyParser getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EmojiSmileyParser(context.getApplicationContext());
		}
		return sInstance;
	}
}
