package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * The body is empty, so calls to this override do nothing.
	 */
	@Override
	public final void a() {

	}


}
