/*
 * Preference fragment whose onCreatePreferences is final and empty, so it loads no preference
 * screen and subclasses cannot supply one there.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("ConstantConditions")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
