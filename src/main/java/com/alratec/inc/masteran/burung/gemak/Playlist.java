/*
 * Holds a list of AudioItems with a current index, a play order used under SHUFFLE, and the repeat
 * and shuffle modes; next and previous move the current index along that order. AudioService reads
 * and writes the same object, including its playbackState. PlaylistBuilder collects tracks from
 * resource arrays, replacing each podcast feed entry with its fetched episodes, and build copies
 * its fields into a new Playlist. PlaylistLoader saves a playlist's id, name, modes and tracks as
 * JSON in private storage with a timestamp; load followed by createPlaylist rebuilds one from that
 * file.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and the repeat and shuffle modes
 * that move through it.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's step; COMPLETED follows the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** The asset folder of the bundled sounds: the id up to its last slash. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState, so code holding this playlist sees the player's state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ExpandMode expandMode;
    public String ownerClassName;
    // Metadata the playlist managers carry over when they expand a list
    public String description, author, imageUrl, copyright, category, creator, artwork;
    /**
     * Copied over by build, but not written by PlaylistLoader.save.
     */
    public int queueIndex, queueStart, queueEnd, trackIndex, trackPosition;
    public int[] queueOrder;
    public long created, modified;

    /**
     * Kept as passed in, without a copy here; build hands it a new copy.
     */
    private final List<AudioItem> items;
    /** The play order: indexes into items. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores any value without a check.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = items;
        // The id "audio/birds/list" gives the folder "audio/birds"; "list", or "/list" with its
        // slash at 0, gives "".
        this.folder = (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : "";
        // Starts as the identity order 0..n-1, which shuffle permutes.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url)
    {
        // The first track whose URL matches, so with duplicates the earliest index wins; -1 when
        // none match.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other)
    {
        // A null id never matches, so two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same id, tracks and play order, so that no index search is needed. */
    public boolean isEqualTo(Object other)
    {
        if (other == this)
        {
            return true;
        }
        // Equal order arrays have equal lengths, so both item lists have the same size and the
        // loop below stays in range on the other list.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || !hasSameOrder((Playlist) other))
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other)
    {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order; the list itself keeps its order. */
    public void shuffle()
    {
        // Shuffles the current permutation, e.g. [0,1,2] may become [2,0,1]; currentIndex does not
        // change, so the current track stays current.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int index : order)
        {
            shuffled.add(index);
        }
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++)
        {
            order[i] = shuffled.get(i);
        }
    }

    /** Nothing to prepare: the playlists are compared as they are. */
    public static void prepare()
    {
    }

    /**
     * Position of the current track in play order: under SEQUENTIAL it is the index itself, under
     * SHUFFLE it is searched in order; it is -1 when there is no current track, so next then goes
     * to position 0.
     */
    private int playPosition()
    {
        if (shuffleMode == ShuffleMode.SEQUENTIAL)
        {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position)
    {
        // Maps a play position back to a track index.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track in play order. At the end it wraps only when all tracks repeat; a
     * completed track under ONE_TRACK stays current. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // ONE_TRACK holds only after a track completes; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        // For 3 tracks in SHUFFLE with order [2,0,1] and current 0: position 1 plus 1 gives 2, so
        // track 1. From current 1, position 3 wraps to 0, track 2, under ALL_TRACKS; otherwise
        // next returns false and the current track stays.
        int position = playPosition() + 1;
        if (position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping only when all tracks repeat. */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // With no current track the position is -2, so the branch below takes position 0 whatever
        // the repeat mode.
        int position = playPosition() - 1;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex != -1)
            {
                return false;
            }
            // No current track goes to position 0; at the first position of 4 tracks under
            // ALL_TRACKS it wraps to position 3.
            position = currentIndex == -1 ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * A list needs expanding when one of its tracks is a podcast feed.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        // Only the types array is read, and the first feed type found is enough.
        for (String type : context.getResources().getStringArray(trackTypesResId))
        {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED)
            {
                return true;
            }
        }
        return false;
    }

    private enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Builds a playlist from the track arrays; a podcast feed is fetched and its episodes take
     * its place. It can be cancelled from another thread while it runs.
     */
    public static class PlaylistBuilder
    {
        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, author, imageUrl, copyright, category, creator, artwork;
        public int queueIndex, queueStart, queueEnd, trackIndex, trackPosition;
        public int[] queueOrder;
        public long created, modified;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel from another thread is seen by the loops in addTracks and addFeed.
         */
        private volatile TaskState state = TaskState.PENDING;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only a PENDING builder moves to RUNNING, and a cancelled one adds nothing because
            // the loop checks isCancelled.
            if (state == TaskState.PENDING)
            {
                state = TaskState.RUNNING;
            }
            // The four arrays are indexed in parallel by file, so each needs at least as many
            // entries as files.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem.Source source = AudioItem.Source.fromType(trackTypes[i]);
                if (source == AudioItem.Source.FEED)
                {
                    addFeed(files[i]);
                }
                else
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
            return this;
        }

        /** Adds one remote-file track per feed item with an enclosure; a feed that fails adds none. */
        private void addFeed(String feedUrl)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the feed's encoding itself.
                    parser.setInput(connection.getInputStream(), null);
                    String title = null, description = null, enclosure = null, text = "";
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                    {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG)
                        {
                            // Each start tag clears the text, so an empty element such as <title/>
                            // yields "" rather than earlier text.
                            text = "";
                        }
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                        {
                            // Clearing at each item start keeps channel-level titles and
                            // descriptions, read before the first item, out of the episodes.
                            title = description = enclosure = null;
                        }
                        else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag))
                        {
                            // Only the url attribute is read; when an item has several enclosures,
                            // the last one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                        else if (event == XmlPullParser.TEXT)
                        {
                            text = parser.getText();
                        }
                        else if (event == XmlPullParser.END_TAG && "title".equals(tag))
                        {
                            title = text;
                        }
                        else if (event == XmlPullParser.END_TAG && "description".equals(tag))
                        {
                            description = text;
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null)
                        {
                            items.add(new AudioItem(enclosure, title, description, AudioItem.Source.FILE));
                        }
                    }
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (Exception e)
            {
                // Network and parse failures are logged and swallowed; episodes added before the
                // failure stay in the list.
                e.printStackTrace();
            }
        }

        public Playlist build()
        {
            // Copies the list, so later addTracks calls on this builder do not change a built
            // playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.creator = creator;
            playlist.artwork = artwork;
            playlist.queueIndex = queueIndex;
            playlist.queueOrder = queueOrder;
            playlist.queueStart = queueStart;
            playlist.queueEnd = queueEnd;
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.created = created;
            playlist.modified = modified;
            // Only RUNNING moves to DONE, so a builder that added nothing stays PENDING and a
            // cancelled one stays CANCELLED.
            if (state == TaskState.RUNNING)
            {
                state = TaskState.DONE;
            }
            return playlist;
        }

        public void cancel()
        {
            state = TaskState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == TaskState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == TaskState.PENDING;
        }

        public boolean isRunning()
        {
            return state == TaskState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public so another thread can set CANCELLED to stop load's read loop; volatile makes that
         * write visible.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException
        {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked between chunks of 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; )
                {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns with json left unset and the state CANCELLED.
                if (state == LoadState.CANCELLED)
                {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException, which sets FAILED and is rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            finally
            {
                in.close();
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // Putting a null value removes the key in org.json, so a null title or
                    // description is simply left out of the file.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // The same value is kept in the field and in the file, where load reads it back.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                finally
                {
                    file.close();
                }
                state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Reads the JSON set by a successful load; the tracks keep their saved order.
         */
        public Playlist createPlaylist(Context context)
        {
            try
            {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString gives "" for a missing title or description, and source must be
                    // the name of an AudioItem.Source constant.
                    items.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                // A missing id or name comes back as null.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The rebuilt playlist starts with the identity play order and no current track,
                // since neither is saved.
                return result;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                return null;
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }
    }
}
