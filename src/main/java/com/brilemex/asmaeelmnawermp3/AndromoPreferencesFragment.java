/*
 * Preference fragment whose onCreatePreferences is final and empty, so it loads no preference
 * resource.
 */
package com.brilemex.asmaeelmnawermp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences( Bundle savedInstanceState, String rootKey )
	{}
}
