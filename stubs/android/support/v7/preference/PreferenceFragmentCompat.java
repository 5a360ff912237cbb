// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment whose
// preferences hook runs when the fragment is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** No screen here opens a preference subtree, so the root key is always null. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library, no PreferenceManager is set up before this hook runs.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
