/*
 * Conversation list screen with a tinted status bar and a back button that closes it. Its view
 * field is filled by xUtils injection.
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
 * 作用：会话列表
 */
public class ConversationListActivity extends BaseActivity{

    /**
     * Filled by x.view().inject, so it is null until onCreate runs the injection.
     */
    @ViewInject(R.id.iv_conversation_back)
    private ImageView ivBack;
    /**
     * 页面初始化
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        // Injection must follow setContentView and come before setListener, or ivBack would still
        // be null when the listener is attached.
        x.view().inject(this);
        setListener();
    }


    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_conversation_back:
                finish();
                break;
        }
    }
}
