package com.velvibex.okapi.congo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets its
 * toolbar as the action bar, and leads home/up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
					actionBar.setHomeButtonEnabled(isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The subclass has built its views by now, so the toolbar's colours can be handed on: its
		// background colour and its title's text colour, -1 for one it doesn't have.
		if (toolbar != null) {
			int background = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			int foreground = -1;
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View child = toolbar.getChildAt(i);
				if (child instanceof TextView) {
					foreground = ((TextView) child).getCurrentTextColor();
				}
			}
			onToolbarSwatchReady(background, foreground);
		}
	}

	/** Called with the toolbar's background and foreground colours, -1 for one not known. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when home/up leads to the parent screen. */
	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the parent screens, the first one opened by home/up. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Adds the About item to the screen's menu when showAbout is set. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
		if (showAbout) {
			inflater.inflate(R.menu.andromo_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		else if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's parent shows up/home, which the app's themes of a family do. */
	public static class ParentChecker {

		/** True when the activity's theme is of the named family, e.g. "material". */
		public boolean isReachable(Activity activity, String themeFamily) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(themeFamily);
			}
			catch (Exception e) {
				return false;
			}
		}
	}
}
