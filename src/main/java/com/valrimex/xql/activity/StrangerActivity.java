/*
 * Shows another user's profile from two Users objects passed in the Intent: the viewer (user) and
 * the person viewed (nearbyuser). onCreate injects the annotated views with xUtils. initViews then
 * fills the title, sex badge, age, star sign, distance, last-active time, city and signature from
 * nearbyuser. setAdapter fills the two photo grids, and setListener sends the back icon and the
 * three buttons to onClick. The chat button adds both users to the RongIM user-info cache before
 * opening a private chat, while the follow and report buttons only show a toast.
 */
package com.valrimex.xql.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.GvPhotoAdapter;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.XQLUserInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class StrangerActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.iv_stranger_back)
    private ImageView ivBack;

    @ViewInject(R.id.tv_stranger_title)
    private TextView tvTitle;

    @ViewInject(R.id.tv_stranger_account)
    private TextView tvStrangerAccount;


    @ViewInject(R.id.iv_stranger_sex)
    private ImageView ivStrangerSex;

    @ViewInject(R.id.tv_stranger_age)
    private TextView tvStrangerAge;

    @ViewInject(R.id.tv_stranger_star)
    private TextView tvStrangerStar;

    @ViewInject(R.id.rl_stranger_sex)
    private RelativeLayout rlStrangerSex;

    @ViewInject(R.id.tv_stranger_viplevel)
    private TextView tvStrangerVip;

    @ViewInject(R.id.gv_stranger_pic)
    private GridView gvStrangerPic;

    @ViewInject(R.id.gv_stranger_guanzhu)
    private GridView gvStrangerGuanzhu;

    @ViewInject(R.id.tv_stranger_city)
    private TextView tvStrangerCity;

    @ViewInject(R.id.tv_stranger_intro)
    private TextView tvStrangerIntro;

    @ViewInject(R.id.btn_stranger_chat)
    private Button btnChat;

    @ViewInject(R.id.btn_stranger_guanzhu)
    private Button btnGuanzhu;

    @ViewInject(R.id.btn_stranger_jubao)
    private Button btnJubao;

    @ViewInject(R.id.tv_stranger_distance)
    private TextView tvStrangerDis;

    @ViewInject(R.id.tv_stranger_time)
    private TextView tvStrangerTime;

    private Users user;
    private Users nearbyuser;
    private List<XQLUserInfo> userInfoList;

    private GvPhotoAdapter picAdapter;
    private GuanzhuAdapter guanzhuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stranger);
        // Injection must come after setContentView and before initViews, because every @ViewInject
        // field stays null until it runs.
        x.view().inject(this);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        initViews();
        setAdapter();
        setListener();

    }


    /**
     * Stranger 图片URL获取
     */
    private List<String> getUrls() {
        // Returns eight copies of one fixed address, so the photo grid gets eight identical cells.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String url = "http://photos.example/xql/sample?1";
            urls.add(url);
        }
        return urls;
    }
    /**
     * 关注的人的照片
     */
    private List<String> getGuanzhuUrls() {
        // Same pattern with four copies, used for the followed-people grid through GuanzhuAdapter.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String url = "http://photos.example/xql/sample?1";
            urls.add(url);
        }
        return urls;
    }
    /**
     * 创建适配器
     */
    private void setAdapter() {
        picAdapter = new GvPhotoAdapter(this,getUrls());
        gvStrangerPic.setAdapter(picAdapter);
        guanzhuAdapter = new GuanzhuAdapter(this,getGuanzhuUrls());
        gvStrangerGuanzhu.setAdapter(guanzhuAdapter);
    }

    /**
     * 获取用户信息
     */
    private void initViews() {
        //获取用户信息
        Intent intent = getIntent();
        user = (Users) intent.getSerializableExtra("user");
        nearbyuser = (Users) intent.getSerializableExtra("nearbyuser");
        // Both extras must be present. If either is missing, nothing is filled and every view
        // keeps its layout default.
        if (user != null && nearbyuser != null) {
            tvTitle.setText(nearbyuser.getName());

            String sex = nearbyuser.getSex();
            //性别控制
            if ("0".equals(sex)) {
                ivStrangerSex.setImageResource(R.drawable.icon_nearby_male);
                rlStrangerSex.setBackgroundResource(R.color.color_nearby_male);
            } else {
                ivStrangerSex.setImageResource(R.drawable.icon_nearby_female);
                rlStrangerSex.setBackgroundResource(R.color.color_nearby_female);
            }
            //获取年龄和星座

            Date bir = nearbyuser.getBirthday();
            if (bir != null) {
                tvStrangerAge.setText(DateUtil.getAgeByBirthday(bir) + "");
                // Date.getMonth counts from 0, hence the +1. A birthday of 5 March gives getMonth
                // 2, so getAstro receives 3 and 5.
                tvStrangerStar.setText(DateUtil.getAstro(bir.getMonth() + 1, bir.getDate()));
            } else {
                tvStrangerAge.setText("0");
                // Without a birthday, the age shows 0 and the star-sign view is hidden but keeps
                // its space, because it is set INVISIBLE rather than GONE.
                tvStrangerStar.setVisibility(View.INVISIBLE);
            }
            //获取距离
            String distance = getDistance(nearbyuser.getDistance());
            // getDistance returns a string on every path where it returns at all, so this check
            // never skips the text.
            if (distance != null) {
                tvStrangerDis.setText(distance);
            }
            //获取时间
            String aliveTime = DateUtil.getTime(nearbyuser.getAlivetime());
            if (aliveTime != null) {
                tvStrangerTime.setText(aliveTime);
            }
            //获取城市
            if (StringUtil.isEmpty(nearbyuser.getCity())) {
                tvStrangerCity.setText("家乡：未知");
            } else {
                tvStrangerCity.setText("家乡：" + nearbyuser.getCity());
            }

            //获取个人签名
            if (StringUtil.isEmpty(nearbyuser.getQianming())) {
                tvStrangerIntro.setText("这家伙很懒，什么也没有留下！");
            } else {
                tvStrangerIntro.setText(nearbyuser.getQianming());
            }

        }

    }
    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnGuanzhu.setOnClickListener(this);
        btnJubao.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_stranger_back:
                finish();
                break;
            case R.id.btn_stranger_chat:
                if (RongIM.getInstance() != null) {
                    // Both users go into RongIM's user-info cache, keyed by IMEI, so the chat can
                    // show their names and avatars.
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(user.getImei(), user.getName(), Uri.parse(user.getAvatar())));
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(nearbyuser.getImei(), nearbyuser.getName(), Uri.parse(nearbyuser.getAvatar())));

                    // The chat target is nearbyuser's IMEI, the same id cached just above. The
                    // third argument is the chat title.
                    RongIM.getInstance().startPrivateChat(this, nearbyuser.getImei(), "小情侣");
                    saveRongUserInfo(nearbyuser);
                }
                break;
            case R.id.btn_stranger_guanzhu:
                // Follow and report only show a confirmation toast. No request is sent from here.
                showToast("你已关注了");
                break;
            case R.id.btn_stranger_jubao:
                showToast("你已举报了");
                break;
            default:

                break;
        }
    }

    /**
     * 关注照片适配器
     */
    class GuanzhuAdapter extends BaseAdapter {

        private Context context;
        private List<String> urls;
        private LayoutInflater inflater;

        /**
         * Turns each URL into a circular thumbnail for the followed-people grid. getItem and
         * getItemId return fixed values, so only getCount and getView use the list.
         */
        public GuanzhuAdapter(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new cell with a null parent and does not use convertView. The
            // URL goes through getResizeUrl with 200 before Picasso loads it and CircleTransform
            // crops it round.
            View view = inflater.inflate(R.layout.item_gv_guanzhu, null);
            ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_gv_photo);
            String url = DataService.getResizeUrl(urls.get(position), 200);
            Picasso.with(context).load(url).transform(new CircleTransform()).into(ivPhoto);
            return view;
        }
    }


    /**
     * 计算距离
     */
    public String getDistance(double distance) {
        // Treats the input as kilometres. Below 1 it is shown in metres, from 1 up to below 1000
        // in km, and from 1000 on in units of 10,000 km (万km). Each value is rounded half-up to
        // two decimals and printed with Double.toString, which drops trailing zeros. For example,
        // 0.3456 gives 345.6m, 2.5 gives 2.5km, and 12345 becomes 1.2345, rounded to 1.23万km.
        String str;
        // Negative values also take this branch and print as negative metres. NaN fails every
        // comparison, reaches the last branch, and makes the BigDecimal constructor throw
        // NumberFormatException.
        if (distance < 1) {
            BigDecimal bd = new BigDecimal(distance * 1000);
            double dis = bd.setScale(2, bd.ROUND_HALF_UP).doubleValue();
            str = dis + "m";
        } else if (distance < 1000 && distance >= 1) {
            // new BigDecimal(double) works from the exact binary value. An input such as 2.675 is
            // stored slightly below that figure, so it rounds to 2.67.
            BigDecimal bd = new BigDecimal(distance);
            double dis = bd.setScale(2, bd.ROUND_HALF_UP).doubleValue();
            str = dis + "km";
        } else {
            BigDecimal bd = new BigDecimal(distance / 10000);
            double dis = bd.setScale(2, bd.ROUND_HALF_UP).doubleValue();
            str = dis + "万km";
        }
        return str;
    }
}
