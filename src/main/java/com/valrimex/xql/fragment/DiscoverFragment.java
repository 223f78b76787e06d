package com.valrimex.xql.fragment;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.valrimex.xql.vo.Users;

import java.io.File;

/**
 * 发现页，保存自己和对方的信息（发现按钮直接打开LocationActivity，此页不在ViewPager中）
 */
public class DiscoverFragment extends Fragment {
    private File imageFile;
    private Users user;
    private Users friendUser;

    @SuppressLint("ValidFragment")
    public DiscoverFragment(File imageFile, Users user, Users friendUser) {
        this.imageFile = imageFile;
        this.user = user;
        this.friendUser = friendUser;
    }

    // 设置数据源
    public void setUpDatas(File file, Users user, Users friendUser) {
        this.imageFile = file;
        this.user = user;
        this.friendUser = friendUser;
    }

    // 解除关系后去掉对方
    public void setRemove() {
        friendUser = null;
    }
}
