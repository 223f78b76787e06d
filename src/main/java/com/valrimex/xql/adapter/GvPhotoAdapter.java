/*
 * Grid adapter over a list of picture URLs: each cell reuses the view it is given when there is
 * one, asks DataService for a resized form of the URL, and lets Picasso load that into the cell's
 * image.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DataService;

import java.util.List;

/**
 * Grid of square pictures loaded from the given URLs.
 */
public class GvPhotoAdapter extends BaseAdapter {

    private Context context;
    private List<String> urls;
    private LayoutInflater inflater;

    public GvPhotoAdapter(Context context, List<String> urls) {
        this.context = context;
        // The list is kept by reference, so changes to it appear after notifyDataSetChanged.
        this.urls = urls;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_photo, parent, false);
        }
        ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_grid_photo);
        String url = DataService.getResizeUrl(urls.get(position), 200);
        // Picasso cancels any pending load on a reused ImageView before starting this one, so a
        // recycled cell does not end up showing an earlier picture.
        Picasso.with(context).load(url).into(ivPhoto);
        return convertView;
    }
}
