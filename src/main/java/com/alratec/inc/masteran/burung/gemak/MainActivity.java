/*
 * Launcher activity that lists section titles from a string array and, on a click, opens the
 * matching target through the interstitial helper. The titles and targets arrays are matched by
 * position, so they need the same length and order. The helper's receiver is registered from
 * onStart to onStop.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: shows the header image, lists the app's sections and opens the one picked, through
 * the interstitial.
 */
public class MainActivity extends ActionBarListDashboardActivity
{
    private final InterstitialHelperBase interstitial = new InterstitialHelper();

    @Override
    protected void setContentView()
    {
        // The main layout must hold a ListView with the id list.
        setContentView(R.layout.main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onStart()
    {
        super.onStart();
        InterstitialHelperBase.registerReceiver(this);
    }

    @Override
    protected void onStop()
    {
        InterstitialHelperBase.unregisterReceiver(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final String target = getResources().getStringArray(R.array.activity_000_targets)[position];
        // Navigation runs inside the Runnable handed to show, so the target opens only when the
        // helper runs it.
        interstitial.show(this, new Runnable()
        {
            @Override
            public void run()
            {
                // One target class starts itself through runIntent; every other entry is started
                // by class name, which must be an activity declared in the manifest.
                if (Market139002.class.getName().equals(target))
                {
                    new Market139002().runIntent(MainActivity.this);
                }
                else
                {
                    startActivity(new Intent().setClassName(MainActivity.this, target));
                }
            }
        });
    }
}
