/*
 * Row holder for a product in a shopping list. The base constructor inflates the item layout and
 * calls onInitializeView, which finds the image and the two text views. setData loads the photo
 * with Glide and fills in the name and price. Tapping the row opens WebviewActivity, passing the
 * product's getTaobaoId value as the "webview_url" extra.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.WebviewActivity;
import com.valrimex.xql.vo.ProdVo;

/**
 * 多层购物列表项
 */

public class MultiShoppingViewHolder extends BaseViewHolder<ProdVo>{

    /**
     * These view fields have no initializers, so the values set by onInitializeView during the
     * super call are not overwritten afterwards.
     */
    private ImageView imageView;
    private TextView name;
    private TextView price;
    private Context context;

    public MultiShoppingViewHolder(ViewGroup parent,Context context) {
        super(parent, R.layout.item_multishopping);
        // Assigned only after super returns, so context is still null while onInitializeView runs;
        // that hook must not use it.
        this.context = context;
    }

    @Override
    public void setData(ProdVo prodVo) {
        // The base call installs the click listener that later hands this same product to
        // onItemViewClick.
        super.setData(prodVo);
        Glide.with(context).load(prodVo.getPhoto()).into(imageView);
        name.setText(prodVo.getName());
        // Prefixes the value with a yen sign and a space, e.g. a price of 12 shows "¥ 12".
        price.setText("¥ " + prodVo.getPrice());
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        imageView = findViewById(R.id.iv_item_multishopping);
        name = findViewById(R.id.multishopp_name);
        price = findViewById(R.id.multishopp_price);
    }

    @Override
    public void onItemViewClick(ProdVo prodVo) {
        super.onItemViewClick(prodVo);
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("webview_url",prodVo.getTaobaoId());
        context.startActivity(intent);
    }
}
