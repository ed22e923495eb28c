package com.velvibex.okapi.congo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Without a toolbar, the action bar comes from the theme, if it has one; the null
			// check below covers a theme without one.
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// App Version
		TextView txtAppVersion = findViewById(R.id.app_version);
		if (txtAppVersion != null) {
			String version = AppUtils.getAppVersion(this);
			// The version goes into a format resource and the result is parsed as HTML, so any
			// markup in the resource renders styled.
			txtAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
		}

		// Developer
		TextView txtAppDeveloper = findViewById(R.id.app_developer);
		if (txtAppDeveloper != null) {
			// The developer name is wrapped in bold tags before HTML parsing, and the view is made
			// visible whatever the layout's default is.
			txtAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "App" + "</b>")));
			txtAppDeveloper.setVisibility(View.VISIBLE);
		}

		// Build Version
		TextView txtBuildVersion = findViewById(R.id.build_version);
		if (txtBuildVersion != null) {
			txtBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.9/431"));
		}

		// Copyright
		TextView txtCopyright = findViewById(R.id.copyright);
		if (txtCopyright != null) {
			txtCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// Hide analytics warning
		View vAnalyticsNotice = findViewById(R.id.analytics_notice);
		if (vAnalyticsNotice != null) {
			vAnalyticsNotice.setVisibility(View.GONE);
		}

		// Show separator
		View vAboutSeparator = findViewById(R.id.about_separator);
		if (vAboutSeparator != null) {
			vAboutSeparator.setVisibility(View.VISIBLE);
		}

		// Hide "about Andromo"
		View vAndromo = findViewById(R.id.about_andromo);
		if (vAndromo != null) {
			vAndromo.setVisibility(View.GONE);
		}

		// Hide "Andromo logo"
		View vAndromoLogo = findViewById(R.id.andromo_logo);
		if (vAndromoLogo != null) {
			vAndromoLogo.setVisibility(View.GONE);
		}

		View vAndromoBanner = findViewById(R.id.andromo_banner);
		if (vAndromoBanner != null) {
			vAndromoBanner.setVisibility(View.GONE);
		}

		// Hide Custom text
		TextView txtCustomText = findViewById(R.id.custom_text);
		if (txtCustomText != null) {
			txtCustomText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish() closes the screen, but the item is still passed to super and that result is
			// returned for every item.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * These three lifecycle overrides only call super and add no behavior.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
