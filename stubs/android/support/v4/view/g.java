// Stand-in for the support library's MenuItemCompat under its short name g: b(item) shows a
// progress spinner as the item's action view, a(item) takes it away.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

	public static MenuItem b(MenuItem item) {
		return item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
	}

	public static MenuItem a(MenuItem item) {
		return item.setActionView(null);
	}
}
