/*
 * RecyclerAdapter of ProdVo items that gives a MultiShoppingViewHolder for every view type. It
 * ignores viewType and keeps the context so each holder can load images and start activities.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.valrimex.xql.vo.ProdVo;

public class MultiShoppingAdapter extends RecyclerAdapter<ProdVo> {
    private Context context;
    public MultiShoppingAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public BaseViewHolder<ProdVo> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MultiShoppingViewHolder(parent,context);
    }
}
