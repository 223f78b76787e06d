/*
 * Shows the image from the "url" extra full screen through Glide and closes on any tap on it.
 */
package com.valrimex.xql.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valrimex.xql.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 作用：全屏显示一张图片（头像），点击关闭
 */
public class ImageShower extends BaseActivity {
    @ViewInject(R.id.iv_image_shower)
    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_shower);
        x.view().inject(this);
        String url = getIntent().getStringExtra("url");
        Glide.with(this).load(url).into(ivImage);
        setListener();
    }

    @Override
    public void setListener() {
        ivImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The image is the only view with this listener, so no id check is needed.
        finish();
    }
}
