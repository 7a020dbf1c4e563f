package com.alratec.inc.masteran.burung.gemak;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the setContentView() hook, sets the toolbar
 * as action bar and goes Up to the parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    protected boolean isParentReachable() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean isDetailActivity() { return false; }

    protected void setContentView() { }

    protected String getActivityTypeForAnalytics() { return ""; }

    protected boolean isToolbarEnabled() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * -1 means no colour; it is only called once the subclass's onCreate has run.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * Adds the app-wide items; the flag is passed as false by every screen.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDashboard)
    {
        inflater.inflate(R.menu.app_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parent = ParentChecker.findParent(this);
            if (parent != null && isParentReachable())
            {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers whether one of the parent classes of a screen exists; the answer is kept, as each
     * screen shares one checker between its instances.
     */
    public static class ParentChecker
    {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style)
        {
            if (reachable == null)
            {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static String findParent(AndromoActivity activity)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class.forName(name);
                    return name;
                }
                catch (ClassNotFoundException e)
                {
                    // Not part of this build; try the next one.
                }
            }
            return null;
        }
    }
}
