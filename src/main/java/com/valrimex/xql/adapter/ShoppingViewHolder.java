/*
 * List row for a ShopVo inside a RecyclerAdapter: the views are found in onInitializeView, setData
 * loads the shop photo with Glide and sets its name, and a tap opens MultiShoppingActivity with
 * the shop id as "multi_id".
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.MultiShoppingActivity;
import com.valrimex.xql.vo.ShopVo;

/**
 * 店铺列表项
 */
public class ShoppingViewHolder extends BaseViewHolder<ShopVo> {

    private ImageView imageView;
    private TextView name;
    private Context context;

    public ShoppingViewHolder(ViewGroup parent, Context context) {
        // onInitializeView runs inside this super call, before context is assigned.
        super(parent, R.layout.item_shopping);
        // Set right after super returns, so context can be used in setData and onItemViewClick but
        // not in onInitializeView.
        this.context = context;
    }

    @Override
    public void setData(ShopVo shopVo) {
        super.setData(shopVo);
        // Glide is bound to the given context, so the load follows that context's lifecycle.
        Glide.with(context).load(shopVo.getPhoto()).into(imageView);
        name.setText(shopVo.getName());
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        imageView = findViewById(R.id.iv_item_shopping);
        name = findViewById(R.id.tv_item_shopping_name);
    }

    @Override
    public void onItemViewClick(ShopVo shopVo) {
        super.onItemViewClick(shopVo);
        Intent intent = new Intent(context, MultiShoppingActivity.class);
        intent.putExtra("multi_id", shopVo.getId());
        context.startActivity(intent);
    }
}
