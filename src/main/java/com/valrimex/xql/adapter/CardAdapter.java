package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the cards a CardView stacks. It keeps its own copy of the items; subclasses build
 * each card in getCardView.
 */
public abstract class CardAdapter<T> extends BaseCardAdapter {

    private final List<T> mData = new ArrayList<T>();

    public CardAdapter(Context context) {
    }

    public void addAll(List<T> items) {
        mData.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCardView(position, convertView, parent);
    }

    protected abstract View getCardView(int position, View convertView, ViewGroup parent);
}
