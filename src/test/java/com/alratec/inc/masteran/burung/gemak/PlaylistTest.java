/*
 * Tests Playlist in memory: identity against equality, stepping with next and previous under each
 * repeat mode, shuffled visiting order, and an AudioItem's round trip through a Parcel.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds size asset tracks; for size 2 they are t0.ogg and t1.ogg titled Track 0 and Track 1,
     * with the titles reused as descriptions.
     */
    static Playlist list(String id, int size)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "name");
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "t" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sameAsComparesIdsWhileEqualToComparesTracksAndOrder()
    {
        // c shares a's id but has two tracks, so it is the same list by id yet not equal by
        // tracks.
        Playlist a = list("A/x", 3), b = list("A/x", 3), c = list("A/x", 2), other = list("B/x", 3);
        assertTrue(a.isSameAs(b));
        assertTrue(a.isSameAs(c));
        assertFalse(a.isSameAs(other));
        assertFalse(a.isSameAs(null));
        // Casting to Object selects the isEqualTo(Object) overload.
        assertTrue(a.isEqualTo((Object) b));
        assertFalse(a.isEqualTo((Object) c));
        assertFalse(a.isEqualTo((Object) other));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist p = list("A/x", 3);
        p.setCurrentIndex(2);
        // At the last of three tracks with repeat off, a manual next fails and the index stays 2.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // Repeating one track replays index 2 when playback completes, but a manual next from the
        // end still fails.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        // Repeating all tracks wraps next from 2 to 0 and previous from 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // With repeat off, previous at the first track fails and stays at 0.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // Index -1 means no track is chosen; next then starts at 0.
        p.setCurrentIndex(-1);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder()
    {
        // After shuffling, eight manual nexts must reach eight different indexes, and a ninth must
        // fail.
        Playlist p = list("A/x", 8), same = list("A/x", 8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 8; i++)
        {
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        // Shuffling changes only the visiting order: item 3 is still t3.ogg.
        assertEquals("t3.ogg", p.getItem(3).url);
        same.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // same is reshuffled until its order differs from p's, so two playlists with equal tracks
        // can hold different orders.
        while (same.hasSameOrder(p))
        {
            same.shuffle();
        }
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        // A STREAM item counts as a live stream and a URL but not as downloadable, and those flags
        // must survive the Parcel.
        AudioItem item = new AudioItem("http://localhost/x.mp3", "X", "desc", AudioItem.Source.STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing leaves the position at the end, where reading
        // would find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("X", copy.title);
        assertEquals("desc", copy.description);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.source.isLiveStream());
        assertTrue(copy.isUrl());
        assertFalse(copy.isDownloadable());
        // areSame treats two nulls as the same and a null against an item as different.
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(item, null));
        assertTrue(AudioItem.areSame(null, null));
    }
}
