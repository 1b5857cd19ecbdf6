/*
 * Formats 11-character phone numbers for display; a string of any other length comes back
 * unchanged, and null or empty input gives "".
 */
package com.dalsalix.messenger.utils;

import android.text.TextUtils;

public class PhoneUtils
{

	/**
	 * 显示手机号中间空格
	 * 
	 * @param phone
	 * @return
	 */
	public static String showSpacePhone(String phone)
	{
		StringBuffer s = new StringBuffer("");
		if (!TextUtils.isEmpty(phone))
		{
			if (phone.length() != 11)
			{
				return phone;
			}
			else
			{
				// A space after indices 2 and 6 gives 3-4-4 grouping, e.g. "13812345678" becomes
				// "138 1234 5678".
				for (int i = 0; i < 11; i++)
				{
					s.append(phone.charAt(i));
					if (i == 2 || i == 6)
					{
						s.append(" ");
					}
				}
			}
		}

		return s.toString();
	}

	/**
	 * 显示手机号中间四位用*代替
	 * 
	 * @param phone
	 * @return
	 */
	public static String hideMiddlePhone(String phone)
	{
		StringBuffer s = new StringBuffer("");
		if (!TextUtils.isEmpty(phone))
		{
			if (phone.length() != 11)
			{
				return phone;
			}
			else
			{
				// Indices 3 to 6 are masked, so "13812345678" becomes "138****5678".
				for (int i = 0; i < 11; i++)
				{
					if (i == 3 || i == 4 || i == 5 || i == 6)
					{
						s.append("*");
					}
					else
					{
						s.append(phone.charAt(i));
					}
				}
			}
		}
		return s.toString();
	}
}
