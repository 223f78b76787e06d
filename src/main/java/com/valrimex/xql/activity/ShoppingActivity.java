/*
 * Shows a paged product list in a pull-to-refresh RecyclerView and loads each page from
 * DataService off the main thread with AsyncTask. onCreate wires the refresh action to reset page
 * to 1 and call initData, and the load-more action to call initDataload. It then posts the first
 * refresh so that it runs after onCreate returns. Both loads share the page counter and pagesize.
 * initData hands its rows to the adapter in one call, while initDataload adds rows one at a time
 * or, on an empty page, tells the list there is nothing more.
 */
package com.valrimex.xql.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.Action;
import com.valrimex.xql.adapter.ShoppingAdapter;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.RefreshRecyclerView;
import com.valrimex.xql.vo.ShopVo;

import java.util.ArrayList;
import java.util.List;

public class ShoppingActivity extends BaseActivity {

    private ImageView mIvShopBack;
    private RefreshRecyclerView mRecyclerView;
    private ShoppingAdapter shoppingAdapter;
    private String imei;
    /**
     * 1-based page number sent to DataService. Refresh sets it back to 1 and each load-more raises
     * it before fetching, so the second load-more after a refresh asks for page 3.
     */
    private int page = 1;
    private int pagesize = 8;
    /**
     * Holds the rows of the latest first-page fetch. initData refills it on the worker thread and
     * then passes this same list object to the adapter.
     */
    private List<ShopVo> shopVoList;
    private List<ShopVo> shopVoListTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);
        imei = MyApplication.getIMEI(this);
        shopVoList = new ArrayList<>();
        initView();
        shoppingAdapter = new ShoppingAdapter(this);
        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setSwipeRefreshColors(0xFF437845, 0xFFE44F98, 0xFF2FAC21);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(shoppingAdapter);
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                page = 1;
                initData();
            }
        });
        mRecyclerView.setLoadMoreAction(new Action() {
            @Override
            public void onAction() {
                initDataload();
            }
        });
        // Posting delays the first load until the message queue runs after onCreate. The spinner
        // then shows and page 1 is fetched without waiting for a pull gesture, and page is already
        // 1 at this point.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                initData();
            }
        });
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();

    }

    private void initData() {
        AsyncTask<Void, Void, List<ShopVo>> asyncTask = new AsyncTask<Void, Void, List<ShopVo>>() {
            @Override
            protected List<ShopVo> doInBackground(Void... params) {
                // Only the first page is fetched here; it replaces what shopVoList held, so a
                // refresh shows it once.
                shopVoListTemp = DataService.getShopList(imei, page, pagesize);
                Log.d("jyh", "doInBackground: " + shopVoListTemp.size());
                shopVoList.clear();
                shopVoList.addAll(shopVoListTemp);
                return shopVoList;
            }

            @Override
            protected void onPostExecute(List<ShopVo> result) {
                super.onPostExecute(result);
                Log.d("jyh", "run: " + result.size());
                // Runs on the UI thread. The whole list goes to the adapter in one call, then the
                // spinner started by showSwipeRefresh or by the pull gesture is hidden.
                shoppingAdapter.addAll(result);
                mRecyclerView.dismissSwipeRefresh();
            }
        };
        asyncTask.execute();
    }

    private void initDataload() {
        AsyncTask<Void, Void, List<ShopVo>> asyncTask = new AsyncTask<Void, Void, List<ShopVo>>() {
            @Override
            protected List<ShopVo> doInBackground(Void... params) {
                // The counter is raised on the worker thread before the request, so the first
                // load-more after a refresh asks for page 2.
                page++;
                return DataService.getShopList(imei, page,pagesize);
            }

            @Override
            protected void onPostExecute(List<ShopVo> result) {
                super.onPostExecute(result);
                // An empty page ends paging through showNoMore. Otherwise each row is added to the
                // adapter in the order it was returned.
                if (result.size() == 0) {
                    mRecyclerView.showNoMore();
                } else {
                    for (int i = 0; i < result.size(); i++) {
                        shoppingAdapter.add(result.get(i));
                    }
                }
            }
        };
        asyncTask.execute();

    }

    /**
     * Left empty because initView already registers the only listener this page uses.
     */
    @Override
    public void setListener() {

    }


    private void initView() {
        mIvShopBack = (ImageView) findViewById(R.id.iv_shop_back);
        mIvShopBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_shop_back:
                finish();
                break;
        }
    }
}
