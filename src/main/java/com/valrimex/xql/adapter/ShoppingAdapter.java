/*
 * Binds ShopVo items through RecyclerAdapter, creating a ShoppingViewHolder with the stored
 * context for every view type.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.valrimex.xql.vo.ShopVo;

public class ShoppingAdapter extends RecyclerAdapter<ShopVo> {

    private Context context;

    public ShoppingAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public BaseViewHolder<ShopVo> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ShoppingViewHolder(parent,context);
    }
}
