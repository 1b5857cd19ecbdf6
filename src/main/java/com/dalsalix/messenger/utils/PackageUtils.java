/*
 * Reads version data from the package manager and compares dotted version strings. The lookups
 * swallow every exception and return "" or 0 instead, so a failed lookup looks the same as a blank
 * version.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils
{

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context)
	{
		String versionName = "";
		try
		{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
		}
		catch (Exception e)
		{
		}
		return versionName;
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode = 0;
		try
		{
			// versionCode is the integer build number; 0 comes back when the lookup throws.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		}
		catch (Exception e)
		{
		}
		return versionCode;
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context, String pkg)
	{
		String versionName = "";
		try
		{
			// Looks up any installed package by name; a package that is not installed throws
			// inside the try and yields "".
			versionName = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS).versionName;
		}
		catch (Exception e)
		{
		}
		return versionName;
	}

	/**
	 * 比较版本号
	 * 
	 * @param av
	 *            [大于1，小于-1、等于0]
	 * @param bv
	 * @return
	 */
	public static int compareVersion(String av, String bv)
	{
		// Returns 1, -1 or 0, comparing segments as numbers from the left: "1.10" beats "1.9".
		// When the shared prefix is equal, a nonzero extra segment decides, so "1.2.0" equals
		// "1.2" and "1.2.1" beats "1.2". A non-numeric segment throws NumberFormatException, and a
		// null argument throws.
		if (av.equals(bv))
		{
			return 0;
		}

		String[] avs = av.split("\\.");
		String[] bvs = bv.split("\\.");
		int sz = Math.min(avs.length, bvs.length);
		int diff = 0, i;

		for (i = 0; i < sz; i++)
		{
			diff = Integer.parseInt(avs[i]) - Integer.parseInt(bvs[i]);
			if (diff != 0)
			{
				break;
			}
		}

		if (diff != 0)
		{
			return diff > 0 ? 1 : -1;
		}

		// i equals sz here, so these loops read only the trailing segments of the longer array.
		for (int j = i; j < avs.length; j++)
		{
			if (Integer.parseInt(avs[j]) > 0)
			{
				return 1;
			}
		}
		for (int j = i; j < bvs.length; j++)
		{
			if (Integer.parseInt(bvs[j]) > 0)
			{
				return -1;
			}
		}
		return 0;
	}
}
