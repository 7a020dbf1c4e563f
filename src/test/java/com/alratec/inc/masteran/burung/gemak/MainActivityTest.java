/*
 * Checks that the manifest's launcher entry is MainActivity and that its list shows every section
 * title in order under a toolbar titled with the app name; launch is also the way the other test
 * classes open the app.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Starts the manifest's launcher entry, as the host does. */
    static MainActivity launch()
    {
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry; if there were none the null
        // intent would fail the next line.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume to visible, so its views
        // exist and are laid out.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherListsEverySection()
    {
        MainActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Six rows are expected; the loop then compares each title with the adapter's item at the
        // same position.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        assertEquals("More apps", titles[5]);
        assertEquals(activity.getString(R.string.app_name), ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }
}
