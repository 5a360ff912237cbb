/*
 * RecyclerView adapter over a Playlist. Each row shows a track's title, or its file name when
 * untitled, in bold and with a visible marker when it is the playlist's current track. setPlaylist
 * swaps the data and redraws every row. Taps and long-press menus are forwarded to the two
 * listeners, with the row's position as the track index.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap reports the
 * track to the click listener; a long press opens the context menu the menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Public and may be null; with null the list shows no rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
        OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in length and current track.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        // Example: an untitled item with uri "audio/a.mp3" shows "a.mp3".
        if (title == null || title.length() == 0)
            title = AudioItem.getFileName(item.uri);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether
        // marked or not.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Listeners are set on every bind because recycled rows carry the previous row's
        // listeners.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(position));
        holder.itemView.setOnCreateContextMenuListener(
            (menu, v, menuInfo) -> contextMenuListener.onCreateTrackContextMenu(menu, position));
    }

    @Override
    public int getItemCount() {
        // Zero rows means onBindViewHolder is never called while the playlist is null.
        return playlist == null ? 0 : playlist.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marker;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_item_title);
            marker = (TextView) itemView.findViewById(R.id.audio_item_marker);
        }
    }
}
