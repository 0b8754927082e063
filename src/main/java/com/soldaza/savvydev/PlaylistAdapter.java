/*
 * Shows a Playlist in a RecyclerView, one row per item. Each RowHolder keeps its row's views, and
 * onBindViewHolder fills them from the item at its position, checks whether that item is current,
 * and reads its cache state from cacheService. setPlaylist and setCacheService swap the adapter's
 * state and redraw every row.
 */
package com.soldaza.savvydev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a list screen's playlist: each row shows its track's title (bold for the current
 * track) and description and, when the adapter has the download cache, the track's cache state.
 * A tap and a long press go to the screen's listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClicked(int index);
    }

    public interface ContextMenuListener {
        void onPlaylistItemContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Null when the row layout has no cache_state view, so the holder works with either
         * layout.
         */
        final TextView cacheState;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            cacheState = (TextView) itemView.findViewById(R.id.cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every new holder. The cache-aware constructor always uses the episode layout.
     */
    private final int rowLayout;
    /**
     * May be null. getItemCount then reports zero rows, so onBindViewHolder is never reached
     * without a playlist.
     */
    public Playlist playlist;
    /**
     * Null unless passed to the second constructor or set later; rows then show an empty cache
     * state.
     */
    private AudioCacheApi cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** An episode list, whose rows show each episode's cache state. */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheApi cacheService) {
        this(context, clickListener, contextMenuListener, playlist, R.layout.audio_list_row_episode);
        // Assigned after the delegated constructor, which leaves this field null.
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and contents.
        notifyDataSetChanged();
    }

    /** The cache the rows' states come from; null hides them. */
    public void setCacheService(AudioCacheApi cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The weight is always set because a recycled holder may still be bold from an earlier
        // current item.
        holder.title.setTypeface(null, playlist.isCurrentItem(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        if (holder.cacheState != null) {
            // Empty text clears a state a recycled row may still show when there is no cache.
            holder.cacheState.setText(cacheService != null ? cacheService.getState(item.uri).getDisplayText(context) : "");
        }
        // Fresh listeners on each bind replace the recycled row's ones and report this bind's
        // position, e.g. 3 for the fourth row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPlaylistItemClicked(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onPlaylistItemContextMenu(menu, position);
            }
        });
    }
}
