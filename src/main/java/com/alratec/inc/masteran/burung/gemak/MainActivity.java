package com.alratec.inc.masteran.burung.gemak;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections and opens the one picked.
 */
public class MainActivity extends ActionBarListDashboardActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.activity_000_targets)[position]));
    }
}
