/*
 * Preference screen whose final, empty onCreatePreferences adds no preferences.
 */
package com.velvibex.okapi.congo;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
