/*
 * Lets the user pick up to nine images into a four-column grid, add text and upload them together
 * with a progress dialog. Picking goes through PictureConfig, and resultCallback receives the
 * chosen items. The send button gets its click handler only after a selection returns. That click
 * builds a file array and calls DataService.upXiangche with a progress callback and a result
 * callback. Both callbacks post to mHandler: code 0 redraws progress, code 1 broadcasts, notifies
 * the friend and closes the screen, and code 2 shows a failure toast.
 */
package com.valrimex.xql.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.luck.picture.lib.model.FunctionConfig;
import com.luck.picture.lib.model.PictureConfig;
import com.umeng.socialize.utils.Log;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.GridImageAdapter;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.FullyGridLayoutManager;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.vo.Users;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumPostActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private GridImageAdapter adapter;
    private Users friendUser;
    private String imei;
    private EditText content_et;
    private Button send_album_btn;
    private File[] listFile;
    /**
     * Written by progressCallback and read by the handler's case 0, which turns the pair into a
     * percentage.
     */
    private Long currentSize = 0L;
    private Long totalSize = 0L;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    private ProgressBar mprogressBar;
    private TextView mTvProgress;
    private List<LocalMedia> selectMedia = new ArrayList<>();
    /**
     * Slots still free in the grid, shared by the picker and the remove action: starting at 9,
     * picking 3 leaves 6, and removing one restores 7.
     */
    private int maxSelectNum = 9;
    private static final int REQUEST_CODE = 0;
    /**
     * Static and reassigned on every onCreate. The no-argument Handler binds to the looper of the
     * thread that creates it, so messages from the upload callbacks are handled on that thread.
     */
    private static Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_post);
        imei = MyApplication.getIMEI(this);
        content_et = (EditText) findViewById(R.id.content_et);
        send_album_btn = (Button) findViewById(R.id.send_album_btn);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        //设置沉浸式
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        friendUser = (Users) getIntent().getSerializableExtra("friendUser");
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Uses the latest sizes stored by progressCallback: with 512 of 2048 bytes
                        // sent, 0.25 * 100 gives 25, and intValue truncates any fraction.
                        Float jindu = (currentSize * 1.0f / totalSize) * 100;
                        int percent = jindu.intValue();
                        mprogressBar.setProgress(percent);
                        mTvProgress.setText("loading..." + percent + "%");
                        break;
                    case 1:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("action_broadcast_updata_dongtai");
                        sendBroadcast(broadcastIntent);
                        // friendUser comes only from the "friendUser" intent extra, so it is null
                        // when the screen was opened without it and no message is sent then.
                        if(friendUser != null){
                            SendMsgUtils.sendTouChuangMsg("action_add_album",friendUser.getImei());
                        }

                        Toast.makeText(AlbumPostActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                        // The dialog exists here because an upload only starts from the send
                        // click, which creates and shows it.
                        alertDialog.dismiss();
                        finish();
                        break;
                    case 2:
                        Toast.makeText(AlbumPostActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        break;
                }


            }

        };
        // Four columns, laid out vertically.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // The adapter reports add taps (type 0) and delete taps (type 1) through
        // onAddPicClickListener.
        adapter = new GridImageAdapter(this, onAddPicClickListener);
        adapter.setSelectMax(maxSelectNum);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                List<LocalMedia> data = adapter.getData();
                // Previews the tapped image, starting from its position within the adapter's
                // current list.
                PictureConfig.getPictureConfig().externalPicturePreview(AlbumPostActivity.this, position, data);
            }
        });


    }
    @Override
    public void setListener() {

    }
    /**
     * Closes the screen without uploading; the View parameter matches the signature Android uses
     * for click handlers declared in a layout.
     */
    public void Cancel(View view){
        finish();
    }



    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            // Shrinks the free slots by the number just picked, so the next picker session allows
            // only the rest.
            maxSelectNum -= resultList.size();
            selectMedia = resultList;
            Log.i("callBack_result", selectMedia.size() + "");
            if (selectMedia != null) {
                for (int i = 0; i < selectMedia.size(); i++) {
                    // Passes each picked item to the adapter one at a time, then refreshes the
                    // grid once after the loop.
                    adapter.setData(selectMedia.get(i));
                }
                adapter.notifyDataSetChanged();
            }
            // Replaced with a new listener every time a selection returns, so it always reads the
            // adapter's data as it stands at click time.
            send_album_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View upview = getLayoutInflater().inflate(R.layout.filebrowser_uploading, null);
                    mprogressBar = (ProgressBar) upview.findViewById(R.id.pb_filebrowser_uploading);
                    mTvProgress = (TextView) upview.findViewById(R.id.tv_filebrowser_uploading);
                    alertDialogBuilder = new AlertDialog.Builder(AlbumPostActivity.this);
                    alertDialogBuilder.setIcon(R.drawable.upload);
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.setTitle("上传进度");
                    alertDialog.setView(upview);
                    // The user cannot dismiss the progress dialog by tapping outside it; it is
                    // dismissed in the handler's success case.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    String content = content_et.getText().toString();
                    List<LocalMedia> data = adapter.getData();
                    // Sized to the adapter's list so that index i in the array matches item i in
                    // the grid.
                    listFile = new File[data.size()];
                    if (data != null) {
                        for (int i = 0; i < data.size(); i++) {
                            LocalMedia media = data.get(i);
                            // Uploads the compressed copy when the picker produced one, otherwise
                            // the original file.
                            if (media.isCompressed()) {//压缩过,使用压缩路径
                                listFile[i] = new File(data.get(i).getCompressPath());
                            } else {//原图
                                listFile[i] = new File(data.get(i).getPath());
                            }
                        }

                        // Upload progress and the final outcome come back through the two callback
                        // fields declared below.
                        DataService.upXiangche(AlbumPostActivity.this, imei, content,listFile, progressCallback, iUpPhotoCallback);
                    }
                }
            });


        }
    };
    private GridImageAdapter.onAddPicClickListener onAddPicClickListener = new GridImageAdapter.onAddPicClickListener() {
        @Override
        public void onAddPicClick(int type, int position) {
            // Type 0 opens the picker and type 1 removes the item at position.
            switch (type){
                case 0:
                    FunctionConfig config = new FunctionConfig();
                    config.setType(1);
                    // The limit is the number of free slots left, not a fixed nine.
                    config.setMaxSelectNum(maxSelectNum);
                    config.setSelectMode(1);
                    config.setShowCamera(true);
                    config.setEnablePreview(true);
                    config.setCheckNumMode(true);
                    config.setCompress(true);
                    config.setCompressFlag(1);
                    config.setThemeStyle(ContextCompat.getColor(AlbumPostActivity.this, R.color.color_top));

                    // The config must be installed before openPhoto, which uses it and reports
                    // back to resultCallback.
                    PictureConfig.init(config);
                    PictureConfig.getPictureConfig().openPhoto(AlbumPostActivity.this, resultCallback);
                    break;
                case 1:
                    // Frees a slot before the item leaves the adapter, keeping the count in step
                    // with the grid.
                    maxSelectNum++;
                    adapter.setRemove(position);
                    // Notifies only the removed position, so the grid animates that one change
                    // instead of redrawing everything.
                    adapter.notifyItemRemoved(position);
                    break;
            }

        }
    };
    DataService.IUpPhotoProgressCallback progressCallback = new DataService.IUpPhotoProgressCallback() {
        @Override
        public void onProgress(long currentSizeTemp, long totalSizeTemp) {
            // Stores the sizes in fields and posts code 0, so the dialog is updated by the handler
            // rather than in this callback.
            currentSize = currentSizeTemp;
            totalSize = totalSizeTemp;
            Message message = new Message();
            message.what = 0;
            mHandler.sendMessage(message);
        }
    };
    DataService.IUpPhotoCallback iUpPhotoCallback = new DataService.IUpPhotoCallback() {

        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            // The result is set before the message whose handling finishes the screen.
            Intent intent = new Intent();
            // Returns RESULT_OK with an empty intent to whichever screen started this one.
            setResult(RESULT_OK, intent);
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            // Code 2 only shows a toast, so the screen and its progress dialog stay open after a
            // failure.
            Message message = new Message();
            message.what = 2;
            mHandler.sendMessage(message);
        }
    };

}
