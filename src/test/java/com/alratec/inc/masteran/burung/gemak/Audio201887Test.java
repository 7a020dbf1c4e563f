/*
 * Runs the inherited audio-screen tests on the launcher entry at index 3, and checks that this
 * screen's Track info dialog shows title, genre and url for the second track. Comment, year and
 * description stay hidden, even when a year tag exists. Tags are planted on the bundled asset as
 * the base class's tag helper does.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio201887Test extends AudioScreenTest
{
    @Override
    int section()
    {
        return 3;
    }

    /**
     * Returns a field's text only when it is visible, else null, so the assertions below tell a
     * hidden field from an empty one.
     */
    private String shown(View dialog, int id)
    {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsGenreAndUrlInsteadOfYearAndDescription() throws Exception
    {
        // Keys each descriptor source by its start offset alone, so the source built here matches
        // the one the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio201887/" + item(1).url);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        // A year tag is planted as well, so the null year asserted below shows that the field is
        // hidden on purpose and not merely missing data.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        contextMenu(1, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        View dialog = dialogView(screen);
        assertEquals("Gemak Ngeriwik", shown(dialog, R.id.title_text));
        assertEquals("Nature", shown(dialog, R.id.genre_text));
        assertEquals(item(1).url, shown(dialog, R.id.url_text));
        assertEquals(null, shown(dialog, R.id.comment_text));
        assertEquals(null, shown(dialog, R.id.year_text));
        assertEquals(null, shown(dialog, R.id.description_text));
    }
}
