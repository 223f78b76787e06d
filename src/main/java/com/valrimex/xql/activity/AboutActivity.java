/*
 * About screen: after colouring the status bar and injecting views with xUtils, it reads the
 * installed versionName from the package manager into the version label, and the back arrow
 * finishes the activity.
 */
package com.valrimex.xql.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.util.ImmersiveStatusBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 作用：关于，显示应用名称和版本号
 */
public class AboutActivity extends BaseActivity {
    @ViewInject(R.id.iv_about_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_about_version)
    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        // Injection must come before the version text and setListener, because tvVersion and
        // ivBack stay null until then.
        x.view().inject(this);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本号：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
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
            case R.id.iv_about_back:
                finish();
                break;
        }
    }
}
