/*
 * Builds one row per playlist track from a given layout and reuses recycled rows. The playlist can
 * be swapped through setPlaylist, and with a null playlist the list is empty.
 */
package com.teldelor.rapmoslim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A screen's list rows, one a track. A row layout may hold android.R.id.text1 (the title, or the
 * URI of an untitled track) and android.R.id.text2 (the description); the current track's row is
 * activated, so a state list can mark it.
 */
class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayoutResId;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Notifying at once makes the list redraw against the new playlist's size and items.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow its track when the order changes, for
        // example after a shuffle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries its old texts and activated state; each view found below is
        // overwritten.
        View row = convertView != null ? convertView
                : inflater.inflate(rowLayoutResId, parent, false);
        AudioItem item = getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        if (title != null) {
            String text = item.getTitle();
            title.setText(text != null && text.length() > 0 ? text : item.getUri());
        }
        TextView description = (TextView) row.findViewById(android.R.id.text2);
        if (description != null) {
            description.setText(item.getDescription());
        }
        // Set on every call, recycled rows included, so an old highlight never stays on a row that
        // is no longer current.
        row.setActivated(playlist.isCurrent(position));
        return row;
    }
}
