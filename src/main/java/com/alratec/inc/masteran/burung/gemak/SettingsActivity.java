/*
 * Shows the app's preferences under a toolbar with an up arrow, hosting one preferences fragment
 * in the settings_content container.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.os.Bundle;

/**
 * The settings screen, opened from the app-wide Settings item.
 */
public class SettingsActivity extends AndromoActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.settings);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_content, new AndromoPreferencesFragment()).commit();
        }
    }
}
