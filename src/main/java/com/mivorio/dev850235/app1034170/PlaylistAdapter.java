package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout (views row_title, row_description,
 * row_now_playing, which marks the track the player is on, and row_downloaded, which marks a track
 * whose download is in the cache). A tap goes to OnTrackClickListener.
 * A long press opens the row's context menu: the screen's entries from OnTrackContextMenuListener,
 * then the playback and cache entries the track allows, in the groups the screens handle in
 * onContextItemSelected, with the row position as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is set; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws every row, since the new playlist may share nothing with the old one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent, because RecyclerView adds the row itself; the parent only
        // supplies the layout params.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // The playlist is set here, because without one getItemCount gives no rows to bind.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the marker's space, so rows line up whether or not they are playing.
        holder.nowPlaying.setVisibility(
                playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
        // Each screen keeps its cache records under its own name (its setCurrentFile call); the
        // service registers that map, and the screen redraws the rows when a record changes.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(
                context.getClass().getSimpleName() + "_cache.dat");
        // Until the service has registered the screen's map, no row shows as downloaded. GONE
        // frees the marker's space.
        holder.downloaded.setVisibility(cacheMap != null && cacheMap.isInCache(item.uri)
                ? View.VISIBLE : View.GONE);
    }

    /** Adds the playback and cache entries (groups 11-19) that the track at position allows. */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item.isCacheable()) {
            // The item id is the row position, so onContextItemSelected can find the track; the
            // group tells it which action was chosen.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause, stop and reset act on the track the player is on.
        if (playlist.isPlayableAt(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // A live stream has no position to go back to, so it gets no reset entry.
            if (!item.streamInfo.isLive()) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
        if (item.isCacheable()) {
            // Delete comes last, after the playback entries.
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;
        final View downloaded;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            downloaded = itemView.findViewById(R.id.row_downloaded);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then builds its context menu here.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read once, so the screen's entries and the track entries name the
            // same row.
            int position = getAdapterPosition();
            // The screen's entries come first in the menu.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
