/*
 * Launches the app through its launcher entry, optionally opens one section, prints the visible
 * texts of the resulting screen and renders it to a PNG. The section comes from the section system
 * property and is looked up first among the list's targets, then among its titles, and is
 * otherwise treated as the name of an options-menu item id. The AppHost helper is run before the
 * screen is read and, on screens with a recycler, until that recycler has rows.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start command (not part of the test run): starts the app through its launcher entry, opens
 * the section named by -Dsection from the launcher's list, prints the texts the screen shows and
 * writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        Activity activity = MainActivityTest.launch();
        // An empty value keeps the launcher as the screen to print.
        String section = System.getProperty("section", "");
        if (!section.isEmpty())
        {
            ListView list = (ListView) activity.findViewById(R.id.list);
            String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
            String[] targets = activity.getResources().getStringArray(R.array.activity_000_targets);
            // For example -Dsection=Audio201886 matches the target
            // com.alratec.inc.masteran.burung.gemak.Audio201886, while -Dsection="More apps" falls
            // through to the titles and matches row 5.
            int position = Arrays.asList(targets).indexOf(activity.getPackageName() + "." + section);
            if (position < 0)
            {
                position = Arrays.asList(titles).indexOf(section);
            }
            if (position >= 0)
            {
                // getChildAt returns null for a row that has not been laid out, and the click
                // still goes by position.
                list.performItemClick(list.getChildAt(position), position, position);
            }
            else
            {
                // About and Settings are items of the options menu
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(
                        section.toLowerCase(java.util.Locale.US), "id", activity.getPackageName()));
            }
            // The started screen is built from the same intent and set up to visible, replacing
            // the launcher as the screen to print.
            Intent next = shadowOf(activity).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        host.run();
        final View list = activity.findViewById(R.id.recycler);
        // Screens without a recycler return null here and skip the wait.
        if (list != null)
        {
            // A playlist manager may still be loading the track list.
            host.runUntil(() -> ((ViewGroup) list).getChildCount() > 0);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the run.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order, skipping views that are not VISIBLE together with
     * their subtrees, and prints each non-empty TextView text indented by two spaces.
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
