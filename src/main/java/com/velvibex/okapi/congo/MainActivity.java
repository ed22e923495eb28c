/*
 * Shows the app's screens as a list of titles from dashboard_titles, and on a tap starts the
 * activity whose class name sits at the same position in dashboard_classes.
 */
package com.velvibex.okapi.congo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.app_name);

		ListView list = findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes dashboard_classes directly, so both arrays must list the
		// screens in the same order; a position past that array's end throws.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.dashboard_classes)[position]));
	}
}
