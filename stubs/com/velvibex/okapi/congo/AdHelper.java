// Stand-in for the ad service's helper: shows no ad, leaving the ad layout empty.
package com.velvibex.okapi.congo;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
