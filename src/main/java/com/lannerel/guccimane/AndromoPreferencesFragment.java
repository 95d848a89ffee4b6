package com.lannerel.guccimane;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment that adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
