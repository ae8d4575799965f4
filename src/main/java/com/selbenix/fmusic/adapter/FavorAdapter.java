/*
 * Binds each YoutubeVideoInfo to an item_video row: the thumbnail through Picasso, the title, and
 * the ISO 8601 duration as minutes and seconds. The toggles flip flags on the item objects
 * themselves, so the list passed in and the page that holds it see each change without copying.
 */
package com.selbenix.fmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.model.YoutubeVideoInfo;
import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Video rows with a favor toggle, saved through PrefHelper, and a select toggle. The listener
 * hears of each toggle after the row has changed.
 */
public class FavorAdapter extends ArrayAdapter<YoutubeVideoInfo> {

    public interface OnItemListener {
        void onItemFavored(int pos);

        void onItemSelected(int pos);
    }

    /**
     * Called on every toggle without a null check, so a listener must be given.
     */
    private final OnItemListener m_listener;

    // There are no ad rows, so bAdver is not used.
    public FavorAdapter(Context context, boolean bAdver, ArrayList<YoutubeVideoInfo> list, OnItemListener listener) {
        super(context, R.layout.item_video, list);
        m_listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old views, but both click listeners are set again on every
        // bind, so a reused row reports its new position.
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_video, parent, false);

        final YoutubeVideoInfo info = getItem(position);
        Picasso.with(getContext()).load(info.thumbnail).into((ImageView) view.findViewById(R.id.iv_thumb));
        ((TextView) view.findViewById(R.id.tv_title)).setText(info.title);
        // Duration.parse needs an ISO 8601 duration and throws otherwise. "PT4M12S" gives 252
        // seconds, shown as "4:12". Hours are not split out, so "PT1H2M3S" gives 3723 seconds and
        // "62:03".
        long seconds = Duration.parse(info.duration).getSeconds();
        ((TextView) view.findViewById(R.id.tv_duration)).setText(String.format("%d:%02d", seconds / 60, seconds % 60));

        view.findViewById(R.id.iv_favor).setSelected(info.isFavored);
        view.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the redraw, so the icon shows the new state; storage is
                // updated before the listener hears of it.
                info.isFavored = !info.isFavored;
                if (info.isFavored)
                    PrefHelper.saveFavoredVideo(info);
                else
                    PrefHelper.removeFavoredVideo(info.videoId);
                notifyDataSetChanged();
                // position is the one captured when the row was bound.
                m_listener.onItemFavored(position);
            }
        });

        view.findViewById(R.id.iv_select).setSelected(info.isSelected);
        view.findViewById(R.id.iv_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.isSelected = !info.isSelected;
                notifyDataSetChanged();
                m_listener.onItemSelected(position);
            }
        });
        return view;
    }
}
