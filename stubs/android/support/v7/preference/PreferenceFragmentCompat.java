// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment with its
// preference-creation hook.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	/** Called to create the preferences. */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
