/*
 * Holds the tests that every audio screen must pass, and the helpers they use. A subclass supplies
 * the launcher position through section and may add its own tests. Before each test the launcher
 * is started, that section is clicked, and the activity named by the resulting intent is built and
 * run until its list has rows. After each action the helpers call host.run or host.runUntil so
 * queued work finishes before checks. Results are read from views, toasts, dialogs, started
 * activities and the player that host exposes, on a fixed 360 by 640 dp screen.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen does, each started from the launcher as a user starts it; a
 * subclass names the screen.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class AudioScreenTest
{
    static final String P = "com.alratec.inc.masteran.burung.gemak.";

    /** The screen's position in the launcher's list. */
    abstract int section();

    /** The screen's own track-info text for an item's title, as its dialog shows it. */
    String dialogTitle(Activity screen)
    {
        return ((TextView) dialogView(screen).findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * Created fresh for each test; the helpers that act on the screen call it so results are in
     * place before assertions.
     */
    AppHost host;
    /**
     * Kept so tests can destroy, reopen or recreate the screen; open replaces both this and
     * screen.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;

    @Before
    public void openFromTheLauncher() throws Exception
    {
        host = new AppHost();
        MainActivity launcher = MainActivityTest.launch();
        // The click yields the intent for the section's screen, and its component class name picks
        // the activity to build, so a subclass never names its screen class.
        Intent next = LauncherPartsTest.clickSection(launcher, section());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        open(type, next);
    }

    /** Starts the screen and waits for its track list, which a playlist manager may load. */
    void open(Class<? extends Activity> type, Intent intent)
    {
        // setup runs the activity through creation to visible. The wait counts laid-out children,
        // not adapter items, because row and contextMenu need bound view holders.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        host.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only laid-out rows have a view holder, so index must be a row currently on screen.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    AudioItem item(int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Reads the row's data from the adapter rather than from its views.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    void click(int id)
    {
        screen.findViewById(id).performClick();
        // Lets the player and views catch up with the click before the caller checks them.
        host.run();
    }

    boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks an entry of its context menu by title. */
    void contextMenu(int index, int title)
    {
        // The long press must be handled; the menu it opens is taken as the latest dialog, and
        // entries are matched by their displayed text, so title is a string resource.
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(title)))
            {
                items.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title));
    }

    Intent shared()
    {
        // Each call takes the next started activity from the queue, so two shares need two calls.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    String shareOfFirstTrack()
    {
        contextMenu(0, R.string.audio_context_menu_share);
        return shared().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track-info dialog to show, after its lookup. */
    void awaitTrackInfo()
    {
        // Requiring the scrollview means the wait passes only once a dialog with the track-info
        // layout is the latest one showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
    }

    /** Closes the track-info dialog with its OK button. */
    void closeTrackInfo()
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work queued by the button finish before the next step.
        host.run();
    }

    static View dialogView(Activity screen)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A closed dialog fails here instead of handing back its old views.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** Gives a bundled sound the tags the device's decoder would read from it. */
    void tag(String asset, String artist, String album, String year) throws Exception
    {
        // Keys each descriptor source by its start offset alone, so the source built here matches
        // the one the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Shares the first track after its Track info has read the tags of its bundled sound. */
    String shareAfterTrackInfo() throws Exception
    {
        // The asset path is the screen's simple class name, a slash and the item's url, for
        // example "Audio201885/" followed by the first item's url.
        tag(screen.getClass().getSimpleName() + "/" + item(0).url, "Burung Gemak", "Masteran", "2017");
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        // The share is taken after the dialog closes, so its text shows what Track info stored
        // from the tags.
        closeTrackInfo();
        return shareOfFirstTrack();
    }

    /** The user's answer on the system's write-settings screen. */
    void allowWritingSettings(int mode)
    {
        // Sets the write-settings app-op for this process's uid and the screen's package, as the
        // system would after the user's choice; MODE_ERRORED makes the screen ask, and
        // MODE_ALLOWED stands for a grant.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void opensWithItsTitleControlsAndTrackList()
    {
        // The action-bar title is the launcher titles entry at section(); for example, index 1 for
        // the screen that Audio201885Test opens.
        assertEquals(screen.getResources().getStringArray(R.array.activity_000_titles)[section()],
                ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertTrue(shown(R.id.play));
        assertTrue(shown(R.id.seekbar));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(item(0).title, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(item(1).title, ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsMoveThroughTheList()
    {
        row(1).performClick();
        host.run();
        AudioService player = host.player();
        assertTrue(player.isPlaying());
        assertEquals(item(1).title, player.getCurrentItem().title);
        assertTrue(text(R.id.track_title).contains(item(1).title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        // The seekbar max is the track length in milliseconds; 2000 ms shows as 0:02.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());

        // From index 1, prev goes to index 0 and next returns to 1.
        click(R.id.prev);
        assertEquals(item(0).title, player.getCurrentItem().title);
        click(R.id.next);
        assertEquals(item(1).title, player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatModesShowTheirToastsAndAreKept()
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat cycles through one track, all tracks and off, one toast per click, while shuffle
        // stays on.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu then sets single-track repeat, and the player must report it after the reopen,
        // together with shuffle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        // Destroying the screen and reopening it with the same intent shows the modes outlive the
        // screen instance.
        controller.pause().stop().destroy();
        open(screen.getClass(), screen.getIntent());
        row(0).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack()
    {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, the share text names the app; once a track plays, it names that
        // track.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shared().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, item(0).title), shared().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.player().isStopped());
        // After stop there is no current track, so this menu entry answers with a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
    {
        tag(screen.getClass().getSimpleName() + "/" + item(0).url, "Burung Gemak", "Masteran", "2017");
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        assertEquals(item(0).title, dialogTitle(screen));
        assertEquals("Burung Gemak", ((TextView) dialogView(screen).findViewById(R.id.artist_text)).getText().toString());
        closeTrackInfo();

        // With the app-op errored, the alarm-sound entry asks first, and its OK opens the system
        // write-settings screen for a result.
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The grant is in place before the result arrives. Storage permission is then granted and
        // the screen's own pending request is answered with its request code.
        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With both permissions given, the screen starts SetRingtoneService with the alarm type
        // and the chosen item.
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(android.media.RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(item(0).url, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);

        contextMenu(1, R.string.audio_context_menu_share);
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains(item(1).title));
    }

    @Test
    public void turningTheDeviceKeepsAnOpenTrackInfoDialog()
    {
        contextMenu(1, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        // recreate rebuilds the activity as turning the device does; screen must be reread and the
        // list awaited again on the new instance.
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
        // The restored dialog still shows the same track's title.
        assertEquals(item(1).title, dialogTitle(screen));
        assertNotNull(dialogView(screen));
    }
}
