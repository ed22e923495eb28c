package com.velvibex.okapi.congo;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose only override has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}
}
