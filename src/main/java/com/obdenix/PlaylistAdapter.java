/*
 * Adapts a Playlist to a RecyclerView. getItemCount sizes the list from the playlist field.
 * onCreateViewHolder inflates a row and wires its tap and long-press to the two listeners once per
 * holder, and onBindViewHolder sets the title, weight and icon for a position. setPlaylist swaps
 * the playlist and rebinds every row, while assigning the public field directly leaves bound rows
 * as they were.
 */
package com.obdenix;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item showing its title. The playlist's current row is shown in bold and
 * carries an icon for the play state: play while preparing or playing, pause while paused. A tap
 * reports the row to the ItemClickListener; a long-press opens the context menu, which the
 * ContextMenuListener fills, so the activity's onContextItemSelected handles the choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    /**
     * May be null, which shows no rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Rows depend on the playlist's current index and playState, so calling this again with the
     * same playlist also rebinds rows after a track or play state changes.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays correct after rows move; it can be RecyclerView.NO_POSITION (-1) while a
                // layout is pending, and the listener receives it unchanged.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read when the menu opens, as for taps, so the listener can add
                // items for the pressed row.
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing item gets an empty title, so a recycled holder never keeps the text of the row
        // it showed before.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.matchesIndex(position);
        // Non-current rows are set back to NORMAL so that a recycled row which was bold loses it.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 means no drawable: a row that is not current, or a current row in any other play
        // state, shows no icon, while a current row in Paused gets the pause icon.
        int icon = 0;
        if (current) {
            switch (playlist.playState) {
                case Preparing:
                case Playing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
