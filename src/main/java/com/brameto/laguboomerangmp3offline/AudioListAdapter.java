/*
 * Binds a Playlist's items to RecyclerView rows, using a row layout chosen by the caller. Taps and
 * long presses are forwarded to two listeners, each with the row's adapter position. Every bind
 * reads the playlist's current index and playerState and, when a cache service is set, the track's
 * cache entry. So setPlaylist, setCacheService or any notifyDataSetChanged redraws titles, the
 * current-track mark and the status texts together. A null playlist gives an empty list.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A row's layout holds the TextViews title and description and the icon,
 * whose tint follows the row's activated and selected state, so the current track shows apart. A
 * layout with a status TextView also shows what the player or the cache does with each track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int playlistPosition);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. A layout without a view with id status leaves statusView null, and
     * binding then skips the status step.
     */
    private final int rowLayoutResId;
    /**
     * Held by reference and shared with its setter. The adapter reads its current index and
     * playerState but never changes them.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;

    public AudioListAdapter(Context context,
                            OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener,
                            Playlist playlist,
                            int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Null when there is no playlist or the position lies outside it.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.get(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size, so the whole set is invalidated rather than single
        // items.
        notifyDataSetChanged();
    }

    /**
     * The bound cache, whose entries give the rows' download statuses; without it none shows.
     */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist.
        final AudioItem item = playlist.get(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // The playlist's current index is read on every bind, so notifyDataSetChanged after the
        // service moves to another track is enough to move the mark.
        final boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Both states are set, so a tint selector keyed on either one marks the row.
        holder.itemView.setSelected(current);
        if (holder.statusView != null) {
            final int status = getStatus(item, current);
            // A status of 0 clears the text, since a recycled row may still show another track's
            // status.
            holder.statusView.setText((status != 0) ? holder.itemView.getResources().getString(status) : "");
        }
    }

    /**
     * The current track shows the player's state while it plays or pauses, the playlist's
     * playerState, which the service keeps; any other row what the cache does with its track. 0
     * is no status.
     */
    private int getStatus(AudioItem item, boolean current) {
        // Without a cache service the lookup is skipped and CacheItem.empty() is read instead.
        final CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        if (current && (playlist.playerState == AudioService.State.Playing)) {
            // For example, the current row while Playing shows status_playing for an asset or a
            // downloaded track, and status_streaming for one played from its URI.
            return (item.isAsset() || cacheItem.cached) ? R.string.status_playing : R.string.status_streaming;
        } else if (current && (playlist.playerState == AudioService.State.Paused)) {
            return R.string.status_paused;
        } else if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED) {
            return R.string.status_queued;
        } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
            return R.string.status_downloading;
        }
        return cacheItem.cached ? R.string.status_downloaded : 0;
    }

    /**
     * The position handed to the listeners is the adapter position at the moment of the tap or long
     * press; it is RecyclerView.NO_POSITION (-1) for a row that is being removed, which the
     * listeners ignore.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            statusView = (TextView) itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            // A long press opens the activity's context menu for this row; the choice reaches the
            // activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind, so a row moved since
            // its last bind still reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
