package com.valrimex.xql.fragment;

import android.support.v4.app.Fragment;

/**
 * 动态卡片的Fragment（HomeFragment只声明了此类型）
 */
public class CardFragment extends Fragment {
}
