/*
 * Feeds a RecyclerView from a Playlist that can be swapped or left null, and turns row clicks and
 * context-menu requests into calls on the two listeners. Each RowHolder registers itself on its
 * row at creation. On each event it looks up its current adapter position and passes that index
 * on. The adapter reads the playlist on every count and bind, so swapping it through setPlaylist
 * redraws every row.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, the current track in bold. A tap and a long press are
 * handed to the listeners with the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemTapListener
    {
        void onItemTap(int index);
    }

    public interface OnItemContextListener
    {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemTapListener tapListener;
    private final OnItemContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it. While it is null, getItemCount reports zero and
     * getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemTapListener tapListener,
            OnItemContextListener contextListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.tapListener = tapListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every visible row, because the new playlist may differ in size, order and
        // current track.
        notifyDataSetChanged();
    }

    public Object getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row is not attached here because RecyclerView adds it itself; the parent is passed
        // only so the row gets the right layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, which is zero while playlist is
        // null, so playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set because holders are recycled: a row that was bold for the old
        // current track must be reset to normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        RowHolder(View row)
        {
            super(row);
            // Whatever rowLayout the caller passes must hold a TextView with id row_title, or
            // binding fails on a null title.
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is negative (NO_POSITION) while the row is being removed or the
            // data changed before layout, so such taps are dropped rather than sent with a wrong
            // index.
            if (getAdapterPosition() >= 0)
            {
                tapListener.onItemTap(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            // Same guard as for taps; the listener fills the menu for the track at this index.
            if (getAdapterPosition() >= 0)
            {
                contextListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
