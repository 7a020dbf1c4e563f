/*
 * Robolectric tests on a 360x640dp screen check the launcher's parts: list taps that open section
 * screens, the store link's choice between a market and a web address, the About and Settings
 * screens reached from the options menu, the header image's aspect-ratio sizing and Glide's decode
 * format. Most tests open the launcher through MainActivityTest.launch, act on it, then read the
 * next started activity from Robolectric's shadow to see where control went.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LauncherPartsTest
{
    /**
     * Taps row position of the launcher's list with no row view, passing the position as the row
     * id too, and returns the intent the tap started, or null if none; callers dereference it at
     * once, so a tap that starts nothing fails the test.
     */
    static Intent clickSection(MainActivity launcher, int position)
    {
        ListView list = (ListView) launcher.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void sectionOpensThroughTheInterstitial()
    {
        MainActivity launcher = MainActivityTest.launch();
        // Row 2 of the launcher's list must start the Audio201886 screen.
        assertEquals("com.alratec.inc.masteran.burung.gemak.Audio201886", clickSection(launcher, 2).getComponent().getClassName());

        // With ads off no ad is displayed, and the section's action runs once.
        int[] calls = new int[2];
        // The counts live in an array because the anonymous subclass and the lambda can only
        // capture effectively final locals; calls[0] counts display calls and calls[1] counts runs
        // of the action.
        new InterstitialHelper()
        {
            @Override
            protected boolean display(Activity activity)
            {
                calls[0]++;
                return true;
            }
        }.show(launcher, () -> calls[1]++);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void storeLinkOpensMarketOrFallsBackToTheWeb()
    {
        MainActivity launcher = MainActivityTest.launch();
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, so which address the store row opens depends on the schemes handle has
        // registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only an http viewer exists here, so the row must fall back to the web address.
        handle("http");
        assertEquals("http://play.google.com/store/apps/details?id=com.alratec.inc.masteran.burung.gemak",
                clickSection(launcher, 5).getDataString());
        // Registrations persist through this test, so the market viewer is added second; adding it
        // first would leave the web fallback untested.
        handle("market");
        assertEquals("market://details?id=com.alratec.inc.masteran.burung.gemak", clickSection(launcher, 5).getDataString());
    }

    /**
     * Registers a fake activity viewer.<scheme>/Viewer whose VIEW filter accepts that scheme, so
     * implicit VIEW intents with it resolve; the DEFAULT category is needed because startActivity
     * treats implicit intents as carrying it.
     */
    static void handle(String scheme)
    {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void amazonPathMapsOnlyDetailsLinks()
    {
        // A details?id=X path becomes android?p=X, while any other path, such as a developer page,
        // maps to an empty string.
        assertEquals("android?p=com.example", StoreLinks.toAmazonPath("details?id=com.example"));
        assertEquals("", StoreLinks.toAmazonPath("developer?id=Someone"));
    }

    @Test
    public void aboutOpensFromTheMenuWithThePackagesVersion()
    {
        MainActivity launcher = MainActivityTest.launch();
        shadowOf(launcher).clickMenuItem(R.id.about);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The About screen is built from the intent the menu started, so it sees whatever extras
        // the launcher put in it.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, next).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("About Masteran Burung Gemak", about.getSupportActionBar().getTitle());
        assertEquals("Developed by Sample Developer", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        // Pressing the Up item must finish the About screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsOpenFromTheMenu()
    {
        MainActivity launcher = MainActivityTest.launch();
        shadowOf(launcher).clickMenuItem(R.id.settings);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settings_content) instanceof AndromoPreferencesFragment);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
    }

    @Test
    public void headerKeepsItsImagesAspectRatio()
    {
        MainActivity launcher = MainActivityTest.launch();
        ImageView header = (ImageView) launcher.findViewById(R.id.header);
        Drawable image = header.getDrawable();
        assertTrue(header.getWidth() > 0);
        // The header's height-to-width ratio must match the drawable's within 0.01; for example a
        // 720x360 image shown 360 pixels wide gives a 180-pixel-tall header.
        assertEquals((double) image.getIntrinsicHeight() / image.getIntrinsicWidth(),
                (double) header.getHeight() / header.getWidth(), 0.01);

        // Limited to an id that no ancestor has: the walk ends at the window's root.
        AspectRatioImageView limited = new AspectRatioImageView(launcher, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/list").addAttribute(R.attr.widthFactor, "0.5").build());
        ((ViewGroup) header.getParent()).addView(limited);
        // The height spec 0 is UNSPECIFIED with size 0, so only the exact 360-pixel width
        // constrains the view, and that width must be kept.
        limited.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        assertEquals(360, limited.getMeasuredWidth());
    }

    @Test
    public void glideDecodesWithArgb8888() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is looked up with getDeclaredMethod and made accessible so the test can
        // call it whatever its visibility.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
