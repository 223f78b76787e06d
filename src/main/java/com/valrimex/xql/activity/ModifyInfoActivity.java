/*
 * Lets the user edit a profile (nickname, mobile, gender and avatar), prefilled from a Users
 * object passed in the launching intent, and then saves it. Picking an avatar opens the image
 * picker; its callback stores the chosen path, compresses the image to a file and previews it.
 * Submitting uploads that file through DataService and, separately, saves the user record. After a
 * successful save, GetUserTaskExt refetches the user, requests and stores a token, hands the user
 * to the application and opens InvitationActivity. The user, path, imageFile and compressedPic
 * fields carry state between the picker callback, the submit handler and these background tasks.
 */
package com.valrimex.xql.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.luck.picture.lib.model.FunctionConfig;
import com.luck.picture.lib.model.PictureConfig;
import com.squareup.picasso.Picasso;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.ActivityManager;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.PictureUtil;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Token;
import com.valrimex.xql.vo.Users;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ModifyInfoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    @ViewInject(R.id.iv_modify_back)
    private ImageView ivBack;
    @ViewInject(R.id.rl_modify_title)
    private RelativeLayout rlTitle;
    @ViewInject(R.id.et_modify_nickname)
    private EditText etNickname;
    @ViewInject(R.id.et_modify_mobile)
    private EditText etMobile;
    @ViewInject(R.id.tv_modify_code)
    private TextView tvCode;
    @ViewInject(R.id.rg_modify_gender)
    private RadioGroup rgGender;
    @ViewInject(R.id.btn_modify_submit)
    private Button btnSubmit;
    @ViewInject(R.id.iv_modify_avatar)
    private ImageView ivAvatar;

    /**
     * Profile being edited: the gender listener and the submit handler write into it directly, and
     * saveUser sends it as it stands.
     */
    private Users user;
    private String imei;
    /**
     * Avatar file from the intent; a pick replaces it with the picked file, and it is later passed
     * on to InvitationActivity.
     */
    private File imageFile;
    private Users friendUser;
    /**
     * Path of the picked image; it stays null until the picker returns a result, and submit only
     * persists it when it is set.
     */
    private String path;

    //标记，头像是否选择进行改变
    private boolean isClickItem = false;

    /**
     * Shown on submit and dismissed either by a failed save or when the user refetch completes.
     */
    private CustomProgressDialog modiDialog;

    /**
     * Compressed copy of the picked avatar; it is null until a pick, and when its file exists it
     * is uploaded in preference to imageFile.
     */
    private File compressedPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_info);

        imei = MyApplication.getIMEI(this);

        // Fields are injected here, so this must run before setListener and loadDatas touch them.
        x.view().inject(this);
        ActivityManager.getInstance().addActivity(this);
        setListener();
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();

        Intent intent = getIntent();
        user = (Users) intent.getSerializableExtra("user");
        friendUser = (Users) intent.getSerializableExtra("friendUser");
        imageFile = (File) intent.getSerializableExtra("imageFile");

        // The back arrow is hidden and disabled, so the finish() case for it in onClick cannot be
        // reached by tapping it.
        ivBack.setVisibility(View.GONE);
        ivBack.setEnabled(false);

        loadDatas();
    }

    /**
     * Fills the form from user and does nothing when user is null; because the gender listener is
     * already attached, check() also triggers onCheckedChanged.
     */
    private void loadDatas() {
        if (user != null) {
            String sex = user.getSex();
            String url = DataService.getResizeUrl(user.getAvatar(), 200);
            String mobile = user.getMobile();
            String nickName = user.getName();

            tvCode.setText(user.getCode());
            etNickname.setText(nickName);
            etNickname.setSelection(nickName.length());
            // Only "0" means male; any other value, null included, selects female and is
            // normalized to "1".
            if ("0".equals(sex)) {
                rgGender.check(R.id.rb_modify_male);
                user.setSex("0");
            } else {
                rgGender.check(R.id.rb_modify_female);
                user.setSex("1");
            }
            // A local avatar file passed in the intent takes precedence over the server avatar,
            // which is loaded from a resized URL built with 200.
            if (imageFile != null && imageFile.exists()) {
                Picasso.with(this).load(imageFile).placeholder(R.drawable.default_avatar)
                        .transform(new CircleTransform()).into(ivAvatar);
            } else {
                Picasso.with(this).load(url).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivAvatar);
            }
            // An empty stored mobile leaves the field blank with a hint; otherwise the cursor is
            // placed after the number.
            if (StringUtil.isEmpty(mobile)) {
                etMobile.setHint(R.string.text_modify_mobile);
            } else {
                etMobile.setText(mobile);
                etMobile.setSelection(mobile.length());
            }
        }
    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        rgGender.setOnCheckedChangeListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_modify_back:
                finish();
                break;
            case R.id.iv_modify_avatar:
                // Set before the picker opens, so it stays true even if the user cancels; submit
                // therefore also checks path and compressedPic for null.
                isClickItem = true;
                //用户头像选择设置
                FunctionConfig config = new FunctionConfig();
                //选择类型
                config.setType(1);
                //选择模式
                config.setSelectMode(FunctionConfig.MODE_SINGLE);
                //裁剪模式
                config.setCopyMode(11);
                //设置剪切功能
                config.setEnableCrop(true);
                //是否可以预览，是否可以点击放大看原始大小
                config.setEnablePreview(true);
                config.setCheckNumMode(true);
                //选择资源标题样式颜色
                config.setThemeStyle(ContextCompat.getColor(this, R.color.color_top));
                PictureConfig.init(config);
                PictureConfig.getPictureConfig().openPhoto(this, resultCallback);
                break;
            case R.id.btn_modify_submit:
                // Outside taps cannot dismiss the dialog, which stays up until saveUser reports
                // failure or GetUserTaskExt dismisses it.
                modiDialog = new CustomProgressDialog(this, "资料保存中···", R.drawable.frame);
                modiDialog.setCanceledOnTouchOutside(false);
                modiDialog.show();
                String nickname = etNickname.getText().toString().trim();
                String mobile = etMobile.getText().toString().trim();
                // Blank inputs keep the previous values, so neither field can be cleared from this
                // screen.
                if (!StringUtil.isEmpty(mobile)) {
                    user.setMobile(mobile);
                }
                if (!StringUtil.isEmpty(nickname)) {
                    user.setName(nickname);
                }
                //选择不同的图标
                if (isClickItem) {
                    //如果照片发生改变，进行保存在本地获取路径
                    if (path != null) {
                        saveAvatar(path);
                    }
                    //如果压缩照片存在
                    if (compressedPic != null) {
                        //判断压缩照片是否存在，将压缩照片上传
                        if (compressedPic.exists()) {
                            // Uploads the compressed copy; if that file has gone from disk, the
                            // picked original is sent instead.
                            upPhoto(imei, compressedPic);
                        } else {
                            //否则上传原始照片
                            upPhoto(imei, imageFile);
                        }
                    }
                }
                // Runs whether or not an avatar was picked and without waiting for the upload, so
                // the two requests proceed independently.
                saveUser(imei, user);
                break;

        }

    }


    /**
     * 压缩照片且更新图像
     *
     * @param imageFile
     * @param path
     */
    protected void uploadCompressPic(File imageFile, String path) {
        //保存路径
        String savePath = getFilesDir() + "/XQLcompressPic.jpg";
        // Every pick overwrites the same XQLcompressPic.jpg in internal storage, compressed with
        // the value 30, and the returned path is wrapped in a File.
        String filePath = PictureUtil.compressImage(path, savePath, 30);
        compressedPic = new File(filePath);
        // Because the file name never changes, Picasso's cached copy for it is dropped first so
        // the new image is shown instead of the previous one.
        Picasso.with(this).invalidate(compressedPic);
        Picasso.with(this).load(compressedPic).placeholder(R.drawable.default_avatar)
                .error(R.drawable.load_pic_error).transform(new CircleTransform()).into(ivAvatar);
    }

    /**
     * 上传用户头像
     *
     * @param imei
     * @param imageFile
     */
    private void upPhoto(final String imei, File imageFile) {
        // Upload progress is only logged; completion is handled by the second callback.
        DataService.upphotoAliyun(this, imei, imageFile, new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The server avatar URL is evicted from Picasso's cache so later loads fetch the
                // new image; upHeadSuccess then reports the upload off the main thread, and its
                // result is ignored.
                String url = DataService.getResizeUrl(user.getAvatar(), 200);
                Picasso.with(ModifyInfoActivity.this).invalidate(url);
                Log.d("PutObject", "UploadSuccess");
                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return DataService.upHeadSuccess(imei);
                    }

                    @Override
                    protected void onPostExecute(Integer rel) {
                        super.onPostExecute(rel);
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                // Failures are only logged; the save started by saveUser continues unaffected, and
                // the user is not told.
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    //保存用户其他信息
    private void saveUser(final String imei, final Users user) {
        // Saves user on a background thread. A result of 0 counts as success and continues with a
        // refetch of the user; any other value dismisses the dialog and shows a failure toast.
        final AsyncTask<Void, Void, Integer> upDatatask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return DataService.saveuser(imei, user);
            }

            @Override
            protected void onPostExecute(Integer rel) {
                super.onPostExecute(rel);
                if (rel == 0) {
                    new GetUserTaskExt().execute(imei);
                } else {
                    modiDialog.dismiss();
                    showToast("资料保存失败");
                }
            }
        };
        upDatatask.execute();
    }

    /**
     * 调用后台接口获取token
     *
     * @param user
     */
    private void getToken(final Users user) {

        // Requests a token using the imei and the user's name; a null token is ignored and nothing
        // is stored.
        AsyncTask<Void, Void, Token> task = new AsyncTask<Void, Void, Token>() {
            @Override
            protected Token doInBackground(Void... params) {
                return DataService.gettoken(imei, user.getName(), null);
            }

            @Override
            protected void onPostExecute(Token token) {
                super.onPostExecute(token);
                if (token != null) {
                    saveToken(token);
                }
            }
        };
        task.execute();
    }

    private void saveToken(Token token) {
        // Stored under "token" in the private "xql" preferences; commit() writes synchronously on
        // the calling thread, which here is the main thread.
        SharedPreferences sp = getSharedPreferences("xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token.getToken());
        editor.commit();
    }

    //性别选择
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Keeps the user's sex code in step with the radio buttons (male "0", female "1"); any
        // other id changes nothing.
        switch (checkedId) {
            case R.id.rb_modify_male:
                user.setSex("0");
                break;
            case R.id.rb_modify_female:
                user.setSex("1");
                break;
        }
    }

    /**
     * 获取用户信息的异步线程
     */
    class GetUserTaskExt extends GetUserTask {
        @Override
        protected void onPostExecute(Users user) {
            // Runs after GetUserTask's own post-processing. The dialog is dismissed whether or not
            // a user came back, and a null user leaves this screen open with no message.
            super.onPostExecute(user);
            modiDialog.dismiss();
            if (user != null) {
                getToken(user);
                MyApplication.getApp().setUsers(user);
                // When a compressed avatar was made, it replaces imageFile, so InvitationActivity
                // receives the compressed file rather than the raw pick.
                if (compressedPic != null) {
                    imageFile = compressedPic;
                }
                Intent intent = new Intent(ModifyInfoActivity.this, InvitationActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("imageFile", imageFile);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Records the picked image path under "image_path" and sets "isFirst" to false, in the same
     * preferences file that holds the token.
     */
    private void saveAvatar(String path) {
        SharedPreferences sp = getSharedPreferences("xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("image_path", path);
        editor.putBoolean("isFirst", false);
        editor.commit();
    }

    /**
     * 回掉，返回图片路径，对路经进行压缩，压缩后保存
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            // Only the first selected item is used; a null or empty list leaves path and the
            // preview unchanged.
            if (resultList != null && resultList.size() > 0) {

                LocalMedia media = resultList.get(0);
                // A cropped-only image uses its crop path, any compressed image uses its compress
                // path, and otherwise the original path is used; for example, cut and compressed
                // both true gives getCompressPath().
                if (media.isCut() && !media.isCompressed()) {
                    path = media.getCutPath();
                } else if (media.isCompressed() || (media.isCut() && media.isCompressed())) {
                    path = media.getCompressPath();
                } else {
                    path = media.getPath();
                }

                imageFile = new File(path);


                // Compression runs as soon as the image is picked, so compressedPic is ready
                // before the user submits.
                uploadCompressPic(imageFile, path);

            }
        }
    };
}
