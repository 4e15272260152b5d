/*
 * Binds a Playlist to RecyclerView rows, one row per item. The adapter keeps the caller's Playlist
 * object rather than a copy, so changes to its position or playerState show once a notify call
 * rebinds the rows. setPlaylist swaps the object and redraws every row. The click and context-menu
 * listeners are attached once per view holder and forward the row's position to the screen.
 */
package com.veltafen.hosni;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, and the current track also shows the player
 * state. A tap plays the row's track; a long press opens the screen's context menu for it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            stateView = itemView.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Package-private and may be null; getItemCount treats null as empty, so no row is bound.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time, so a recycled holder reports the row it
                // shows now. It can be RecyclerView.NO_POSITION (-1) while the layout is changing,
                // and the listener receives that value as is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Looks up the position the same way as the click, when the menu is being built
                // for this row.
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem returns null for an index out of range, which is shown as an empty title.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        // Only the current row shows the state's enum name. Every other row is cleared, because
        // holders are reused and would otherwise keep an earlier row's text.
        holder.stateView.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }
}
