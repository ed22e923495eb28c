package com.velvibex.okapi.congo;

import android.view.Menu;

/**
 * Base of the launcher: a toolbar over a list of the app's screens, with About in its menu.
 */
public abstract class DashboardActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}
}
