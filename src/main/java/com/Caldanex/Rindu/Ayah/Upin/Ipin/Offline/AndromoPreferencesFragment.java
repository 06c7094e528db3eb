/*
 * Preference fragment whose onCreatePreferences is empty, so it adds no preferences to its screen.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}


}
