/*
 * Shows the signed-in user's VIP page: avatar and name, membership status with its expiry date,
 * and four purchase buttons. onCreate sets up the status bar and then calls initView. initView
 * binds the views, registers click handling, and reads PayService state for the device IMEI to
 * choose the status text, date and logo. initData then fills the name and avatar from the Intent
 * or from the application. A click on the back icon closes the page, and each purchase button
 * calls PayService.pay with its own value.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrimex.payapi.PayService;
import com.valrimex.payapi.util.PayLog;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.vo.Users;

import java.io.File;

public class VipCenterActivity extends BaseActivity {

    private ImageView ivVipBack;

    private ImageView ivVipAvatar;
    private TextView tvVipName;
    private ImageView ivVipLogo;
    private TextView tvVipStatus;
    private TextView tvVipTime;

    private Users user;
    /**
     * Optional local avatar file passed in the Intent. When it exists, it is shown instead of the
     * remote avatar.
     */
    private File imageFile;

    private ImageView vip_buy0;
    private ImageView vip_buy1;
    private ImageView vip_buy2;
    private ImageView vip_buy3;

    private LinearLayout vipNoAd;
    private LinearLayout vipSpeed;
    private LinearLayout vipCustomerService;
    private LinearLayout vipEvent;
    private LinearLayout vipAlbum;

    private LinearLayout vipAccessories;
    private LinearLayout vipRedName;
    private LinearLayout vipChangeBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);

        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        // The user extra is optional; without it the application's Users object is used. The code
        // assumes that fallback is non-null, since getName is called on it next.
        user= (Users) intent.getSerializableExtra("user");
        imageFile= (File) intent.getSerializableExtra("imageFile");
        if(user==null){
            user=MyApplication.getApp().getUsers();
        }
        tvVipName.setText(user.getName());
        // An existing local file is preferred over the network copy. Otherwise the stored avatar
        // URL is resized to 200 through getResizeUrl. Both paths show default_avatar while loading
        // and crop the image round.
        if(imageFile!=null&&imageFile.exists()){
            Picasso.with(this).load(imageFile).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivVipAvatar);
        }else {
            String url=DataService.getResizeUrl(user.getAvatar(),200);
            Picasso.with(this).load(url).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivVipAvatar);
        }
    }

    @Override
    public void setListener() {

    }

    private void initView() {
        ivVipBack= (ImageView) findViewById(R.id.iv_vip_back);

        ivVipAvatar= (ImageView) findViewById(R.id.iv_vip_avatar);
        tvVipName= (TextView) findViewById(R.id.tv_vip_name);
        ivVipLogo= (ImageView) findViewById(R.id.iv_vip_logo);
        tvVipStatus= (TextView) findViewById(R.id.tv_vip_status);
        tvVipTime= (TextView) findViewById(R.id.tv_vip_time);

        vip_buy0= (ImageView) findViewById(R.id.vip_buy0);
        vip_buy1= (ImageView) findViewById(R.id.vip_buy1);
        vip_buy2= (ImageView) findViewById(R.id.vip_buy2);
        vip_buy3= (ImageView) findViewById(R.id.vip_buy3);

        vipNoAd= (LinearLayout) findViewById(R.id.vip_no_ad);
        vipSpeed= (LinearLayout) findViewById(R.id.vip_speed);
        vipCustomerService= (LinearLayout) findViewById(R.id.vip_customer_service);
        vipEvent= (LinearLayout) findViewById(R.id.vip_event);
        vipAlbum= (LinearLayout) findViewById(R.id.vip_album);

        vipAccessories= (LinearLayout) findViewById(R.id.vip_accessories);
        vipRedName= (LinearLayout) findViewById(R.id.vip_red_name);
        vipChangeBg= (LinearLayout) findViewById(R.id.vip_change_bg);


        // onClick below first calls BaseActivity's onClick and then handles the back icon and the
        // four buy buttons.
        ivVipBack.setOnClickListener(this);
        vip_buy0.setOnClickListener(this);
        vip_buy1.setOnClickListener(this);
        vip_buy2.setOnClickListener(this);
        vip_buy3.setOnClickListener(this);

        // The checks run in order. If isAlive is true, the status text depends on payType.
        // Otherwise, if isPayed is true, the expired text is shown. If neither holds, the
        // not-opened text appears with a blank date and the non-VIP logo.
        if (PayService.isAlive(this, MyApplication.getApp().getIMEI(this))) {
            String payType = PayService.getPayType(this, MyApplication.getApp().getIMEI(this));
            PayLog payLog = PayService.getPayLog(this, MyApplication.getApp().getIMEI(this));
            String formate = "yyyy-MM-dd";
            // Every active branch uses the same date format and VIP logo and differs only in the
            // status text. A payType outside the listed strings, including null, falls to the last
            // branch, whose text is the same as this one's.
            if ("99".equals(payType)) {
                tvVipStatus.setText("已开通VIP会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);
            } else if ("199".equals(payType)) {
                tvVipStatus.setText("已开通VIP包月会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);
            } else if ("299".equals(payType)) {
                tvVipStatus.setText("已开通半年VIP会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);
            } else if ("399".equals(payType)) {
                tvVipStatus.setText("已开通包年VIP会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);

            } else if ("499".equals(payType)) {
                tvVipStatus.setText("已开通永久VIP会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);
            } else {
                tvVipStatus.setText("已开通VIP会员");
                tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
                ivVipLogo.setImageResource(R.drawable.vip_logo);
            }

        } else if (PayService.isPayed(this, MyApplication.getApp().getIMEI(this))) {
            tvVipStatus.setText("VIP会员已过期");
            PayLog payLog = PayService.getPayLog(this, MyApplication.getApp().getIMEI(this));
            String formate = "yyyy-MM-dd";
            tvVipTime.setText(DateUtil.dateFormate(payLog.getExpireTime(), formate));
            ivVipLogo.setImageResource(R.drawable.not_vip_logo);

        } else {
            tvVipStatus.setText("未开通VIP会员");
            tvVipTime.setText(" ");
            ivVipLogo.setImageResource(R.drawable.not_vip_logo);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_vip_back:
                finish();
                break;
            case R.id.vip_buy0:
                // From vip_buy0 to vip_buy3 the buttons pass 199, 299, 399 and 499, the same
                // digits as the payType strings compared in initView.
                PayService.pay(this, MyApplication.getApp().getIMEI(this), Long.valueOf(199));
                break;
            case R.id.vip_buy1:
                PayService.pay(this, MyApplication.getApp().getIMEI(this), Long.valueOf(299));
                break;
            case R.id.vip_buy2:
                PayService.pay(this, MyApplication.getApp().getIMEI(this), Long.valueOf(399));
                break;
            case R.id.vip_buy3:
                PayService.pay(this, MyApplication.getApp().getIMEI(this), Long.valueOf(499));
                break;
        }
    }


}
