/*
 * Shows a Playlist in a RecyclerView, one row per track, and passes taps and long presses to the
 * screen. The playlist may be null or swapped with setPlaylist, which redraws every row.
 * getItemCount and getItem both treat null as empty, and getItem also returns null for
 * out-of-range positions. Each view holder gets its listeners once, when it is created, and reads
 * its position when the event happens, so a recycled row reports the track it shows now.
 */
package com.bridetix.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the screen's row layout (ids row_title and
 * row_description). The current track's row is activated. A tap reports the row to
 * OnTrackClickListener; a long press opens the row's context menu through ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        /** position is -1 for a row that no longer has a track. */
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        /** The screen adds its items with the row position as item id. */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it. When it is null, getItemCount is 0, so
     * onBindViewHolder is never called and its getCurrentIndex call is never reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new list may differ from the old one in both size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read on each tap rather than captured when the holder is
                // created, so a recycled holder reports its current row. It is -1 (NO_POSITION)
                // while the row is being removed or before layout.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same late position lookup as the tap, so the listener may receive -1.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // An empty or null title falls back to the item's uri. A missing item shows an empty
        // title.
        holder.title.setText(title != null && title.length() > 0 ? title : item != null ? item.uri : "");
        holder.description.setText(item != null && item.description != null ? item.description : "");
        // The description is hidden (GONE) when empty, so a row without one has no blank second
        // line.
        holder.description.setVisibility(holder.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }
}
