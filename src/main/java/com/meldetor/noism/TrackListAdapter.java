/*
 * Backs a ListView of tracks: callers hand it a track list via setTracks and mark the current
 * track via setActiveTrack, and each call refreshes the list. Rows show title, category and slug,
 * plus a status label shown only on the row whose slug matches the active one.
 */
package com.meldetor.noism;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class TrackListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The adapter's own copy of the list, refilled by setTracks, so later changes to the caller's
     * list do not reach the adapter.
     */
    private final List<Track> tracks = new ArrayList<Track>();
    private String activeSlug;
    private boolean playing;

    public TrackListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setTracks(List<Track> newTracks) {
        tracks.clear();
        tracks.addAll(newTracks);
        notifyDataSetChanged();
    }

    public void setActiveTrack(String slug, boolean playing) {
        this.activeSlug = slug;
        this.playing = playing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setTracks replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View root = convertView;
        // A recycled row already carries its ViewHolder as a tag, which saves repeated
        // findViewById calls.
        if (root == null) {
            root = inflater.inflate(R.layout.list_item_track, parent, false);
            holder = new ViewHolder(
                    root.findViewById(R.id.trackTitleText),
                    root.findViewById(R.id.trackMetaText),
                    root.findViewById(R.id.trackStatusText)
            );
            root.setTag(holder);
        } else {
            holder = (ViewHolder) root.getTag();
        }

        Track track = getItem(position);
        holder.titleText.setText(track.getTitle());
        holder.metaText.setText(track.getCategory() + "  •  " + track.getSlug());

        // A null activeSlug matches no row. Inactive rows must be set to GONE explicitly, because
        // a recycled view may still show the label from a previously active row.
        boolean active = track.getSlug().equals(activeSlug);
        if (active) {
            holder.statusText.setText(playing ? "Now playing" : "Paused");
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        return root;
    }

    private static final class ViewHolder {
        private final TextView titleText;
        private final TextView metaText;
        private final TextView statusText;

        private ViewHolder(TextView titleText, TextView metaText, TextView statusText) {
            this.titleText = titleText;
            this.metaText = metaText;
            this.statusText = statusText;
        }
    }
}
