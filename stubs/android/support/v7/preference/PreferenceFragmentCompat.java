// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment whose
// preference-creation hook carries the short name a().
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

	/** Called to create the preferences. */
	public abstract void a();
}
