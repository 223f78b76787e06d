/*
 * Static help screen: it colours the status bar, injects the back arrow with xUtils, and closes
 * itself when that arrow is tapped.
 */
package com.valrimex.xql.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valrimex.xql.R;
import com.valrimex.xql.util.ImmersiveStatusBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 作用：帮助，说明应用的用法
 */
public class HelpActivity extends BaseActivity {
    @ViewInject(R.id.iv_help_back)
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        // Injection comes after setContentView, whose views it looks up, and before setListener,
        // which needs ivBack.
        x.view().inject(this);
        setListener();
    }

    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_help_back:
                finish();
                break;
        }
    }
}
