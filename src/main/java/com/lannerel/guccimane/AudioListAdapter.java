/*
 * Binds the rows of a RecyclerView to a Playlist. The item count and row contents come straight
 * from the list, and the row at its current index is drawn activated. Each row's holder forwards
 * taps and context-menu creation to the item listener with the holder's adapter position, and the
 * listener looks the track up.
 */
package com.lannerel.guccimane;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. A tap plays the row's
 * track and a long press opens the row's context menu, both through the item listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface AdapterItemListener {
        void onItemClick(int position);

        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Marks the screen that supplies the adapter's data.
     */
    public interface AdapterDataListener {
    }

    private final LayoutInflater inflater;
    private final AdapterItemListener itemListener;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then reports no rows, so onBindViewHolder is never asked for one.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AdapterItemListener itemListener, AdapterDataListener dataListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the activated highlight to the new list's current
        // track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist needs no null check here, because getItemCount returns 0 while it is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row at the list's current index is activated. If that index changes elsewhere,
        // rows keep their old state until they are rebound.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must contain views with the ids row_title and row_description, or
            // these fields are null and setText in onBindViewHolder throws.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; that value is passed on unchecked.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            itemListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
