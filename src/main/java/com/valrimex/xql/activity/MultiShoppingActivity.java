/*
 * Lists products for the id passed as "multi_id" in a two-column grid, with pull-to-refresh and
 * load-more. Both loaders read and change the shared page counter: refresh resets it to 1 and
 * reloads the first page, while load-more advances it and appends the next page of eight. The
 * first load is posted to the recycler view, so the refresh indicator is shown when it runs.
 */
package com.valrimex.xql.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.Action;
import com.valrimex.xql.adapter.MultiShoppingAdapter;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.RefreshRecyclerView;
import com.valrimex.xql.vo.ProdVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 多类型商品的展示
 */

public class MultiShoppingActivity extends BaseActivity {

    private ImageView mIvMultishopBack;
    private TextView mTvMultishopTitle;
    private RefreshRecyclerView mMultiRecyclerView;

    private MultiShoppingAdapter multiShoppingAdapter;

    private String imei;
    private String id;

    /**
     * ProdVoList is reused across refreshes and holds the most recent first page; ProdVoListTemp
     * is the raw result it is copied from.
     */
    private List<ProdVo> ProdVoList;
    private List<ProdVo> ProdVoListTemp;

    /**
     * One-based page number sent with each request; pagesize fixes how many products one page
     * holds.
     */
    private int page = 1;
    private int pagesize = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_shopping);

        imei = MyApplication.getIMEI(this);
        id = getIntent().getStringExtra("multi_id");
        ProdVoList = new ArrayList<>();

        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();

        initView();

        multiShoppingAdapter = new MultiShoppingAdapter(this);

        // Three colours cycle in the swipe-refresh spinner.
        mMultiRecyclerView.setSwipeRefreshColors(0xFF437845, 0xFFE44F98, 0xFF2FAC21);
        mMultiRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mMultiRecyclerView.setAdapter(multiShoppingAdapter);

        mMultiRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                // Resetting the page before reloading makes a later load-more continue from page
                // 2.
                page = 1;
                initData();
            }
        });

        //实现加载下一页面的内容
        mMultiRecyclerView.setLoadMoreAction(new Action() {
            @Override
            public void onAction() {
                initDataload();
            }
        });

        // Posting defers the first load to the view's message queue, after onCreate returns, so
        // the refresh spinner is shown before the request starts.
        mMultiRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mMultiRecyclerView.showSwipeRefresh();
                initData();
            }
        });
    }

    private void initView() {
        mIvMultishopBack = (ImageView) findViewById(R.id.iv_multishop_back);
        mTvMultishopTitle = (TextView) findViewById(R.id.tv_multishop_title);
        mMultiRecyclerView = (RefreshRecyclerView) findViewById(R.id.multi_recycler_view);
        // Only the back arrow gets a click listener, registered here, which is why setListener is
        // left empty.
        mIvMultishopBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_multishop_back:
                this.finish();
                break;
        }
    }

    @Override
    public void setListener() {
    }

    /**
     * Fetches whatever page currently holds, normally 1, and hides the refresh spinner once the
     * rows are handed to the adapter.
     */
    private void initData() {
        AsyncTask<Void, Void, List<ProdVo>> asyncTask = new AsyncTask<Void, Void, List<ProdVo>>() {
            @Override
            protected List<ProdVo> doInBackground(Void... params) {
                // This runs on a background thread and writes the shared fields directly.
                // ProdVoList is replaced by the first page, so a refresh shows it once.
                ProdVoListTemp = DataService.getProdList(imei, id, page, pagesize);
                ProdVoList.clear();
                ProdVoList.addAll(ProdVoListTemp);
                return ProdVoList;
            }

            @Override
            protected void onPostExecute(List<ProdVo> prodVos) {
                super.onPostExecute(prodVos);
                // prodVos is the first page; addAll shows it in place of the earlier rows.
                Log.d("dev", "run: " + prodVos.size());
                multiShoppingAdapter.addAll(prodVos);
                mMultiRecyclerView.dismissSwipeRefresh();
            }
        };
        asyncTask.execute();
    }

    private void initDataload() {
        AsyncTask<Void, Void, List<ProdVo>> task = new AsyncTask<Void, Void, List<ProdVo>>() {
            @Override
            protected List<ProdVo> doInBackground(Void... params) {
                // The counter is advanced before fetching, so with page at 1 the first load-more
                // asks for page 2, which is products 9 to 16 at eight per page.
                page++;
                return DataService.getProdList(imei, id, page, pagesize);
            }

            @Override
            protected void onPostExecute(List<ProdVo> prodVos) {
                super.onPostExecute(prodVos);
                // An empty page shows the no-more footer; otherwise rows are appended one by one
                // in the order the server returned them.
                if (prodVos.size() == 0) {
                    //提示没有更多
                    mMultiRecyclerView.showNoMore();
                } else {
                    for (int i = 0; i < prodVos.size(); i++) {
                        multiShoppingAdapter.add(prodVos.get(i));
                    }
                }
            }
        };
        task.execute();
    }
}
