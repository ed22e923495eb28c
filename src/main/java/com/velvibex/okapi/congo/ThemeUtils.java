package com.velvibex.okapi.congo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's theme and the styles it names.
 */
public class ThemeUtils {

	/** The style a theme attribute names, or 0 when the theme sets none. */
	public static int getStyleAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A style's colorPrimary, 0 when it sets none. */
	public static int getStyleColor(Context context, int style) {
		TypedArray values = context.obtainStyledAttributes(style, new int[] { R.attr.colorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** A colour attribute of the theme, 0 when the theme sets none. */
	public static int getColorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** 87% opaque black on a light colour, 87% opaque white on a dark one. */
	public static int getContrastColor(int color) {
		return Color.luminance(color) > 0.5f ? 0xDF000000 : 0xDFFFFFFF;
	}

	/** Half way between a background and a colour, with the colour's alpha. */
	public static int getMutedColor(int background, int color) {
		return Color.argb(Color.alpha(color), (Color.red(background) + Color.red(color)) / 2,
			(Color.green(background) + Color.green(color)) / 2, (Color.blue(background) + Color.blue(color)) / 2);
	}
}
