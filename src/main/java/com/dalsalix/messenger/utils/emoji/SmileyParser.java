/*
 * Turns smiley codes in text into inline images. The constructor loads parallel arrays of codes
 * and icon resource ids, pairs them into a code-to-drawable map and compiles one regex matching
 * any code. addSmileySpans and getSmileyResID then scan text with that pattern and look each match
 * up in the map. One instance per class is cached through getInstance using the application
 * context.
 */
package com.dalsalix.messenger.utils.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ResourceIds;

public class SmileyParser {

	protected static SmileyParser sInstance;

	/**
	 * -1 means no display-text array is loaded, so mSmileyTexts stays null.
	 */
	public int DEFAULT_SMILEY_TEXTS = -1;
	public int DEFAULT_SMILEY_CODES = ResourceIds.array.default_smiley_codes;
	public int DEFAULT_SMILEY_ICONS = ResourceIds.array.default_smiley_icons;

	protected Context mContext;

	protected String[] mSmileyTexts = null;
	protected String[] mSmileyCodes = null;
	protected int[] mSmileyIcons = null;

	protected HashMap<String, Integer> mSmileyToRes;
	protected Pattern mPattern;

	protected SmileyParser(Context context) {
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
			// getResourceId yields 0 for an entry that is not a resource reference.
			mSmileyIcons[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();

		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();
	}

	/**
	 * 获取单例对象
	 */
	public static SmileyParser getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SmileyParser(context.getApplicationContext());
		}
		return sInstance;
	}

	protected HashMap<String, Integer> buildSmileyToRes() {
		// Codes and icons are paired by index, code i to icon i; three codes need exactly three
		// icons.
		if (mSmileyIcons.length != mSmileyCodes.length) {
			// Throw an exception if the smiley code and icon arrays
			// were not updated together.
			throw new IllegalStateException(
					"Smiley resource ID/text mismatch");
		}

		HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(
				mSmileyCodes.length);
		for (int i = 0; i < mSmileyCodes.length; i++) {
			smileyToRes.put(mSmileyCodes[i], mSmileyIcons[i]);
		}

		return smileyToRes;
	}

	protected Pattern buildPattern() {
		// Set the StringBuilder capacity with the assumption that the average
		// smiley is 3 characters long.
		StringBuilder patternString = new StringBuilder(mSmileyCodes.length * 3);

		// Build a regex that looks like (:-)|:-(|...), but escaping the smilies
		// properly so they will be interpreted literally by the regex matcher.
		patternString.append('(');
		// Each code is quoted so regex characters in it match literally; codes ":)" and ":(" give
		// "(\Q:)\E|\Q:(\E)". At any position the first matching code in array order wins, not the
		// longest one.
		for (String s : mSmileyCodes) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Replace the extra '|' with a ')'
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	public Pattern getmPattern() {
		return mPattern;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		return addSmileySpans(
				text,
				mContext.getResources().getDimensionPixelSize(
						ResourceIds.dimen.smiley_bound));
	}

	/**
	 * Returns the drawable id of the last smiley found in text, or 0 when none matches; every
	 * match is a map key because the pattern is built from the same codes.
	 */
	public int getSmileyResID(CharSequence text) {
		Matcher matcher = mPattern.matcher(text);
		int resId = 0;
		while (matcher.find()) {
			int resource = mSmileyToRes.get(matcher.group());
			resId = resource;
		}
		return resId;
	}

	public CharSequence addSmileySpans(CharSequence text, int smileyBound) {

		int scale = smileyBound;
		// Spans are set on a copy, so the input text is left untouched.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			int resource = mSmileyToRes.get(matcher.group());

			Drawable d = mContext.getResources().getDrawable(resource);
			// Each drawable is drawn as a square with sides of smileyBound pixels.
			d.setBounds(0, 0, scale, scale);
			builder.setSpan(new ImageSpan(d), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return builder;
	}

	public String[] getSmileyTexts() {
		return mSmileyTexts;
	}

	public String[] getmSmileyCodes() {
		return mSmileyCodes;
	}

	public int[] getSmileyIcons() {
		return mSmileyIcons;
	}

}
