// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment whose
// preferences hook a() (shortened name) runs when the fragment is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
