package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a player screen: one row per playlist track (title and description), the
 * current track in bold. A tap plays the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
    /**
     * The index comes from getAdapterPosition and may be -1 (RecyclerView.NO_POSITION) if the row
     * is tapped during a data change.
     */
    public interface OnTrackClickListener
    {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener
    {
        /**
         * Fills the context menu of the track at index (-1 when the row no longer stands for a
         * track).
         */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. It must contain R.id.row_title and R.id.row_description.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row, because the new list may differ anywhere.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position)
    {
        // The playlist and the index are checked first, so a position of -1 or a stale one gives
        // null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // RecyclerView only binds positions below getItemCount, which is 0 without a playlist, so
        // a playlist is set here.
        AudioItem track = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(track.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(track.description);
        // Rows with no description hide the field with GONE, so it takes no space.
        holder.description.setVisibility(TextUtils.isEmpty(track.description) ? View.GONE : View.VISIBLE);
        // Activated marks the current row for state-list backgrounds, alongside the bold title.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Makes the row long-clickable; the menu's items go to the activity's
            // onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // May pass -1 (NO_POSITION) when the row is no longer bound; the listener receives it
            // unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
