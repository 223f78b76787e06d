/*
 * Shows the user's photos in a paged list with pull-to-refresh and load-more, plus a comment panel
 * owned by the adapter. initData fetches the page named by the page field, appends it to myPhotos,
 * and records the first photo's id. onRefresh fetches page 1 and reloads only when its first id is
 * higher than that recorded id. onLoadMore advances page and appends the next page. After an
 * upload returns RESULT_OK, a refresh runs.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.MyListViewAdapter;
import com.valrimex.xql.util.CommonUtils;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.CommentEdit;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.UsersPhoto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 相册界面
 *
 */
public class AlbumActivity extends BaseActivity implements XListView.IXListViewListener {
    private XListView listView;
    private RelativeLayout no_data;

    private LinearLayout commlin;// 评论表情
    private CommentEdit commedit;// 评论框
    private ImageView comment_send;

    private MyListViewAdapter adapter;// 适配器
    private List<UsersPhoto> myPhotos;
    /**
     * Holds the last page that initData fetched, before it is appended to myPhotos.
     */
    private List<UsersPhoto> myPhotosTemp;
    private Users friendUser;

    /**
     * Pages count from 1. Each request asks for pagesize items, so page 2 is the second batch of
     * 8.
     */
    private int page = 1;// 第几页
    private int pagesize = 8;// 每次加载数据的条数
    private String RefreshTime;
    private String imei;
    private CustomProgressDialog albumDialog;

    /**
     * id is the first photo's id after initData, and newid is the first id that onRefresh fetched.
     * A reload happens only when newid > id.
     */
    private Long id = 0L;
    private Long newid = 0L;

    /**
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPhotos = new ArrayList<>();
        setContentView(R.layout.activity_album);
        imei = MyApplication.getIMEI(AlbumActivity.this);
        // Shown before the first fetch and dismissed in onPostExecute of initData or onRefresh.
        albumDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
        albumDialog.setCanceledOnTouchOutside(false);
        albumDialog.show();
        //好友数据
        friendUser = (Users) getIntent().getSerializableExtra("friendUser");
        listView = (XListView) findViewById(R.id.listview);
        no_data = (RelativeLayout) findViewById(R.id.no_data);
        commlin = (LinearLayout) findViewById(R.id.emo_linear);
        commedit = (CommentEdit) findViewById(R.id.comment_et_album);
        comment_send = (ImageView) findViewById(R.id.comment_send);
        // The adapter gets the comment panel, edit box and send button so list rows can open and
        // use them.
        adapter = new MyListViewAdapter(this, listView, commlin, commedit, comment_send);
        initData();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // While the comment panel is open, a touch hides it and the keyboard and returns true, so
        // that touch does not reach the list. Otherwise false lets the list handle it.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean unExpand = false;
                if (commlin.getVisibility() == View.VISIBLE) {
                    commlin.setVisibility(View.GONE);
                    CommonUtils.hideSoftInput(commedit.getContext(), commedit);
                    unExpand = true;
                }
                return unExpand;
            }
        });
        // Any resize reported by the comment box also hides the panel.
        commedit.setOnResizeListener(new CommentEdit.OnResizeListener() {
            @Override
            public void OnResize() {
                commlin.setVisibility(View.GONE);
            }
        });
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(AlbumActivity.this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        // With no photos, show the placeholder and turn off pull-to-refresh; photos turn it on again.
        if (myPhotos.size() <= 0) {
            no_data.setVisibility(View.VISIBLE);
            listView.setPullRefreshEnable(false);
        } else {
            no_data.setVisibility(View.GONE);
            listView.setPullRefreshEnable(true);
            // Load-more is offered only once at least 5 photos are listed; with 4, the footer
            // stays off.
            if (myPhotos.size() >= 5) {
                listView.setPullLoadEnable(true);
            } else {
                listView.setPullLoadEnable(false);
            }
        }
    }

    private void initData(){
        AsyncTask<Void,Void,List<UsersPhoto>> asyncTask = new AsyncTask<Void, Void, List<UsersPhoto>>() {
            @Override
            protected List<UsersPhoto> doInBackground(Void... voids) {
                // The fetch uses whatever the page field holds at that moment.
                myPhotosTemp = DataService.getMyPhotos(imei,page,pagesize);
                return myPhotosTemp;
            }

            @Override
            protected void onPostExecute(List<UsersPhoto> result) {
                super.onPostExecute(result);
                albumDialog.dismiss();
                // Appends to myPhotos instead of replacing it, so any reload must clear myPhotos
                // first. The shown list changes only here, on the main thread.
                myPhotos.addAll(result);
                // From here on, the checks and the adapter use the whole accumulated list, not
                // just the page that was fetched.
                result = myPhotos;
                if(null!=result&&result.size()>0){
                    // The first item of the full list sets the baseline that onRefresh compares
                    // against.
                    id = result.get(0).getId();
                    adapter.SetList(result);
                    adapter.SetImei(imei);
                    setAdapter();
                    adapter.notifyDataSetChanged();
                }else{
                    setAdapter();
                }

            }
        };
        asyncTask.execute();
    }

    // 上传照片
    public void UpLoadImage(View v) {
        // The friend is passed on to the post screen. Request code 2 ties the result back to
        // onActivityResult.
        Intent intent = new Intent(this, AlbumPostActivity.class);
        intent.putExtra("friendUser", friendUser);
        startActivityForResult(intent, 2);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Request code 2 is the one UpLoadImage uses. A null data intent
            // skips the refresh even on success.
            switch (requestCode) {
                case 2:
                    if (resultCode == RESULT_OK) {
                        // onRefresh only starts a background task. If it reloads, it sets page to
                        // 1 itself before calling initData.
                        onRefresh();
                        page = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void back(View v) {
        this.finish();
    }

    @Override
    public void setListener() {

    }

    /**
     * Stops the refresh header at once and the load-more footer after a 2-second delay.
     */
    private void onLoad() {
        listView.stopRefresh(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopLoadMore();
            }
        }, 2000);
    }

    //刷新
    @Override
    public void onRefresh() {
        AsyncTask<Void,Void,List<UsersPhoto>> asyncTask = new AsyncTask<Void, Void, List<UsersPhoto>>() {
            @Override
            protected List<UsersPhoto> doInBackground(Void... params) {
                // This local page shadows the field; the reload below sets the field back to 1.
                int page = 1;
                return DataService.getMyPhotos(imei,page, pagesize);
            }

            @Override
            protected void onPostExecute(List<UsersPhoto> usersPhotos) {
                super.onPostExecute(usersPhotos);
                albumDialog.dismiss();
                if(null!=usersPhotos&&usersPhotos.size()>0){
                    newid = usersPhotos.get(0).getId();
                    // Example: the list starts with id 40 and page 1 now starts with 42, so the
                    // list is cleared and refetched. A top id of 40 again only ends the refresh.
                    if(newid>id){
                        myPhotos.clear();
                        Date date = new Date(System.currentTimeMillis());
                        RefreshTime = DateUtil.getTime(date);
                        page = 1;
                        // initData is asynchronous, so the notify below shows the emptied list
                        // until initData's onPostExecute appends and notifies again.
                        initData();
                        adapter.notifyDataSetChanged();
                        onLoad();
                    }else{
                        onLoad();
                    }
                }else{
                    onLoad();
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    public void onLoadMore() {
        AsyncTask<Void,Void,List<UsersPhoto>> task = new AsyncTask<Void, Void, List<UsersPhoto>>() {
            @Override
            protected List<UsersPhoto> doInBackground(Void... voids) {
                // The page field is advanced on the background thread just before the fetch, e.g.
                // from 1 to 2, so the next request asks for page 2.
                page = page + 1;
                return DataService.getMyPhotos(imei,page, pagesize);
            }

            @Override
            protected void onPostExecute(List<UsersPhoto> usersPhotos) {
                super.onPostExecute(usersPhotos);
                // An empty page marks the end: the footer text changes and the footer is hidden.
                // myPhotos is left as it was.
                if (usersPhotos.size() == 0) {
                    listView.setFootText("已到底");
                    listView.setHiddenFooter();
                } else {
                    for (int i = 0; i < usersPhotos.size(); i++) {
                        myPhotos.add(usersPhotos.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    onLoad();
                }
            }
        };
        task.execute();
        // Called right after execute, before the fetch completes, so the indicators stop on their
        // own timer even when an empty page skips onLoad.
        onLoad();
    }
}
