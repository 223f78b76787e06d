/*
 * Shows a user's profile and, for the signed-in user, lets each field be edited and saved back to
 * the server. onCreate reads the launching intent and picks a render path: initViews draws an
 * editable profile with a save button, while loadFriendInfo draws user or friendUser read-only.
 * Edits come back from MineInfoActivity through onActivityResult or from the photo picker through
 * resultCallback; they land in the text views and set isEdited. Saving reads those text views back
 * into user, uploads the compressed avatar first when one was picked, then runs saveUser, reloads
 * the user with GetUserTaskExt, fetches a token and returns the fresh Users to the caller with
 * RESULT_OK. modiDialog is shown before saving and is dismissed when the chain fails or when the
 * reload finishes.
 */
package com.valrimex.xql.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.model.FunctionConfig;
import com.luck.picture.lib.model.PictureConfig;
import com.squareup.picasso.Picasso;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.PictureUtil;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Token;
import com.valrimex.xql.vo.Users;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PersonalDataActivity extends BaseActivity {
    @ViewInject(R.id.iv_personal_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_personal_save)
    private TextView tvSave;
    @ViewInject(R.id.tv_personal_title)
    private TextView tvTitle;
    @ViewInject(R.id.tv_personal_nickname)
    private TextView tvNickname;
    @ViewInject(R.id.tv_personal_city)
    private TextView tvCity;
    @ViewInject(R.id.tv_personal_code)
    private TextView tvCode;
    @ViewInject(R.id.tv_personal_mobile)
    private TextView tvMobile;
    @ViewInject(R.id.tv_personal_sex)
    private TextView tvSex;
    @ViewInject(R.id.tv_personal_brithday)
    private TextView tvBrithday;
    @ViewInject(R.id.tv_personal_age)
    private TextView tvAge;
    @ViewInject(R.id.tv_personal_star)
    private TextView tvStar;
    @ViewInject(R.id.tv_personal_qianming)
    private TextView tvQianming;
    @ViewInject(R.id.iv_personal_avatar)
    private ImageView ivAvatar;
    @ViewInject(R.id.iv_personal_bg)
    private ImageView ivBg;
    @ViewInject(R.id.iv_personal_sex)
    private ImageView ivSex;
    @ViewInject(R.id.rl_personal_sex)
    private RelativeLayout rlSex;
    @ViewInject(R.id.rl_personal_brithday)
    private RelativeLayout rlBrithday;
    @ViewInject(R.id.rl_personal_qianming)
    private RelativeLayout rlQianming;
    @ViewInject(R.id.rl_personal_mobile)
    private RelativeLayout rlMobile;
    @ViewInject(R.id.view_personal_line)
    private View vLine;
    @ViewInject(R.id.rl_personal_choose_sex)
    private RelativeLayout rlChooseSex;

    /**
     * These are the sex codes stored on Users. Every view here treats "0" as male and any other
     * value, null included, as female.
     */
    public final static String SEX_MALE = "0";
    public final static String SEX_FEMALE = "1";
    /**
     * Created in onClick just before saveUserInfo runs. The asynchronous save steps dismiss it, so
     * it must exist before any of them finishes.
     */
    private CustomProgressDialog modiDialog;
    /**
     * Path of the picked avatar, taken from the cut, original or compressed file. saveUserInfo
     * stores it in preferences.
     */
    private String path;
    /**
     * The signed-in user from the intent. saveUserInfo overwrites its fields with the displayed
     * values and sends it to the server.
     */
    private Users user;
    /**
     * Shown read-only when neither intent flag is set. After a successful save its imei receives
     * an update message.
     */
    private Users friendUser;
    /**
     * Starts as the intent's file and is replaced by the picked file. After a successful save it
     * becomes compressedPic, and it is handed back to the caller.
     */
    private File imageFile;
    /**
     * Device identifier from MyApplication. It is the key for every server call here, and it is
     * compared with the shown user's imei to choose the title.
     */
    private String imei;
    /**
     * Set from the intent. It takes precedence over isAlbumToModify in onCreate.
     */
    private boolean isDisplayMineInfo;
    private boolean isAlbumToModify;
    private boolean isUsersInfoUpData = false;
    /**
     * Set by any returned edit and by a newly picked avatar. It decides whether leaving asks for
     * confirmation and whether save contacts the server or just closes.
     */
    private boolean isEdited = false;
    /**
     * Set only after a picture is selected. It makes saveUserInfo upload the avatar before saving
     * the profile, instead of saving the profile directly.
     */
    private boolean isClickAvatarItem = false;
    /**
     * Output file of PictureUtil.compressImage; it is previewed at once and uploaded on save.
     */
    private File compressedPic;
    /**
     * Blur radius passed to BlurTransformation for the header background.
     */
    private int radius = 8;

    /**
     * Receives the picker's result. Only the first item is read, matching the single-select mode
     * set in chooseAvatar.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            if (resultList != null && resultList.size() > 0) {
                // 图片选择结果回调
                LocalMedia media = resultList.get(0);
                // Path choice: cut and not compressed gives getCutPath. Not compressed and not cut
                // gives getPath, because once isCompressed is false the second test is always
                // true. Any compressed result, cut or not, gives getCompressPath.
                if (media.isCut() && !media.isCompressed()) {
                    // 裁剪过
                    path = media.getCutPath();
                } else if (!media.isCompressed() && !(media.isCut()
                        && media.isCompressed())) {
                    // 未压缩 || 没有压缩和裁剪
                    // 原图
                    path = media.getPath();
                } else {
                    // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                    path = media.getCompressPath();
                }
                // 选中了新头像后才按新头像保存
                isClickAvatarItem = true;
                // 转为File类型
                imageFile = new File(path);
                // 压缩并显示图片
                uploadCompressPic(path);
            }
        }
    };

    /**
     * Marks the profile edited, compresses the picked image and previews it as the round avatar
     * and the blurred background. The upload itself only happens later, in upPhoto during save.
     */
    protected void uploadCompressPic(String srcPath) {
        // 标记资料已修改
        isEdited = true;
        // Fixed destination in app storage, so each new pick overwrites the same file.
        String dstPath = getFilesDir() +
                "/" +
                "XQLcompressPic" +
                ".jpg";
        // 压缩图片
        srcPath = PictureUtil.compressImage(srcPath, dstPath, 30);
        // The returned path is what gets previewed and uploaded, not dstPath itself.
        this.compressedPic = new File(srcPath);
        // The file path stays the same across picks, so Picasso's memory cache must be dropped or
        // the previous bitmap would show.
        Picasso.with(this).invalidate(compressedPic);
        Picasso.with(this).load(compressedPic).placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).transform(new CircleTransform()).into(ivAvatar);
        // Glide's memory and disk caches are skipped for the same reason: the file name never
        // changes.
        Glide.with(this).load(compressedPic).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.personal_bg_new).bitmapTransform(new BlurTransformation(this, radius)).into(ivBg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);
        // Binds the @ViewInject fields. It has to follow setContentView and come before any view
        // is touched.
        x.view().inject(this);
        imei = MyApplication.getIMEI(this);
        ImmersiveStatusBar mStatusBar = new ImmersiveStatusBar(this);
        mStatusBar.setColor(R.color.color_top);
        mStatusBar.initWindows();
        // Must run before the branch below, because both flags and both users come from the
        // intent.
        loadDatas();

        // isDisplayMineInfo gives the editable view of user. isAlbumToModify gives a read-only
        // view of user. Neither flag shows friendUser read-only.
        if (isDisplayMineInfo) {
            initViews(user);
        } else if (isAlbumToModify) {
            loadFriendInfo(user);
        } else {
            loadFriendInfo(friendUser);
        }

        // Handlers are wired in every mode. In the read-only modes the target views were already
        // disabled by setViewsEnable and the save button is hidden.
        setListener();
    }

    /**
     * A missing extra leaves the field null or false, and onCreate then falls through to the
     * friendUser branch.
     */
    private void loadDatas() {
        Intent intent = getIntent();
        user = (Users) intent.getSerializableExtra("user");
        friendUser = (Users) intent.getSerializableExtra("friendUser");
        imageFile = (File) intent.getSerializableExtra("imageFile");
        isDisplayMineInfo = intent.getBooleanExtra("isDisplayMineInfo", false);
        isAlbumToModify = intent.getBooleanExtra("isAlbumToModify", false);
    }

    /**
     * Read-only rendering. The parameter shadows the user field, so it may be either user or
     * friendUser.
     */
    private void loadFriendInfo(Users user) {
        tvSave.setVisibility(View.GONE);
        setViewsEnable(false);

        if (user != null) {
            //ivAvatar
            String url = DataService.getResizeUrl(user.getAvatar(), 200);
            // When the shown profile belongs to this device, the title says "mine". If upPhoto has
            // flagged an avatar change, Picasso's cached copy is dropped and the flag is cleared,
            // so the new image is fetched once.
            if (user.getImei().equals(imei)) {
                tvTitle.setText("我的个人资料");
                boolean isModifyAvatar = MyApplication.getApp().isModifyAvatar();
                if (isModifyAvatar) {
                    Picasso.with(this).invalidate(url);
                    Picasso.with(this).load(url).placeholder(R.drawable.default_avatar)
                            .transform(new CircleTransform()).into(ivAvatar);
                    Glide.with(this).load(url).error(R.drawable.personal_bg_new)
                            .bitmapTransform(new BlurTransformation(this, radius)).into(ivBg);
                    MyApplication.getApp().setModifyAvatar(false);
                } else {
                    Picasso.with(this).load(url).placeholder(R.drawable.default_avatar)
                            .transform(new CircleTransform()).into(ivAvatar);
                    Glide.with(this).load(url).error(R.drawable.personal_bg_new)
                            .bitmapTransform(new BlurTransformation(this, radius)).into(ivBg);
                }
            } else {
                tvTitle.setText("他的个人资料");
                Picasso.with(this).load(url).placeholder(R.drawable.default_avatar)
                        .transform(new CircleTransform()).into(ivAvatar);
                Glide.with(this).load(url).error(R.drawable.personal_bg_new)
                        .bitmapTransform(new BlurTransformation(this, radius)).into(ivBg);
            }
            //tvNickname
            tvNickname.setText(user.getName());
            //tvCity
            if (StringUtil.isEmpty(user.getCity())) {
                tvCity.setText("未知");
            } else {
                tvCity.setText(user.getCity());
            }
            //tvCode
            tvCode.setText(user.getCode());
            //tvMobile
            String mobile = user.getMobile();
            if (StringUtil.isEmpty(mobile)) {
                tvMobile.setText("未设置");
            } else {
                tvMobile.setText(mobile);
            }
            //tvSex
            String sex = user.getSex();
            // The sex chooser row and its divider are hidden here. Only the icon and background
            // color show the sex; tvSex is not filled.
            rlChooseSex.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);

            // Any value other than "0" falls to the female branch.
            if ("0".equals(sex)) {
                //"0"=="男"
                ivSex.setImageResource(R.drawable.icon_nearby_male);
                rlSex.setBackgroundResource(R.color.color_nearby_male);
            } else {
                //"1"=="女"
                ivSex.setImageResource(R.drawable.icon_nearby_female);
                rlSex.setBackgroundResource(R.color.color_nearby_female);
            }
            //tvQianming
            String qianming = user.getQianming();
            if (StringUtil.isEmpty(qianming)) {
                tvQianming.setText("这家伙很懒，什么也没有留下！");
            } else {
                tvQianming.setText(qianming);
            }
            //tvBrithday/tvAge/tvStar
            Date birthday = user.getBirthday();

            // Date.getMonth is zero-based, hence the +1 before getAstro. For example, 15 March
            // gives getMonth 2 and calls getAstro(3, 15). Without a birthday, the age shows "0"
            // and the star sign is hidden.
            if (birthday != null) {
                String strBirth = DateUtil.dateFormate(birthday, "yyyy-MM-dd");
                int age = DateUtil.getAgeByBirthday(birthday);
                int month = birthday.getMonth();
                int day = birthday.getDate();
                String star = DateUtil.getAstro(month + 1, day);

                tvBrithday.setText(strBirth);
                tvAge.setText(age + "");
                tvStar.setText(star);
            } else {
                tvBrithday.setText("未设置");
                tvAge.setText("0");
                tvStar.setVisibility(View.GONE);
            }

            // In read-only mode, tapping the avatar opens ImageShower on the same URL instead of
            // the picker.
            ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersonalDataActivity.this, ImageShower.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Toggles every editable field and row together. The save button is hidden separately by the
     * caller.
     */
    private void setViewsEnable(boolean enable) {
        tvNickname.setEnabled(enable);
        rlMobile.setEnabled(enable);
        rlChooseSex.setEnabled(enable);
        rlBrithday.setEnabled(enable);
        rlQianming.setEnabled(enable);
        tvSex.setEnabled(enable);
        tvBrithday.setEnabled(enable);
        tvMobile.setEnabled(enable);
        tvQianming.setEnabled(enable);
    }

    /**
     * Editable rendering with the save button shown. Tapping the avatar opens the picker.
     */
    private void initViews(Users user) {
        tvSave.setVisibility(View.VISIBLE);

        if (user != null) {
            tvTitle.setText("我的个人资料");
            //tvNickname
            tvNickname.setText(user.getName());
            //tvCity
            String city = user.getCity();
            if (StringUtil.isEmpty(city))
                tvCity.setText("未知");
            else
                tvCity.setText(user.getCity());
            //tvCode
            tvCode.setText(user.getCode());
            //tvMobile
            String mobile = user.getMobile();
            if (StringUtil.isEmpty(mobile)) {
                tvMobile.setText("未设置");
            } else {
                tvMobile.setText(mobile);
            }
            //tvSex/ivSex
            String sex = user.getSex();
            // tvSex gets the text as well as the icon, because saveUserInfo reads the sex back
            // from this text and maps "男" to "0".
            if ("0".equals(sex)) {
                //"0"=="男"
                ivSex.setImageResource(R.drawable.icon_nearby_male);
                tvSex.setText("男");
                rlSex.setBackgroundResource(R.color.color_nearby_male);
            } else {
                //"1"=="女"
                tvSex.setText("女");
                ivSex.setImageResource(R.drawable.icon_nearby_female);
                rlSex.setBackgroundResource(R.color.color_nearby_female);
            }


            //ivAvatar/ivBg
            String url = DataService.getResizeUrl(user.getAvatar(), 200);
            // Logs the raw avatar value, before resizing.
            Log.e("devlog", "user.getavatar==" + user.getAvatar());
            Picasso.with(this).load(url).placeholder(R.drawable.default_avatar)
                    .transform(new CircleTransform()).into(ivAvatar);
            Glide.with(this).load(url).error(R.drawable.personal_bg_new)
                    .bitmapTransform(new BlurTransformation(this, radius)).into(ivBg);

            //tvQianming
            String qianming = user.getQianming();
            if (StringUtil.isEmpty(qianming)) {
                tvQianming.setText("这家伙很懒，什么也没有留下！");
            } else {
                tvQianming.setText(qianming);
            }
            //str tvBrithday/tvAge/tvStar
            Date birthday = user.getBirthday();
            if (birthday != null) {
                String strBirth = DateUtil.dateFormate(birthday, "yyyy-MM-dd");
                int age = DateUtil.getAgeByBirthday(birthday);
                int month = birthday.getMonth();
                int day = birthday.getDate();
                String star = DateUtil.getAstro(month + 1, day);

                tvBrithday.setText(strBirth);
                tvAge.setText("" + age);
                tvStar.setText(star);
            } else {
                // saveUserInfo recognises this placeholder and keeps the stored birthday. The
                // hidden star sign is shown again when onActivityResult receives a date.
                tvBrithday.setText("未设置");
                tvAge.setText("0");
                tvStar.setVisibility(View.GONE);
            }

            ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAvatar();
                }
            });
        }
    }

    /**
     * Sets up the picker for single selection with crop and preview, themed to the top bar color.
     * init installs this config before openPhoto opens the picker, and the selection arrives in
     * resultCallback.
     */
    private void chooseAvatar() {
        FunctionConfig config = new FunctionConfig();
        config.setType(1);
        config.setSelectMode(FunctionConfig.MODE_SINGLE);
        config.setCopyMode(11);
        config.setEnableCrop(true);
        config.setEnablePreview(true);
        config.setCheckNumMode(true);
        config.setThemeStyle(ContextCompat.getColor(PersonalDataActivity.this, R.color.color_top));
        PictureConfig.init(config);
        PictureConfig.getPictureConfig().openPhoto(PersonalDataActivity.this, resultCallback);
    }

    /**
     * The activity itself is the listener for every view, so all clicks go through onClick.
     */
    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        rlChooseSex.setOnClickListener(this);
        rlBrithday.setOnClickListener(this);
        rlMobile.setOnClickListener(this);
        rlQianming.setOnClickListener(this);
        tvNickname.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_personal_back:
                // Unsaved edits need a confirmation before closing; "放弃" closes and "继续编辑" keeps
                // the screen open.
                if (isEdited) {
                    new AlertDialog.Builder(PersonalDataActivity.this)
                            .setMessage("是否放弃对资料的修改？")
                            .setPositiveButton("放弃", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setNegativeButton("继续编辑", null)
                            .show();
                } else {
                    finish();
                }
                break;
            case R.id.tv_personal_save:
                // An unedited save just closes the screen, with no server call and no result set.
                if (isEdited) {
                    modiDialog = new CustomProgressDialog(PersonalDataActivity.this, "资料保存中···", R.drawable.frame);
                    modiDialog.setCanceledOnTouchOutside(false);
                    modiDialog.show();
                    saveUserInfo();
                } else {
                    finish();
                }
                break;
            // Each field row opens MineInfoActivity with a request code from 0 to 4 naming the
            // field, and onActivityResult switches on the same codes. The current text is passed
            // as is, including placeholder text such as "未设置".
            case R.id.tv_personal_nickname:
                String nickname = tvNickname.getText().toString().trim();
                startActivity(0, nickname);
                break;
            case R.id.rl_personal_choose_sex:
                String sex = tvSex.getText().toString().trim();
                startActivity(1, sex);
                break;
            case R.id.rl_personal_brithday:
                String brithday = tvBrithday.getText().toString().trim();
                startActivity(2, brithday);
                break;
            case R.id.rl_personal_mobile:
                String mobile = tvMobile.getText().toString().trim();
                startActivity(3, mobile);
                break;
            case R.id.rl_personal_qianming:
                String qianming = tvQianming.getText().toString().trim();
                startActivity(4, qianming);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds user from what is on screen and maps placeholder text back to stored values. Mobile
     * "未设置" becomes "". "男" becomes "0" and anything else "1". A birthday of "未设置" leaves the old
     * date. The default signature text becomes "".
     */
    private void saveUserInfo() {
        String strNickname = tvNickname.getText().toString().trim();
        user.setName(strNickname);

        String strMobile = tvMobile.getText().toString().trim();
        String strSex = tvSex.getText().toString().trim();
        String strBirth = tvBrithday.getText().toString().trim();
        String strQianming = tvQianming.getText().toString().trim();

        if (!StringUtil.isEmpty(strMobile) && !"未设置".equals(strMobile)) {
            user.setMobile(strMobile);
        } else {
            user.setMobile("");
        }
        if ("男".equals(strSex)) {
            user.setSex("0");
        } else {
            user.setSex("1");
        }
        if (!"未设置".equals(strBirth)) {
            Date date = DateUtil.parseStrDate(strBirth, "yyyy-MM-dd");
            user.setBirthday(date);
        }
        if ("这家伙很懒，什么也没有留下！".equals(strQianming)) {
            user.setQianming("");
        } else {
            user.setQianming(strQianming);
        }
        // With a new avatar, the profile itself is saved only after upPhoto's upload succeeds.
        // compressedPic is uploaded when its file exists, otherwise imageFile is. compressedPic is
        // set in the same callback path that sets isClickAvatarItem.
        if (isClickAvatarItem) {
            if (path != null) {
                saveAvatar(path);
            }
            if (compressedPic != null) {
                if (compressedPic.exists()) {
                    upPhoto(imei, compressedPic);
                } else {
                    upPhoto(imei, imageFile);
                }
            }
        } else {
            Log.e("devlog", "直接保存用户资料");
            // Without a new avatar, the profile is saved straight away.
            saveUser(imei, user);
        }
    }

    /**
     * flag is used both as the "type" extra and as the request code, so the editor and
     * onActivityResult agree on which field is meant.
     */
    private void startActivity(int flag, String text) {
        Intent intent = new Intent(PersonalDataActivity.this, MineInfoActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("type", flag);
        startActivityForResult(intent, flag);

    }

    /**
     * A null reply returns before anything changes. Any non-null reply sets isEdited before
     * resultCode is checked, and the views are updated only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null == data) {
            return;
        } else {
            isEdited = true;
            switch (requestCode) {
                case 0:
                    if (resultCode == RESULT_OK) {
                        String nickname = data.getStringExtra("text");
                        tvNickname.setText(nickname);
                    }
                    break;
                case 1:
                    if (resultCode == RESULT_OK) {
                        String sex = data.getStringExtra("text");
                        // The text is stored as returned, since saveUserInfo later reads it back
                        // from tvSex.
                        tvSex.setText(sex);
                        if ("男".equals(sex)) {
                            ivSex.setImageResource(R.drawable.icon_nearby_male);
                            rlSex.setBackgroundResource(R.color.color_nearby_male);
                        } else {
                            ivSex.setImageResource(R.drawable.icon_nearby_female);
                            rlSex.setBackgroundResource(R.color.color_nearby_female);
                        }
                    }
                    break;
                // Birthday replies carry "date", "age" and "star" extras instead of "text". The
                // star view is made visible because it may have been hidden for a missing
                // birthday.
                case 2:
                    if (resultCode == RESULT_OK) {
                        String date = data.getStringExtra("date");
                        String age = data.getStringExtra("age");
                        String star = data.getStringExtra("star");
                        tvStar.setVisibility(View.VISIBLE);
                        tvBrithday.setText(date);
                        tvAge.setText(age);
                        tvStar.setText(star);
                    }
                    break;
                case 3:
                    if (resultCode == RESULT_OK) {
                        String mobile = data.getStringExtra("text");
                        // An emptied mobile number goes back to the placeholder, which
                        // saveUserInfo turns into "".
                        if (StringUtil.isEmpty(mobile)) {
                            tvMobile.setText("未设置");
                        } else {
                            tvMobile.setText(mobile);
                        }
                    }
                    break;
                case 4:
                    if (resultCode == RESULT_OK) {
                        String qianming = data.getStringExtra("text");

                        // An empty signature shows the default text, which saveUserInfo stores as
                        // "".
                        if (StringUtil.isEmpty(qianming)) {
                            tvQianming.setText("这家伙很懒，什么也没有留下！");
                        } else {
                            tvQianming.setText(qianming);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The hardware back key gets the same confirmation as the back icon, then the event still goes
     * to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isEdited) {
                new AlertDialog.Builder(PersonalDataActivity.this)
                        .setMessage("是否放弃对资料的修改？")
                        .setPositiveButton("放弃", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .setNegativeButton("继续编辑", null)
                        .show();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the picked path and isFirst=false to the "xql" preferences. commit writes
     * synchronously.
     */
    private void saveAvatar(String path) {
        SharedPreferences sharedPreferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("image_path", path);
        editor.putBoolean("isFirst", false);
        editor.commit();
    }

    /**
     * Uploads the avatar through DataService.upphotoAliyun with OSS progress and completion
     * callbacks. onFailure switches to the UI thread with runOnUiThread before touching the
     * dialog.
     */
    private void upPhoto(final String imei, File imageFile) {
        DataService.upphotoAliyun(PersonalDataActivity.this, imei, imageFile,new OSSProgressCallback<PutObjectRequest>() {

            @Override
             public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Drops Picasso's cached copy of the current avatar URL. It also sets the app-wide
                // flag that loadFriendInfo reads to reload the avatar once.
                final String url = DataService.getResizeUrl(user.getAvatar(), 200);
                Picasso.with(PersonalDataActivity.this).invalidate(url);
                Log.d("PutObject", "UploadSuccess");
                MyApplication.getApp().setModifyAvatar(true);
                //通知服务器头像上传成功！
                AsyncTask<Void, Void, Integer> upDatatask =
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Tells the server the upload is done. The result is checked
                                // against 0 below.
                                return DataService.upHeadSuccess(imei);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                // 0 continues the chain into saveUser; any other value ends the
                                // save with a failure toast.
                                if (result == 0) {
                                    Log.e("devlog", "头像保存成功");
                                    //保存Users实体类
                                    saveUser(imei, user);
                                } else {
                                    modiDialog.dismiss();
                                    showToast("资料保存失败");
                                }
                            }
                        };
                upDatatask.execute();
            }

            // A failure ends the save with the failure toast, as a failed upHeadSuccess does, and
            // is logged.
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        modiDialog.dismiss();
                        showToast("资料保存失败");
                    }
                });
                // 请求异常。
                if (clientExcepion != null) {
                    // 本地异常，如网络异常等。
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常。
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Sends user to the server in the background. A result of 0 reloads the user by imei through
     * GetUserTaskExt; anything else dismisses the dialog and shows the failure toast.
     */
    private void saveUser(final String imei, final Users user) {
        AsyncTask<Void, Void, Integer> upDatatask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return DataService.saveuser(imei, user);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 0) {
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
     * Finishes the save once the base GetUserTask has loaded the user. A null result only
     * dismisses the dialog and leaves the screen open. A loaded user notifies friendUser when
     * present, refreshes the token and the app-wide Users, then returns user, imageFile and
     * friendUser to the caller with RESULT_OK.
     */
    class GetUserTaskExt extends BaseActivity.GetUserTask {

        @Override
        protected void onPostExecute(Users users) {
            super.onPostExecute(users);
            modiDialog.dismiss();
            //获取到最新的用户资料
            if (users != null) {
                if (friendUser != null) {
                    SendMsgUtils.sendTouChuangMsg("action_updata_user_info",
                            friendUser.getImei());
                }
                getToken(users);
                MyApplication.getApp().setUsers(users);
                // A freshly compressed avatar replaces imageFile so the caller gets the new
                // picture. Otherwise the intent's original file is passed back.
                if (compressedPic != null) {
                    imageFile = compressedPic;
                }
                Intent intent = new Intent(PersonalDataActivity.this, MainActivity.class);
                intent.putExtra("user", users);
                intent.putExtra("imageFile", imageFile);
                intent.putExtra("friendUser", friendUser);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * Fetches a token in the background using the field imei and the reloaded user's name and
     * avatar. A null token is ignored; the screen may already be finishing when this completes.
     */
    private void getToken(Users user) {
        AsyncTask<Void, Void, Token> task = new AsyncTask<Void, Void, Token>() {
            @Override
            protected Token doInBackground(Void... voids) {

                return DataService.gettoken(imei, user.getName(), user.getAvatar());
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

    /**
     * Keeps the token under "token" in the same "xql" preferences that saveAvatar writes.
     */
    private void saveToken(Token token) {
        SharedPreferences sharedPreferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", token.getToken());
        editor.commit();
    }
}
