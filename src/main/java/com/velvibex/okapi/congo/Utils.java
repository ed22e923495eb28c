package com.velvibex.okapi.congo;

import android.content.Context;

public class Utils {

	/** The app's name; the accent colour is the screen's and leaves the plain name unchanged. */
	public static String getAppName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}

	/** The theme's accent colour, or -1 when the theme has none. */
	public static int getAccentColor(Context context) {
		int color = ThemeUtils.getColorAttr(context, android.R.attr.colorAccent);
		return color != 0 ? color : -1;
	}
}
