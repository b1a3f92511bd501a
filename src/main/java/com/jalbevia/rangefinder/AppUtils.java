package com.jalbevia.rangefinder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Locale;

public class AppUtils {

	private static final String TAG = "AppUtils";

	/**
	 * Prints are made and shipped by a US lab, so the feature is offered only where the default
	 * locale's country is the US.
	 */
	public static boolean shouldEnablePrints() {
		return "US".equals(Locale.getDefault().getCountry());
	}

	/**
	 * 0 if the package can't be looked up.
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return (packageInfo == null ? 0 : packageInfo.versionCode);
	}

	/**
	 * The version name, or "" if the package can't be looked up.
	 */
	public static String getAppVersionNumber(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return (packageInfo == null ? "" : packageInfo.versionName);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo", e);
			return null;
		}
	}
}
