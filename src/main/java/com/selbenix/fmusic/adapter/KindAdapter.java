/*
 * Binds KindInfo entries to grid cells: getView reuses the recycled cell or inflates item_kind,
 * then sets the entry's name as text and its drawable id as background.
 */
package com.selbenix.fmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.model.KindInfo;

import java.util.ArrayList;

/**
 * Category grid cells: each category's name on its background.
 */
public class KindAdapter extends ArrayAdapter<KindInfo> {

    public KindAdapter(Context context, ArrayList<KindInfo> list) {
        super(context, R.layout.item_kind, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the root view of item_kind to be a TextView, as every cell returned
        // here is.
        TextView view = (TextView) convertView;
        if (view == null)
            view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_kind, parent, false);

        KindInfo info = getItem(position);
        view.setText(info.kind);
        view.setBackgroundResource(info.background);
        return view;
    }
}
