/*
 * Runs the home screen for a pair of users: each person's city, live weather and avatar, the days
 * since the invitation, their distance apart, and a swipeable deck of activity cards. Card data is
 * fetched in the background from DataService, starting after the last id kept on external storage.
 * It is merged into a list file there and handed to the CardView through the inner adapter;
 * swiping a card drops the head of that file. A broadcast receiver reloads the deck when an update
 * action arrives. A Handler shared with MyApplication and MineFragment lets other code replace the
 * user and reset the deck, and a chosen background picture is compressed into app storage with its
 * path kept in SharedPreferences.
 */
package com.valrimex.xql.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.luck.picture.lib.model.FunctionConfig;
import com.luck.picture.lib.model.PictureConfig;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.AlarmActivity;
import com.valrimex.xql.activity.AlbumActivity;
import com.valrimex.xql.activity.InvitationActivity;
import com.valrimex.xql.activity.MemorialActivity;
import com.valrimex.xql.activity.PersonalDataActivity;
import com.valrimex.xql.adapter.CardAdapter;
import com.valrimex.xql.util.CardUtils;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.InputUtil;
import com.valrimex.xql.util.OutputUtil;
import com.valrimex.xql.util.PictureUtil;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.view.CardView;
import com.valrimex.xql.vo.Dongtai;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.WeatherInfo;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Acts as the click listener for the three header images, as the receiver of AMap live weather
 * results, and as the CardView's click and swipe-down listener, so every callback lands on this
 * fragment's fields.
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
        WeatherSearch.OnWeatherSearchListener, CardView.OnCardClickListener,
        CardView.OnCardDownListener{
    private View view;
    @ViewInject(R.id.iv_home_bg)
    private ImageView ivHomeBg;
    @ViewInject(R.id.iv_home_setbg)
    private ImageView ivSetbg;
    @ViewInject(R.id.iv_home_avatar)
    private ImageView ivMyAvatar;
    @ViewInject(R.id.iv_home_avatar_another)
    private ImageView ivFriendAvatar;
    @ViewInject(R.id.tv_home_my_weather)
    private TextView tvMyWeather;
    @ViewInject(R.id.tv_home_my_city)
    private TextView tvMyCity;
    @ViewInject(R.id.tv_home_friend_weather)
    private TextView tvFriendWeather;
    @ViewInject(R.id.tv_home_friend_city)
    private TextView tvFriCity;
    @ViewInject(R.id.tv_home_days)
    private TextView tvDays;
    @ViewInject(R.id.tv_home_distance)
    private TextView tvDistance;
    @ViewInject(R.id.iv_home_cardviewbg)
    private ImageView ivHomeCardBg;
    /**
     * mQuery and mWeatherSearch are replaced on every searchweather call, so after initViews they
     * refer to the most recent search only.
     */
    private WeatherSearchQuery mQuery;
    private WeatherSearch mWeatherSearch;
    private LocalWeatherLive weatherlive;
    private boolean isMyWeather = true;
    private CardFragment cardFragment;
    private CardView cardView;
    private MyCardAdapter adapter;
    private BroadcastReceiver receiver;
    private Users user, friendUser;
    private File imageFile;
    /**
     * This request code is passed to requestPermissions together with PERMISSIONS_STORAGE, both
     * from onCreateView and from the receiver.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    private InputUtil in;
    private OutputUtil out;
    /**
     * mypos and fripos start at 0 and are set to 1 and 2 by initViews once a search for that side
     * has been started; onWeatherLiveSearched tests them before writing to the matching text view.
     */
    private int mypos = 0;
    private int fripos = 0;
    /**
     * Set after the first "city not found" toast in loadWeatherInfo, so at most one such toast
     * appears per fragment instance, whichever side fails first.
     */
    boolean isShow = false;
    /**
     * Messages arrive on the main thread, so both cases can touch views directly; the handler is
     * also given to MyApplication and MineFragment, which lets them post case 2.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int action = msg.what;
            switch (action) {
                // Case 1 carries a WeatherInfo built by loadWeatherInfo's network callback; its
                // flag chooses the left (mine) or right (friend) weather text.
                case 1:
                    WeatherInfo weath = (WeatherInfo) msg.obj;
                    String weather = weath.getWeather();
                    if (weath.isMyWeather()) {
                        tvMyWeather.setText(weather);
                    } else {
                        tvFriendWeather.setText(weather);
                    }

                    break;
                // Case 2 installs a new user and clears the friend, so initViews then takes its
                // no-friend branch and shows the invite placeholders.
                case 2:
                    user = (Users) msg.obj;
                    friendUser = null;
                    // 背景图
                    showCardBgAnim();
                    cardView.setVisibility(View.INVISIBLE);
                    List<Dongtai> clearList = new ArrayList<Dongtai>();
                    // Writing an empty list over the saved deck means a later getDongTaiDatas with
                    // no new server data finds the file and shows no cards.
                    out.writeListIntoSDcard("xql_dongtai_datas", clearList);
                    initViews();
                    break;
            }
        }
    };
    /**
     * Holds the merged card list read from and written back to the "xql_dongtai_datas" file; the
     * no-arg constructor creates it empty, while the three-argument one leaves it null until a
     * load task assigns it.
     */
    private List<Dongtai> delCardList;
    /**
     * Reused for every user-info broadcast in onActivityResult; its extras are overwritten on each
     * use.
     */
    private Intent broadcastIntent = new Intent();

    public HomeFragment() {
        super();
        delCardList = new ArrayList<Dongtai>();
    }

    /**
     * The system recreates fragments through the no-arg constructor, which leaves user null;
     * onCreateView then skips initViews and the card loading until setUpDatas supplies data.
     */
    @SuppressLint("ValidFragment")
    public HomeFragment(File imageFile, Users user, Users friendUser) {
        super();
        this.imageFile = imageFile;
        this.user = user;
        this.friendUser = friendUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The translucent status flag and the cloned inflater with TranslucentTheme let the header
        // background draw under the status bar.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                R.style.TranslucentTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);
        view = localInflater.inflate(R.layout.fragment_home, null);
        // Fills every @ViewInject field from the inflated view; any use of those fields before
        // this line would hit null.
        x.view().inject(this, view);
        // Handler和Main主线程中的Handler建立关系
        MyApplication.getApp().setHandler(handler);
        // Handing the same handler to both holders lets either post a what=2 message that resets
        // this screen.
        MineFragment.setHandler(handler);

        cardView = (CardView) view.findViewById(R.id.cardView1);
        // 显示保存过的背景图
        String bgPath = readBackgroundPic();
        if (bgPath != null) {
            Picasso.with(getActivity()).load(new File(bgPath)).into(ivHomeBg);
        }
        in = new InputUtil();
        out = new OutputUtil();

        // Without a user the header and card deck stay empty; setUpDatas later calls initViews but
        // does not load cards.
        if (user != null) {
            initViews();

            // 动态卡片 CardView
            int permission = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Cards are stored on external storage, so they are loaded only when write permission
            // is already granted; otherwise the static card background is shown while the
            // permission dialog is open, and loading happens on a later view creation or update
            // broadcast.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(getActivity(),
                        PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                cardView.setVisibility(View.INVISIBLE);
                ivHomeCardBg.setVisibility(View.VISIBLE);
            } else {
                // 拥有写的权限
                cardView.setVisibility(View.VISIBLE);
                ivHomeCardBg.setVisibility(View.INVISIBLE);
                getDongTaiDatas();
            }
        }

        setListeners();
        // 注册动态更新的广播接收器(视图重建时已注册, 不再重复注册)
        if (receiver == null) {
            registerBro();
        }
        return view;
    }

    // 注册动态更新的广播接收器
    private void registerBro() {
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_broadcast_updata_dongtai");
        getActivity().registerReceiver(receiver, filter);
    }

    // 与服务器同步后更新动态
    private void upDataDongtai() {
        final String imei = MyApplication.getIMEI(getActivity());
        AsyncTask<Void, Void, List<Dongtai>> dongtaiTask = new AsyncTask<Void, Void, List<Dongtai>>() {

            @Override
            protected List<Dongtai> doInBackground(Void... params) {
                // The stored id is the last one seen; a missing value becomes 0, which asks
                // DataService for cards starting from zero.
                Long id = (Long) in.readObjectFromSdCard("dongtai_id");
                if (id == null) {
                    id = 0L;
                }
                List<Dongtai> dongtais = DataService.getDongtai(imei, id);
                return dongtais;
            }

            @Override
            protected void onPostExecute(List<Dongtai> dongtais) {
                super.onPostExecute(dongtais);
                if (dongtais.size() > 0) {
                    // The id of element 0 of the server list is saved as the starting point for
                    // the next query, so the next fetch continues from that card.
                    Long id = dongtais.get(0).getId();
                    out.writObjectIntoSDcard("dongtai_id", id);
                    // A null read, e.g. a missing or unreadable file, restarts from an empty list
                    // before the new cards are appended.
                    delCardList = in.readListFromSdCard("xql_dongtai_datas");
                    if (delCardList == null) {
                        delCardList = new ArrayList<Dongtai>();
                    }
                    for (Dongtai d : dongtais) {
                        delCardList.add(d);
                    }
                    if (delCardList.size() > 0) {
                        out.writeListIntoSDcard("xql_dongtai_datas",
                                delCardList);
                        cardView.setVisibility(View.VISIBLE);
                        // 不是最后一张
                        cardView.setIsLastView(false);
                        cardView.removeAllViews();
                        initUI(delCardList);
                    } else {
                        showCardBgAnim();
                    }
                }
            }
        };
        dongtaiTask.execute();
    }

    private void getDongTaiDatas() {
        final String imei = MyApplication.getIMEI(getActivity());
        AsyncTask<Void, Void, List<Dongtai>> dongtaiTask = new AsyncTask<Void, Void, List<Dongtai>>() {

            @Override
            protected List<Dongtai> doInBackground(Void... params) {
                // 读SD卡上保存的动态ID
                Long id = (Long) in.readObjectFromSdCard("dongtai_id");
                if (id == null) {
                    id = 0L;
                }
                // 服务器上的数据
                List<Dongtai> dongtais = DataService.getDongtai(imei, id);
                return dongtais;
            }

            @Override
            protected void onPostExecute(List<Dongtai> dongtais) {
                super.onPostExecute(dongtais);
                // The file's existence separates a first run from a returning one, e.g. 3 new
                // cards with no file write those 3 as the file, while 3 new cards with a 2-card
                // file give 5.
                File sdCardDir = Environment.getExternalStorageDirectory();
                File sdFile = new File(sdCardDir, "xql_dongtai_datas");
                if (dongtais.size() > 0) {
                    Long id = dongtais.get(0).getId();
                    out.writObjectIntoSDcard("dongtai_id", id);
                    if (sdFile.exists()) {// 该文件已存在
                        delCardList = in
                                .readListFromSdCard("xql_dongtai_datas");
                        if (delCardList == null) {// 读取失败
                            delCardList = new ArrayList<Dongtai>();
                        }
                        for (Dongtai d : dongtais) {
                            delCardList.add(d);
                        }
                        out.writeListIntoSDcard("xql_dongtai_datas",
                                delCardList);
                        initUI(delCardList);
                    } else {
                        // 第一次来,服务器端取来的数据写到SD卡上
                        out.writeListIntoSDcard("xql_dongtai_datas", dongtais);
                        initUI(dongtais);
                    }
                } else {
                    // 读取SD卡上的数据
                    if (sdFile.exists()) {// 该文件已存在
                        delCardList = in
                                .readListFromSdCard("xql_dongtai_datas");
                        if (delCardList == null) {// 读取失败
                            delCardList = new ArrayList<Dongtai>();
                        }
                        initUI(delCardList);
                    } else {// 第一次来,已经没有数据了,卡片不显示
                        showCardBgAnim();
                    }
                }
            }
        };
        dongtaiTask.execute();
    }

    // 完成UI的初始化(CardView)
    private void initUI(List<Dongtai> dongtais) {
        // 由顶层显示
        // 该方法必须在设置数据源之前调用,否则不同的设备滑动后的旋转角度不同
        cardView.setTopPosition();
        // The item spacing comes from 10 dp converted to pixels, so the gap looks the same across
        // screen densities.
        if (dongtais.size() <= 0) {
            // 没有数据 cardview不可见
            cardView.setVisibility(View.INVISIBLE);
            showCardBgAnim();
        } else {
            // 有数据
            ivHomeCardBg.setVisibility(View.INVISIBLE);
            cardView.setVisibility(View.VISIBLE);
            cardView.setOnCardClickListener(this);
            cardView.setOnCardDownListener(this);
            cardView.setDatas(dongtais);
            cardView.setItemSpace(CardUtils.convertDpToPixelInt(getActivity(),
                    10));
            // The adapter holds a reference to the same list that is passed to setDatas, so both
            // see the same Dongtai objects.
            adapter = new MyCardAdapter(getActivity(), dongtais);
            adapter.addAll(dongtais);
            cardView.setAdapter(adapter);
        }
    }

    @Override
    public void onCardClick(View view, int position, List<Dongtai> dongtais) {
        Dongtai dongtai = dongtais.get(position);
        String type = dongtai.getType();
        switch (type) {
            case "0":
                // 闹钟
                Intent intentAlarm = new Intent(getActivity(),
                        AlarmActivity.class);
                intentAlarm.putExtra("friendUser", friendUser);
                startActivity(intentAlarm);
                break;
            case "1":
                // 纪念日
                Intent intentMemorial = new Intent(getActivity(),
                        MemorialActivity.class);
                intentMemorial.putExtra("friendUser", friendUser);
                startActivity(intentMemorial);
                break;

            case "2":
                // 相册
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("friendUser", friendUser);
                intent.putExtra("imageFile", imageFile);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    public void onCardDown(int position, List<Dongtai> dongtais) {
        List<Dongtai> sdDatasList = in.readListFromSdCard("xql_dongtai_datas");
        // 删除第一个元素
        sdDatasList.remove(0);
        out.writeListIntoSDcard("xql_dongtai_datas", sdDatasList);
        if (sdDatasList.size() == 0) {
            showCardBgAnim();
            cardView.setIsLastView(true);
        }
    }

    // 展示CardView上的背景图(从小到大,由屏幕中心向周围展开)
    public void showCardBgAnim() {
        ivHomeCardBg.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(ivHomeCardBg, "abc", 0f,
                1f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                ivHomeCardBg.setScaleX(val);
                ivHomeCardBg.setScaleY(val);
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    // 隐藏CardView上的背景图(从大到小,由周围向屏幕中心缩小)
    public void hideCardBgAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(ivHomeCardBg, "abc", 1f,
                0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                ivHomeCardBg.setScaleX(val);
                ivHomeCardBg.setScaleY(val);
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    private void setListeners() {
        ivSetbg.setOnClickListener(this);
        ivMyAvatar.setOnClickListener(this);
        ivFriendAvatar.setOnClickListener(this);
    }

    /**
     * Needs user to be non-null. It fills the header from user and friendUser and starts one async
     * weather search per side, whose results come back to onWeatherLiveSearched.
     */
    public void initViews() {
        // tvMyWeather
        String city = user.getCity();
        if (StringUtil.isEmpty(city)) {
            tvMyCity.setText(R.string.text_location_null);
        } else {
            tvMyCity.setText(city);
        }

        // Setting mypos before the search starts lets the callback accept results for the user's
        // city; an empty city still triggers a search with that value.
        mypos=1;
        // 通过关键词搜索天气(根据我的地址)
        searchweather(city, WeatherSearchQuery.WEATHER_TYPE_LIVE);
        // A local avatar file, when present, is shown in preference to the server copy; the server
        // URL is requested at size 200 with memory caching off, so a changed avatar is fetched
        // again.
        if (imageFile != null && imageFile.exists()) {
            Picasso.with(getActivity()).load(imageFile)
                    .placeholder(R.drawable.default_avatar)
                    .transform(new CircleTransform()).into(ivMyAvatar);
        } else {
            String url = DataService.getResizeUrl(user.getAvatar(), 200);
            Picasso.with(getActivity()).load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.default_avatar)
                    .transform(new CircleTransform()).into(ivMyAvatar);
        }

        if (friendUser != null) {
            // ivFriendAvatar
            String friendUrl = DataService
                    .getResizeUrl(friendUser.getAvatar(), 200);
            Picasso.with(getActivity()).load(friendUrl)
                    .placeholder(R.drawable.default_avatar)
                    .transform(new CircleTransform()).into(ivFriendAvatar);
            // tvFriendWeather
            String friCity = friendUser.getCity();

            if (StringUtil.isEmpty(friCity)) {
                tvFriCity.setText(R.string.text_location_null);
            } else {
                tvFriCity.setText(friCity);
            }

            // fripos is set only when a friend exists, so without a friend the callback never
            // writes the friend weather.
            fripos = 2;
            // 通过关键词搜索天气(根据对方地址)
            searchweather(friCity, WeatherSearchQuery.WEATHER_TYPE_LIVE);
            showTime();
            double distance = friendUser.getDistance();
            // friendUser's distance is passed as a raw number; showDistace treats it as
            // kilometres.
            showDistace(distance); // tvDistance
        } else {
            // Without a friend the right side shows the default avatar and fixed placeholder
            // strings instead of leftover values.
            ivFriendAvatar.setImageResource(R.drawable.default_avatar);
            tvFriCity.setText(R.string.text_invit_wait);
            tvFriendWeather.setText("");
            // 时间
            tvDays.setText(R.string.text_days);
            tvDistance.setText(R.string.text_distance);
        }
    }

    /**
     * Shows the whole days from user.getTime() to now as counted by DateUtil; a null invitation
     * time goes straight to DateUtil.
     */
    private void showTime() {
        // 我们从邀请到现在在一起了多少天
        Date inviteTime = user.getTime(); // 邀请时间
        long currentTime = System.currentTimeMillis();
        Date nowTime = new Date(currentTime); // 现在时间
        int days = DateUtil.getBetweenDays(inviteTime, nowTime);
        tvDays.setText("我们在一起" + days + "天");

    }

    // 通过关键词搜索天气(根据地址)
    private void searchweather(String cityname, int weatherType) {
        mQuery = new WeatherSearchQuery(cityname, weatherType);
        mWeatherSearch = new WeatherSearch(getActivity());
        mWeatherSearch.setOnWeatherSearchListener(this);
        mWeatherSearch.setQuery(mQuery);
        mWeatherSearch.searchWeatherAsyn(); // 异步搜索
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult,
                                      int rCode) {
        // Only results with code 1000 are used; any other code leaves both weather texts
        // unchanged.
        if (rCode == 1000) {
            if (weatherLiveResult != null
                    && weatherLiveResult.getLiveResult() != null) {
                weatherlive = weatherLiveResult.getLiveResult();
                // Both searches share this callback, so the result's city name picks the target:
                // it must equal the stored city exactly, and when both users have the same city
                // one result fills both sides.
                if (mypos == 1 && weatherlive.getCity().equals(user.getCity())) {
                    tvMyWeather.setText(weatherlive.getWeather());
                }
                if (fripos == 2) {
                    if (friendUser != null && weatherlive.getCity().equals(friendUser.getCity())) {
                        tvFriendWeather.setText(weatherlive.getWeather());
                    }
                }
            } else {
                // A successful code with no live result overwrites both sides at once, even if
                // only one search came back empty.
                tvMyWeather.setText("无天气情况");
                tvFriendWeather.setText("无天气情况");
            }
        }
    }

    @Override
    public void onWeatherForecastSearched(
            LocalWeatherForecastResult localWeatherForecastResult, int i) {
    }

    // 根据城市名查询天气
    private void loadWeatherInfo(String cityName, final boolean isMyWeather) {
        // A null name or one without "市" shows a toast once, whichever side fails first, and
        // returns without any request.
        if (cityName == null || cityName.indexOf("市") == -1) {
            if (isMyWeather) {
                if (!isShow) {
                    Toast.makeText(getActivity(), "对不起,查询不到我的城市天气情况!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (!isShow) {
                Toast.makeText(getActivity(), "对不起,查询不到对方城市天气情况!",
                        Toast.LENGTH_SHORT).show();
            }
            isShow = true;
            return;
        }

        String city = cityName.substring(0, cityName.indexOf("市"));
        OkHttpClient http = new OkHttpClient();

        final Request req = new Request.Builder()
                .url("http://wthrcdn.etouch.cn/WeatherApi?city=" + city)
                .build();
        Call call = http.newCall(req);
        // enqueue runs the callbacks off the main thread, which is why the result is passed to the
        // handler instead of being set on a view here.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {
                    String body = response.body().string();

                    XmlPullParser parser = Xml.newPullParser();
                    ByteArrayInputStream bis = new ByteArrayInputStream(body
                            .getBytes());
                    parser.setInput(bis, "utf-8");
                    int event = parser.getEventType(); // 得到当前的事件類型
                    boolean isloading = true;
                    // Parsing stops after the first "type" start tag: its text is sent as the
                    // weather and isloading ends the loop, so later "type" tags are ignored.
                    while (event != XmlPullParser.END_DOCUMENT && isloading) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("type")) {
                                    String weather = parser.nextText();
                                    WeatherInfo weath = new WeatherInfo(weather,
                                            isMyWeather);
                                    Message msg = Message.obtain();
                                    msg.obj = weath;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                    isloading = false;
                                }
                                break;
                            default:
                                break;
                        }
                        event = parser.next(); // 到下一个事件
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        });
        return;
    }

    // 显示两人之间的距离(单位为公里)
    public void showDistace(double distance) {
        BigDecimal bd = null;
        if (distance <= 1) {// 不足一公里按米显示
            distance *= 1000; // 把千米化为米
            bd = new BigDecimal(distance);
            distance = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            tvDistance.setText("相距" + distance + "m");
        } else if (distance < 10000 && distance > 1) {// 不足一万公里按公里显示
            bd = new BigDecimal(distance);
            distance = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            tvDistance.setText("相距" + distance + "km");
        } else {// 超过一万公里按万公里显示

            bd = new BigDecimal(distance / 10000); // 换成万
            distance = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            tvDistance.setText("相距" + distance + "万km");
        }
    }

    // 设置数据源并刷新界面
    public void setUpDatas(File file, Users user, Users friendUser) {
        this.imageFile = file;
        this.friendUser = friendUser;
        this.user = user;
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_home_avatar:// 我
                // 跳转到个人资料页面

                Intent intent = new Intent(getActivity(),
                        PersonalDataActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("friendUser", friendUser);
                intent.putExtra("imageFile", imageFile);
                intent.putExtra("isDisplayMineInfo", true);
                // Request code 4 pairs with the case 4 in onActivityResult, which rebroadcasts
                // whatever the profile screen returns.
                startActivityForResult(intent, 4);
                break;
            case R.id.iv_home_avatar_another:// 邀请或对方
                // With no friend yet, the right avatar opens the invitation screen instead of a
                // profile.
                if (friendUser == null) {
                    Intent inviteIntent = new Intent(getActivity(),
                            InvitationActivity.class);
                    inviteIntent.putExtra("user", user);
                    inviteIntent.putExtra("imageFile", imageFile);
                    startActivity(inviteIntent);
                } else {
                    Intent friendIntent = new Intent(getActivity(),
                            PersonalDataActivity.class);
                    friendIntent.putExtra("user", user);
                    friendIntent.putExtra("friendUser", friendUser);
                    friendIntent.putExtra("imageFile", imageFile);
                    startActivity(friendIntent);
                }
                break;
            case R.id.iv_home_setbg:// 选择一张图片作为背景图
                // Sets the picker to single selection, so only the first path of the result list
                // is used.
                FunctionConfig config = new FunctionConfig();
                config.setType(1);
                config.setSelectMode(FunctionConfig.MODE_SINGLE);
                PictureConfig.init(config);
                PictureConfig.getPictureConfig().openPhoto(getActivity(), new PictureConfig.OnSelectResultCallback() {
                    @Override
                    public void onSelectSuccess(List<LocalMedia> resultList) {
                        if (resultList != null && resultList.size() > 0) {
                            showBackgroundPic(resultList.get(0).getPath());
                        }
                    }
                });
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                // Only an OK result is handled, and data must then be non-null because its extras
                // are read directly; the values are not applied here but sent as a user-info
                // broadcast.
                if (resultCode == Activity.RESULT_OK) {
                    File imageFile = (File) data
                            .getSerializableExtra("imageFile");
                    Users user = (Users) data.getSerializableExtra("user");
                    Users friendUser = (Users) data
                            .getSerializableExtra("friendUser");

                    // 以广播发送更新后的用户信息
                    broadcastIntent
                            .setAction("action_broadcast_updata_userinfo");
                    broadcastIntent.putExtra("imageFile", imageFile);
                    broadcastIntent.putExtra("user", user);
                    broadcastIntent.putExtra("friendUser", friendUser);
                    getActivity().sendBroadcast(broadcastIntent);
                }

                break;

            default:
                break;
        }
    }

    // 保存背景图的路径到Preference
    private void saveBackgroundPic(String path) {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("bgpic_path", path);
        // commit writes synchronously, so readBackgroundPic sees the new path as soon as this
        // returns.
        editor.commit();
    }

    // 从Preference读取背景图的路径
    private String readBackgroundPic() {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "xql", Context.MODE_PRIVATE);
        String path = preferences.getString("bgpic_path", null);
        return path;
    }

    // 显示相册背景图片
    private void showBackgroundPic(String path) {
        // Every chosen picture is compressed to the same file in internal storage, overwriting the
        // previous one, and that stored path is what readBackgroundPic returns on the next start.
        String targetPath = getActivity().getFilesDir() + "/xqlbg.jpg";
        String compressImage = PictureUtil.compressImage(path, targetPath, 30);
        File compressedPic = new File(compressImage);
        // 清除缓存后重新加载
        Picasso.with(getActivity()).invalidate(compressedPic);
        Picasso.with(getActivity()).load(compressedPic).into(ivHomeBg);
        saveBackgroundPic(compressImage);
    }

    // 接收动态更新的广播
    public class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Users user = (Users) intent.getSerializableExtra("user");
            if ("action_broadcast_updata_dongtai".equals(action)) {
                int permission = ActivityCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有写的权限，去申请写的权限，会弹出对话框
                    ActivityCompat.requestPermissions(getActivity(),
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                    cardView.setVisibility(View.INVISIBLE);
                    ivHomeCardBg.setVisibility(View.VISIBLE);
                } else {
                    // 拥有写的权限
                    cardView.setVisibility(View.VISIBLE);
                    ivHomeCardBg.setVisibility(View.INVISIBLE);
                    upDataDongtai();
                }

            }
        }
    }

    // 根据数据的长度动态的展开条目
    public class MyCardAdapter extends CardAdapter<Dongtai> {
        private List<Dongtai> dongtais;
        private Context context;
        private LayoutInflater inflater;

        public MyCardAdapter(Context context, List<Dongtai> dongtais) {
            super(context);
            this.dongtais = dongtais;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public List<Dongtai> getDataLists() {
            return dongtais;
        }

        public void removeDatas() {
            dongtais.remove(0);
        }

        @Override
        public int getCount() {
            return dongtais.size();
        }

        @Override
        protected View getCardView(int position, View convertView,
                                   ViewGroup parent) {
            ViewHolder holder = null;
            // A fresh view is inflated and its children looked up once; the holder is then stored
            // as the tag, so recycled views skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_card, null);
                holder.ivCardBg = (ImageView) convertView
                        .findViewById(R.id.iv_item_bg);
                holder.tvAlbumTitle = (TextView) convertView
                        .findViewById(R.id.tv_card_album_title);
                holder.rlAlbum = (RelativeLayout) convertView
                        .findViewById(R.id.rl_card_album);
                holder.rlAnther = (RelativeLayout) convertView
                        .findViewById(R.id.rl_card_anther);

                holder.tvCardContent = (TextView) convertView
                        .findViewById(R.id.tv_item_content);
                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_card_icon);
                holder.ivCardAvatar = (ImageView) convertView
                        .findViewById(R.id.iv_card_avatar);
                holder.tvCardTime = (TextView) convertView
                        .findViewById(R.id.tv_card_time);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            Dongtai dongtai = dongtais.get(position);
            String type = dongtai.getType();
            String imei = dongtai.getImei();
            // A card whose IMEI matches this device's shows the user's avatar, while any other
            // card shows the friend's, if there is one; IMEI must be non-null for the equals call.
            if (imei.equals(MyApplication.getIMEI(getActivity()))) {
                Picasso.with(getActivity()).load(user.getAvatar())
                        .transform(new CircleTransform())
                        .into(holder.ivCardAvatar);

            } else {
                if (friendUser != null) {
                    Picasso.with(getActivity()).load(friendUser.getAvatar())
                            .transform(new CircleTransform())
                            .into(holder.ivCardAvatar);
                }
            }
            // Types "0" and "1" use the text layout with an alarm or memorial icon, type "2" uses
            // the album layout with its image and title, and other types leave the recycled view's
            // previous content.
            switch (type) {
                case "0":
                    holder.rlAnther.setVisibility(View.VISIBLE);
                    holder.rlAlbum.setVisibility(View.GONE);
                    holder.ivIcon.setImageResource(R.drawable.icon_card_alarm);
                    holder.tvCardTime.setText(dongtai.getTime());

                    holder.tvCardContent.setText(dongtai.getContent());
                    break;
                case "1":
                    holder.rlAnther.setVisibility(View.VISIBLE);
                    holder.rlAlbum.setVisibility(View.GONE);
                    holder.tvCardTime.setText(dongtai.getTime());
                    holder.ivIcon
                            .setImageResource(R.drawable.icon_card_memorail);
                    holder.tvCardContent.setText(dongtai.getContent());
                    break;
                case "2":
                    holder.rlAnther.setVisibility(View.GONE);
                    holder.rlAlbum.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(dongtai.getUrl())
                            .into(holder.ivCardBg);
                    holder.tvAlbumTitle.setText(dongtai.getContent());
                    break;
                default:
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivCardAvatar, ivCardBg, ivIcon;
            RelativeLayout rlAlbum, rlAnther;
            TextView tvCardContent, tvCardTime, tvAlbumTitle;
        }

    }

    /**
     * Matches registerBro: the receiver registered once in onCreateView is released here with the
     * fragment, not with its view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //在Fragment中注册的BroadcastReceiver需要在其对应的Fragment销毁时手动取消注册
        getActivity().unregisterReceiver(receiver);
    }
}
