/*
 * Discover page: it inflates a layout with three clickable rows and, on a tap, starts one of three
 * activities, passing along the user data it holds. The data comes in through the constructor.
 * setUpDatas can replace it and setRemove can clear part of it. onClick reads the fields at tap
 * time, so the latest call decides what the next screen receives.
 */
package com.valrimex.xql.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrimex.xql.R;
import com.valrimex.xql.activity.LocationActivity;
import com.valrimex.xql.activity.NearbyActivity;
import com.valrimex.xql.activity.ShoppingActivity;
import com.valrimex.xql.vo.Users;

import java.io.File;

/**
 * 发现页：定位、附近的人、情侣商城（底部的发现按钮直接打开LocationActivity）
 */
public class DiscoverFragment extends Fragment implements View.OnClickListener {
    private File imageFile;
    private Users user;
    private Users friendUser;

    /**
     * Data is handed over through constructor arguments instead of a Bundle, which is what the
     * fragment-constructor lint check is suppressed for.
     */
    @SuppressLint("ValidFragment")
    public DiscoverFragment(File imageFile, Users user, Users friendUser) {
        this.imageFile = imageFile;
        this.user = user;
        this.friendUser = friendUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, null);
        //设置,沉浸式状态栏
        view.findViewById(R.id.statusBar).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rl_discover_location).setOnClickListener(this);
        view.findViewById(R.id.rl_discover_nearby).setOnClickListener(this);
        view.findViewById(R.id.rl_discover_shopping).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Any id other than the location and nearby rows lands in default, so the shopping row
        // opens the shopping screen with no extras.
        switch (v.getId()) {
            case R.id.rl_discover_location:
                intent = new Intent(getActivity(), LocationActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("friendUser", friendUser);
                intent.putExtra("imageFile", imageFile);
                break;
            case R.id.rl_discover_nearby:
                intent = new Intent(getActivity(), NearbyActivity.class);
                intent.putExtra("user", user);
                break;
            default:
                intent = new Intent(getActivity(), ShoppingActivity.class);
                break;
        }
        startActivity(intent);
    }

    // 设置数据源
    public void setUpDatas(File file, Users user, Users friendUser) {
        this.imageFile = file;
        this.user = user;
        this.friendUser = friendUser;
    }

    // 解除关系后去掉对方
    public void setRemove() {
        // Only the partner is cleared; the current user and image file remain and are still passed
        // on the next location tap.
        friendUser = null;
    }
}
