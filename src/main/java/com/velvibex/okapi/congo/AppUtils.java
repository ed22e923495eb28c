package com.velvibex.okapi.congo;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/** The manifest's versionName, or an empty string when the package can't be read. */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
