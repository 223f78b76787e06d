/*
 * Shows the user's position, a bound friend's position, their track histories and a driving route
 * between them on an AMap 2D map, and toggles the user's online visibility. onCreate reads user,
 * friendUser and imageFile from the intent, wires the views, asks for coarse location permission
 * and starts background fetches of both users. A granted permission leads to MyLocation, whose
 * one-shot fix arrives in locationListener and is drawn by showMap. Clicks in onClick clear the
 * map and load one result at a time: own fix, friend marker, a route answered in
 * onDriveRouteSearched, or paged track lists drawn by Position. Server reads go through
 * DataService inside AsyncTasks, and their onPostExecute updates the views.
 */
package com.valrimex.xql.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.squareup.picasso.Picasso;
import com.valrimex.payapi.PayService;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.BMapUtil;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DrivingRouteOverLay;
import com.valrimex.xql.util.SelectMapPopupWindow;
import com.valrimex.xql.vo.PositionRecord;
import com.valrimex.xql.vo.Users;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own marker-click listener, info-window adapter and route-search listener. View
 * clicks reach onClick because initComponent registers this activity on every button.
 */
@SuppressLint("InflateParams")
public class LocationActivity extends BaseActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter,
		RouteSearch.OnRouteSearchListener  {
	private MapView mapView;
	private ImageButton my_location,her_location;
	private LinearLayout MyTrackBtn,HerTrackBtn,RouteBtn;
	private UiSettings mUiSettings;
	private SelectMapPopupWindow mapPopupWindow;
	private Users user,friendUser;
	private TextView title_textview;
	private CustomProgressDialog mylocationDialog,herlocationDialog,routeDialog,queryHertrackDialog,queryMytrackDialog;
	private List<PositionRecord> MyPositionRecord,HerPositionRecord;
	private String imei;
	/**
	 * status is the online flag last read from the server, and locationstatus is the opposite
	 * value that LocationStatus sends back.
	 */
	private Long locationstatus = 1L, status=0L;
	private AMapLocationClient locationClient = null;
	private View myview,herview,fragment;
	private ImageView my_head,her_head,my_map_head,her_map_head;
	/**
	 * page is the 1-based page of track records, shared by own and friend tracks. The track
	 * buttons reset it to 1 and the more buttons increment it. pagesize is the number of records
	 * per request. mapheight holds the measured height of the marker head layout.
	 */
	private int mapheight,page=1,pagesize=20;
	private LinearLayout map_head_gb;
	/**
	 * Points of the track last drawn by Position; getBounds fits the camera to these.
	 */
	private List<LatLng> latLngList;
	private RelativeLayout list_relative;
	private ListView fragment_listview;
	private File imageFile;
	private Button my_track_more,her_track_more;
	/**
	 * Last own fix, written by locationListener and showMap and read as the route start by
	 * setfromandtoMarker and searchRouteResult.
	 */
	private double mylatitude,mylongitude;
	private String myaddress;
	private AMap aMap;
	private DriveRouteResult mDriveRouteResult;
	private ImageButton fragment_open,fragment_close,location_status;
	/**
	 * Must match case 2 in LocationActivity$$PermissionProxy, which maps grant and denial of this
	 * code to requestSdcardSuccess and requestSdcardFailed.
	 */
	private static final int REQUECT_CODE_LOCATION = 2;
	private RouteSearch routeSearch;

	/**
	 * Reads "user", "imageFile" and "friendUser" from the intent. A missing "friendUser" means no
	 * friend is bound; see isUnbound().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		imei = MyApplication.getIMEI(this);
		MyPositionRecord = new ArrayList<PositionRecord>();
		HerPositionRecord = new ArrayList<PositionRecord>();
		latLngList = new ArrayList<LatLng>();
		Intent i = getIntent();
		user = (Users)i.getSerializableExtra("user");
		imageFile = (File) i.getSerializableExtra("imageFile");
		friendUser = (Users)i.getSerializableExtra("friendUser");
		initComponent();
		// mapView.onCreate gets the saved state before getMap is called; the lifecycle overrides
		// at the end forward the remaining events to it.
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			aMap.setOnMarkerClickListener(this);
			aMap.setInfoWindowAdapter(this);
		}
		mUiSettings.setZoomControlsEnabled(false);

		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);

		// The request is made only when shouldShowRequestPermissionRationale returns false. The
		// outcome comes back through onRequestPermissionsResult and the proxy.
		if (!MPermissions.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION, REQUECT_CODE_LOCATION))
		{
			MPermissions.requestPermissions(this, REQUECT_CODE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// 获取两人相距的距离
		if (user != null){
			Double distance = user.getDistance();
			showDistace(distance);
		}

		// 显示自己的头像
		if(user.getAvatar()== null){
			my_head.setBackgroundResource(R.drawable.default_head);
			my_map_head.setBackgroundResource(R.drawable.default_head);
		}else {
			Picasso.with(this).load(user.getAvatar()).into(my_head);
			Picasso.with(this).load(user.getAvatar()).into(my_map_head);
		}

		// 显示好友头像
		if(isUnbound()){
			her_head.setBackgroundResource(R.drawable.default_head);
			her_map_head.setBackgroundResource(R.drawable.default_head);
		}else {
			Picasso.with(this).load(friendUser.getAvatar()).into(her_head);
			Picasso.with(this).load(friendUser.getAvatar()).into(her_map_head);
		}

		// 根据性别show位置按钮
		if(isUnbound()){
			her_head.setBackgroundResource(R.drawable.default_head);
			her_location.setVisibility(View.GONE);
			if (user.getSex().equals("0")){
				my_location.setBackgroundResource(R.drawable.my_location_man);
			}else {
				my_location.setBackgroundResource(R.drawable.my_location_girl);
			}
		}else {
			her_location.setVisibility(View.VISIBLE);
			if (user.getSex().equals("0") && friendUser.getSex().equals("0")){
				my_location.setBackgroundResource(R.drawable.my_location_man);
				her_location.setBackgroundResource(R.drawable.his_location);
			}else if (user.getSex().equals("1") && friendUser.getSex().equals("1")){
				my_location.setBackgroundResource(R.drawable.my_location_girl);
				her_location.setBackgroundResource(R.drawable.her_location);
			}else if(user.getSex().equals("0")){
				my_location.setBackgroundResource(R.drawable.my_location_man);
				her_location.setBackgroundResource(R.drawable.her_location);
			}else {
				my_location.setBackgroundResource(R.drawable.my_location_girl);
				her_location.setBackgroundResource(R.drawable.his_location);
			}
		}

		// 显示location隐身状态
		AsyncTask<String,Void,Users> asyncTask = new AsyncTask<String, Void, Users>() {
			@Override
			protected Users doInBackground(String... params) {
				user = DataService.getUsers(imei);
				return user;
			}

			@Override
			protected void onPostExecute(Users users) {
				super.onPostExecute(users);
				if (users.getOnline()==0){
					location_status.setBackgroundResource(R.drawable.location_visible);
				}else {
					location_status.setBackgroundResource(R.drawable.location_gone);
				}
			}
		};
		asyncTask.execute();

		// Refetches the friend by the user's friend IMEI and replaces friendUser. HerLocation, the
		// route search and the external map launches later read friendUser.
		AsyncTask<String,Void,Users> friasyncTask = new AsyncTask<String, Void, Users>() {
			@Override
			protected Users doInBackground(String... params) {
				friendUser = DataService.getUsers(user.getFriendImei());
				return friendUser;
			}

			@Override
			protected void onPostExecute(Users users) {
				super.onPostExecute(users);
			}
		};
		friasyncTask.execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// MPermissions dispatches the result to the proxy, which calls the method annotated for
		// the matching request code.
		MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@PermissionGrant(REQUECT_CODE_LOCATION)
	public void requestSdcardSuccess()
	{
		MyLocation();
	}

	@PermissionDenied(REQUECT_CODE_LOCATION)
	public void requestSdcardFailed()
	{
		Toast.makeText(this, "定位失败，请打开权限!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 初始化Component
	 */
	private void initComponent() {
		mapView = (MapView) findViewById(R.id.bmapView);
		RouteBtn = (LinearLayout)findViewById(R.id.btn_route);
		MyTrackBtn = (LinearLayout)findViewById(R.id.btn_my_tracks);
		HerTrackBtn = (LinearLayout)findViewById(R.id.btn_her_tracks);
		my_location = (ImageButton) findViewById(R.id.my_location_img);
		her_location = (ImageButton) findViewById(R.id.her_location_img);
		my_track_more = (Button) findViewById(R.id.my_track_more);
		her_track_more = (Button) findViewById(R.id.her_track_more);
		location_status = (ImageButton) findViewById(R.id.my_location_status);

		title_textview = (TextView) findViewById(R.id.title_textview);
		// myview and herview are inflated without a parent and never attached. showMap and
		// showHerMap snapshot them into marker bitmaps.
		myview = getLayoutInflater().inflate(R.layout.my_map_head, null);
		my_map_head = (ImageView)myview.findViewById(R.id.my_map_head);
		map_head_gb = (LinearLayout) myview.findViewById(R.id.map_head_bg);
		// measure(0,0) passes UNSPECIFIED specs, so the detached head layout gets a measured
		// height without a layout pass.
		map_head_gb.measure(0,0);
		mapheight = map_head_gb.getMeasuredHeight();

		herview = getLayoutInflater().inflate(R.layout.her_map_head, null);
		her_map_head = (ImageView)herview.findViewById(R.id.her_map_head);
		my_head = (ImageView) findViewById(R.id.my_head);
		her_head = (ImageView) findViewById(R.id.her_head);
		fragment_listview = (ListView) findViewById(R.id.fragment_listview);
		fragment = findViewById(R.id.fragment_list);
		list_relative = (RelativeLayout)findViewById(R.id.list_relative);
		fragment_open = (ImageButton)findViewById(R.id.fragment_open);
		fragment_close = (ImageButton)findViewById(R.id.fragment_close);

		fragment.setVisibility(View.GONE);

		// Every button routes to this activity's onClick, which switches on the view id.
		RouteBtn.setOnClickListener(this);
		MyTrackBtn.setOnClickListener(this);
		HerTrackBtn.setOnClickListener(this);
		my_location.setOnClickListener(this);
		her_location.setOnClickListener(this);
		fragment_open.setOnClickListener(this);
		fragment_close.setOnClickListener(this);
		location_status.setOnClickListener(this);
	}

	@Override
	public void setListener() {
	}

	/**
	 * 判断是否绑定！
	 */
	private boolean isUnbound() {
		return friendUser == null;
	}

	/**
	 * 处理各个按钮的点击方法
	 * @param v
	 * v：当前事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_close:
				// Slides the track list out and shows the open button so the list can be brought
				// back.
				list_relative.setAnimation(AnimationUtils.loadAnimation(this,R.anim.avatar_animation_right_out));
				list_relative.setVisibility(View.GONE);
				fragment_open.setVisibility(View.VISIBLE);
				break;
			// Reads the stored online flag from the server first, so LocationStatus toggles from
			// the server state and not from the icon.
			case R.id.my_location_status: {
				my_track_more.setVisibility(View.GONE);
				her_track_more.setVisibility(View.GONE);
				AsyncTask<String,Void,Users> asyncTask = new AsyncTask<String, Void, Users>() {
					@Override
					protected Users doInBackground(String... params) {
						return DataService.getUsers(imei);
					}

					@Override
					protected void onPostExecute(Users users) {
						super.onPostExecute(users);
						status = users.getOnline();
						LocationStatus();
					}
				};
				asyncTask.execute();

				break;
			}
			case R.id.my_location_img:
				MyLocation();
				my_track_more.setVisibility(View.GONE);
				her_track_more.setVisibility(View.GONE);
				fragment.setVisibility(View.GONE);
				list_relative.setVisibility(View.GONE);
				fragment_open.setVisibility(View.GONE);
				break;
			// A friend marker requires a bound friend and PayService.isAlive returning true;
			// otherwise PayService.pay is called instead.
			case R.id.her_location_img:
				my_track_more.setVisibility(View.GONE);
				her_track_more.setVisibility(View.GONE);
				fragment.setVisibility(View.GONE);
				list_relative.setVisibility(View.GONE);
				fragment_open.setVisibility(View.GONE);
				if(isUnbound()){
					Toast.makeText(this,"此功能需要先绑定好友！",Toast.LENGTH_SHORT).show();
				}else {
					if (PayService.isAlive(this,MyApplication.getIMEI(this))){
						AsyncTask<String,Void,Users> asyncTask = new AsyncTask<String, Void, Users>() {
							@Override
							protected Users doInBackground(String... params) {
								return DataService.getUsers(user.getFriendImei());
							}

							@Override
							protected void onPostExecute(Users users) {
								super.onPostExecute(users);
								// The check uses the freshly fetched users, but HerLocation draws
								// the coordinates held in the friendUser field.
								if (users.getOnline()==0){
									Toast.makeText(LocationActivity.this,"对方已隐身",Toast.LENGTH_SHORT).show();
								}else {
									HerLocation();
								}
							}
						};
						asyncTask.execute();
					}else {
						PayService.pay(this,MyApplication.getIMEI(this),"开通VIP会员使用-请按您的需要选择购买","vivoxql");
					}
				}
				break;
			case R.id.fragment_open:
				list_relative.setAnimation(AnimationUtils.loadAnimation(this,R.anim.avatar_animation_right_in));
				list_relative.setVisibility(View.VISIBLE);
				fragment_open.setVisibility(View.GONE);
				break;
			case R.id.btn_route:
				my_track_more.setVisibility(View.GONE);
				her_track_more.setVisibility(View.GONE);
				fragment.setVisibility(View.GONE);
				list_relative.setVisibility(View.GONE);
				fragment_open.setVisibility(View.GONE);
				if(isUnbound()){
					Toast.makeText(this,"此功能需要先绑定好友！",Toast.LENGTH_SHORT).show();
				}else {
					// The route popup needs a bound friend and PayService.isAlive returning true;
					// its buttons are handled by itemOnClick.
					if (PayService.isAlive(this,MyApplication.getIMEI(this))){
						// 实例化SelectMapPopupWindow
						mapPopupWindow = new SelectMapPopupWindow(this, itemOnClick);
						// 显示窗口
						mapPopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
					}else {
						PayService.pay(this,MyApplication.getIMEI(this),"开通VIP会员使用-请按您的需要选择购买","vivoxql");
					}
				}

				break;
			case R.id.btn_my_tracks:
				// Resets paging so the first request fetches page 1 before the more button
				// increments it.
				page=1;
				getMyTrack();
				fragment.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_her_tracks:
				if(isUnbound()){
					Toast.makeText(this,"此功能需要先绑定好友！",Toast.LENGTH_SHORT).show();
				}else {
					if (PayService.isAlive(this,MyApplication.getIMEI(this))){
						page=1;
						getHerTrack();
						fragment.setVisibility(View.VISIBLE);
					}else {
						PayService.pay(this,MyApplication.getIMEI(this),"开通VIP会员使用-请按您的需要选择购买","vivoxql");
					}

				}
				break;

			default:
				break;
		}
	}

	/**
	 * 隐身状态的改变
	 */
	private void LocationStatus() {
		// Sends the opposite of the stored flag. For example, status 0 sends 1, and status 1 sends
		// 0.
		if (status==0) {
			locationstatus = 1L;
		}else{
			locationstatus = 0L;
		}
		AsyncTask<Void , Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return DataService.changeonline(imei, locationstatus);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Only a result of 0 counts as success. In that case locationstatus 1 shows
				// location_gone and 0 shows location_visible, matching how onCreate draws online 0
				// as visible.
				if (result==0) {
					if (locationstatus == 1){
						Toast.makeText(LocationActivity.this,"关闭隐身成功",Toast.LENGTH_SHORT).show();
						location_status.setBackgroundResource(R.drawable.location_gone);
					}else {
						location_status.setBackgroundResource(R.drawable.location_visible);
						Toast.makeText(LocationActivity.this,"开启隐身成功",Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(LocationActivity.this,"隐身失败，请重新尝试",Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}

	/**
	 * 当前位置
	 */
	private void MyLocation() {
		// mylocationDialog stays open until showMap dismisses it after a successful fix.
		mylocationDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
		mylocationDialog.show();

		aMap.clear();
		// The previous client is destroyed before its replacement is made.
		if (locationClient != null) {
			locationClient.onDestroy();
		}
		// A new client is created on each call with the application context, so it does not keep a
		// reference to the activity.
		locationClient = new AMapLocationClient(getApplicationContext());
		locationClient.setLocationListener(locationListener);
		AMapLocationClientOption locationOption = new AMapLocationClientOption();
		// Requests a single high-accuracy fix with an address, a 30-second HTTP timeout and mock
		// locations allowed. The result is delivered to locationListener.
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationOption.setMockEnable(true);
		locationOption.setHttpTimeOut(30000);
		locationOption.setOnceLocation(true);
		locationOption.setOnceLocationLatest(true);
		locationOption.setNeedAddress(true);
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}

	/**
	 * 好友的位置
	 */
	private void HerLocation() {
		herlocationDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
		herlocationDialog.show();
	 	// Draws the friend's stored coordinates and address; no live fix is taken for the friend.
	 	showHerMap(friendUser.getLat(), friendUser.getLng(),friendUser.getAddress());
	}

	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// A null fix shows a toast. A non-zero error code is only logged, so the map stays as
			// it was.
			if (aMapLocation != null) {
				if (aMapLocation.getErrorCode() == 0) {
					mylatitude = aMapLocation.getLatitude();//获取纬度
					mylongitude = aMapLocation.getLongitude();//获取经度
					myaddress = aMapLocation.getAddress();
					showMap(mylatitude,mylongitude,myaddress,aMapLocation.getAccuracy());
				}else {
					//显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
					Log.d("dbg", "location Error, ErrCode:"
							+ aMapLocation.getErrorCode() + ", errInfo:"
							+ aMapLocation.getErrorInfo());
				}
			}else {
				Toast.makeText(LocationActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * 根据定位的结果显示我的位置的地图
	 */
	private void showMap(double latitude, double longtitude, String addrStr, float accuracy) {
		// The marker icon is a snapshot of the detached myview holding the user's head image.
		Bitmap my_map_bitmap = BMapUtil.getBitmapForView(myview);
		aMap.clear();
		// 定位到当前位置
		LatLng ll = new LatLng(latitude,longtitude);
		// The camera moves before the marker is added because jumpPoint converts the marker
		// position to screen pixels through the current projection.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,25));

		// Anchor (0.5, 0.05) pins the bitmap's horizontal centre, 5% below its top edge, to the
		// fix position.
		Marker marker = aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.05f)
				.snippet(addrStr)
				.position(ll)
				.icon(BitmapDescriptorFactory.fromBitmap(my_map_bitmap)));
		jumpPoint(marker);

		mylatitude=latitude;
		mylongitude=longtitude;

		mylocationDialog.dismiss();
	}

	/**
	 * 停止定位; locationClient exists only after MyLocation() has run.
	 */
	private void stopLocation() {
		if (locationClient != null) {
			locationClient.stopLocation();
		}
	}

	/**
	 * 根据定位的结果显示好友的地图,并且停止定位！
	 */
	private void showHerMap(double herlatitude, double herlongtitude, String addrStr) {
		// Stops any running fix first so locationListener cannot replace the friend marker with
		// the own marker.
		stopLocation();
		Bitmap her_map_bitmap = BMapUtil.getBitmapForView(herview);
		aMap.clear();
		LatLng ll = new LatLng(herlatitude,herlongtitude);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,21));
		// Unlike showMap, the anchor is the bitmap centre and the zoom is 21.
		Marker marker = aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.snippet(addrStr)
				.position(ll)
				.icon(BitmapDescriptorFactory.fromBitmap(her_map_bitmap)));
		jumpPoint(marker);
		herlocationDialog.dismiss();
	}

	/**
	 * distance is in km. Values under 1 are shown in metres. Both round half up to two decimals.
	 * Example: 0.45678 gives 456.78m, and 2.3456 gives 2.35km.
	 */
	public void showDistace(double distance) {
		// An unbound user sees the bind prompt whatever the distance.
		if(isUnbound()){
			title_textview.setText("请绑定！");
		}else {
			if (distance<1){
				// 保留两位小数
				BigDecimal b = new BigDecimal(distance*1000); // 后面的数据小数位数越多，精度越高
				double d1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(); // 四舍五入
				title_textview.setText("当前相距" + d1 + "m");
			}else{
				// 保留两位小数
				BigDecimal b = new BigDecimal(distance); // 后面的数据小数位数越多，精度越高
				double d1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(); // 四舍五入
				title_textview.setText("当前相距" + d1 + "km");
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// 点击标记的事件
		marker.showInfoWindow();
		// false：在执行完A后，执行B。A：点击标记，标记的Marker显示出窗口 B:地图移动到中心点，并针对标记，默认小窗口
		return false;
	}

	/**
	 * 自定义infowindow的布局，点击后隐藏
	 */
	@Override
	public View getInfoWindow(final Marker marker) {
		// The returned button replaces the whole info window and shows the marker snippet.
		// Clicking it hides the window again.
		Button button = new Button(getApplicationContext());
		button.setBackgroundResource(R.drawable.info_window);
		button.setPadding(5,5,5,5);
		button.setText(marker.getSnippet());
		button.setTextSize(14);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				marker.hideInfoWindow();
			}
		});
		return button;
	}

	/**
	 * infowindow的内容
	 * @return null不显示
     */
	@Override
	public View getInfoContents(Marker marker) {
		// Returning null leaves the window to getInfoWindow.
		return null;
	}

	//为弹出窗口实现监听类
	private OnClickListener itemOnClick = new OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
				// Puts start and end markers down, asks for a driving route with the default
				// strategy, and stops location so a late fix does not clear the route.
				case R.id.btn_show_route:
					setfromandtoMarker();
					searchRouteResult(2, RouteSearch.DrivingDefault);
					stopLocation();
					mapPopupWindow.dismiss();
					break;
				case R.id.btn_baidu_map:
					callBaiduMap();
					mapPopupWindow.dismiss();
					break;
				case R.id.btn_gaode_map:
					callGaodeMap();
					mapPopupWindow.dismiss();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 启动百度地图
	 */
	private void callBaiduMap() {
		// Opens an installed map app, found by package name, at the friend's coordinates; if the
		// app is missing, only a toast is shown.
		boolean installByread = isInstallByread("com.baidu.BaiduMap");
		if(!installByread){
			Toast.makeText(this, "暂未安装百度地图", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = null;
			try {
				intent = Intent.getIntent("intent://map/marker?location="+friendUser.getLat()+","+friendUser.getLng()+"&title=对方的位置&content=对方的位置&src=http://www.ithao123.cn/yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
	}

	/**
	 * 启动高德地图
	 */
	private void callGaodeMap() {
		// Sends a VIEW intent with a navigation URI that carries the friend's latitude and
		// longitude, once the package is found.
		boolean installByread = isInstallByread("com.autonavi.minimap");
		if(!installByread){
			Toast.makeText(this, "暂未安装高德地图", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent=new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");
			Uri uri = Uri.parse("androidamap://navi?sourceApplication=appname&poiname=fangheng&lat="+friendUser.getLat()+"&lon="+friendUser.getLng()+"&dev=1&style=2");
			intent.setData(uri);
			startActivity(intent);
		}
	}
		/**
		 * 判断是够安装目标应用
		 * @param packageName 目标应用安装后的包名
		 * @return 是否已安装目标应用
		 */
		private boolean isInstallByread(String packageName) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// and that case returns false.
				getPackageManager().getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

	private void setfromandtoMarker(){
		// The start marker uses the last own fix and the end marker uses friendUser.
		// onDriveRouteSearched clears both before drawing the route.
		aMap.addMarker(new MarkerOptions()
				.position(new LatLng(mylatitude, mylongitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));

		aMap.addMarker(new MarkerOptions()
				.position(new LatLng(friendUser.getLat(), friendUser.getLng()))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
	}

	/**
	 * Only routeType 2 sends a query. The answer arrives asynchronously in onDriveRouteSearched,
	 * which dismisses routeDialog.
	 */
	public void searchRouteResult(int routeType, int mode) {
		routeDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
		routeDialog.show();
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
				new LatLonPoint(mylatitude, mylongitude), new LatLonPoint(friendUser.getLat(), friendUser.getLng()));
		if (routeType == 2) {// 驾车路径规划
			// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode, null,null, "");
			routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
		}
	}

	/**
	 * 公交路线的结果反馈
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
	}

	/**
	 * 驾车的结果反馈
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		routeDialog.dismiss();
		aMap.clear();// 清理地图上的所有覆盖物
		// Only code 1000 with a non-empty path list draws a route, and then only the first path is
		// drawn. Both other branches show the same toast.
		if (errorCode == 1000 && result != null && result.getPaths() != null && !result.getPaths().isEmpty()) {
			mDriveRouteResult = result;
			final DrivePath drivePath = mDriveRouteResult.getPaths()
					.get(0);
			DrivingRouteOverLay drivingRouteOverlay = new DrivingRouteOverLay(this, aMap, drivePath,
					mDriveRouteResult.getStartPos(),mDriveRouteResult.getTargetPos(), null);
			drivingRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
			drivingRouteOverlay.setIsColorfulline(true);//是否用颜色展示交通拥堵情况
			// Removes overlay items before adding them so the overlay is not drawn twice, then
			// zooms to fit the route.
			drivingRouteOverlay.removeFromMap();
			drivingRouteOverlay.addToMap();
			drivingRouteOverlay.zoomToSpan();
		} else if (result != null && result.getPaths() == null) {
			Toast.makeText(this,"没有搜索到相关数据", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this,"没有搜索到相关数据", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

	}

	@Override
	public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

	}

	/**
	 * Reads the page field, so callers set it first. Each call replaces the more button's listener
	 * rather than adding another one.
	 */
	public void getMyTrack() {
		queryMytrackDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
		queryMytrackDialog.show();
		aMap.clear();// 清理地图上的所有覆盖物
		stopLocation();
		my_track_more.setVisibility(View.VISIBLE);
		her_track_more.setVisibility(View.GONE);
		fragment_open.setVisibility(View.GONE);
		list_relative.setVisibility(View.VISIBLE);
		AsyncTask<Void,Void,List<PositionRecord>> asyncTask = new AsyncTask<Void, Void, List<PositionRecord>>() {
			@Override
			protected List<PositionRecord> doInBackground(Void... params) {
				MyPositionRecord = DataService.getpositionlist(imei,page,pagesize);
				return MyPositionRecord;
			}

			@Override
			protected void onPostExecute(List<PositionRecord> result) {
				super.onPostExecute(result);
				queryMytrackDialog.dismiss();
				Position(result);
			}
		};
		asyncTask.execute();
		my_track_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTask<Void,Void,List<PositionRecord>> asyncTask = new AsyncTask<Void, Void, List<PositionRecord>>() {
					@Override
					protected List<PositionRecord> doInBackground(Void... params) {
						// Advances the shared page counter before the request, so each press
						// fetches the next page of 20.
						page++;
						return DataService.getpositionlist(imei, page, pagesize);
					}

					@Override
					protected void onPostExecute(List<PositionRecord> result) {
						super.onPostExecute(result);
						if (result.size()==0){
							Toast.makeText(LocationActivity.this,"没有更多轨迹",Toast.LENGTH_SHORT).show();
						}else {
							// New records are appended to MyPositionRecord and the whole
							// accumulated list is redrawn.
							for (int i=0;i<result.size();i++){
								MyPositionRecord.add(result.get(i));
							}
							Position(MyPositionRecord);
						}
					}
				};
				asyncTask.execute();
			}
		});
	}

	/**
	 * Clears the map and draws a polyline when the list has at least 2 points. The adapter and
	 * item clicks are set up for any size.
	 */
	private void Position(List<PositionRecord> result) {
		aMap.clear();// 清理地图上的所有覆盖物
		stopLocation();

		latLngList = parseLatLngList(result);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String[] dateStr = new String[latLngList.size()];
		LatLng[] latLng = new LatLng[latLngList.size()];

		if (latLngList!=null && latLngList.size() >= 2){
			aMap.addPolyline((new PolylineOptions().color(Color.RED)).addAll(latLngList));

			// Only the middle points get track markers. For example, 4 records put track_mark at
			// indexes 1 and 2, the start icon at index 3 and the end icon at index 0.
			for (int i = 1; i < latLngList.size() - 1; i++) {
				latLng[i] = latLngList.get(i);
				dateStr[i] = sdf.format(result.get(i).getTime());
				aMap.addMarker(new MarkerOptions()
						.position(latLng[i])
						.snippet(dateStr[i])
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_mark)));
			}
			// 添加起点和终点
			LatLng endLatLng = latLngList.get(0);
			LatLng startlatLng = latLngList.get(latLngList.size() - 1);

			aMap.addMarker(new MarkerOptions()
					.position(startlatLng)
					.snippet(sdf.format(result.get(latLngList.size() - 1).getTime()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
			aMap.addMarker(new MarkerOptions()
					.position(endLatLng)
					.snippet(sdf.format(result.get(0).getTime()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
			// Fits the camera to every point of latLngList with 50 pixels of padding; any
			// exception from the camera move is only printed.
			try{
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(), 50));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			list_relative.setVisibility(View.GONE);
			fragment_open.setVisibility(View.VISIBLE);
			Toast.makeText(this, "当前没有轨迹", Toast.LENGTH_SHORT).show();
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, getData(result), R.layout.item_location,
				new String[]{"time", "address"}, new int[]{R.id.location_time, R.id.location_address});
		fragment_listview.setAdapter(simpleAdapter);
		fragment_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions match indexes in result because getData builds rows in the same
				// order.
				LatLng lng = new LatLng(result.get(position).getLat(),result.get(position).getLng());
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng,23));
			}
		});
	}

	private List<Map<String, Object>> getData(List<PositionRecord> result) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(int i = 0;i < result.size();i++){
			Map<String,Object> map = new HashMap<String,Object>();
			// Each row is numbered from 1, so the third record's time starts with "3:  ".
			map.put("time",(i+1) + ":  " + sdf.format(result.get(i).getTime()));
			// An address equal to the string "null" is shown as the unknown label.
			if (result.get(i).getAddress().equals("null")){
				map.put("address","未知");
			}else {
				map.put("address",result.get(i).getAddress());
			}
			list.add(map);
		}
		return list;
	}

	public void getHerTrack() {
		queryHertrackDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
		queryHertrackDialog.show();
		aMap.clear();// 清理地图上的所有覆盖物
		stopLocation();
		her_track_more.setVisibility(View.VISIBLE);
		my_track_more.setVisibility(View.GONE);
		fragment_open.setVisibility(View.GONE);
		list_relative.setVisibility(View.VISIBLE);
		AsyncTask<Void,Void,List<PositionRecord>> asyncTask = new AsyncTask<Void, Void, List<PositionRecord>>() {
			@Override
			protected List<PositionRecord> doInBackground(Void... params) {
				// Same flow as getMyTrack, but records are fetched with the friend's IMEI and kept
				// in HerPositionRecord.
				HerPositionRecord = DataService.getpositionlist(friendUser.getImei(),page,pagesize);
				return HerPositionRecord;
			}

			@Override
			protected void onPostExecute(List<PositionRecord> result) {
				super.onPostExecute(result);
				queryHertrackDialog.dismiss();
				Position(result);
			}
		};
		asyncTask.execute();

		her_track_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTask<Void,Void,List<PositionRecord>> asyncTask = new AsyncTask<Void, Void, List<PositionRecord>>() {
					@Override
					protected List<PositionRecord> doInBackground(Void... params) {
						page++;
						Log.d("dbg","page: " + page);
						return DataService.getpositionlist(friendUser.getImei(), page, pagesize);
					}

					@Override
					protected void onPostExecute(List<PositionRecord> result) {
						super.onPostExecute(result);
						Log.d("dbg","size: " + result.size());
						if (result.size()==0){
							Toast.makeText(LocationActivity.this,"没有更多轨迹",Toast.LENGTH_SHORT).show();
						}else {
							for (int i=0;i<result.size();i++){
								HerPositionRecord.add(result.get(i));
							}
							Position(HerPositionRecord);
						}
					}
				};
				asyncTask.execute();
			}
		});
	}

	/**
	 * 一个生成路线轨迹的方法
	 */
	public static List<LatLng> parseLatLngList(List<PositionRecord> result) {
		// Returns an empty list for null input and otherwise keeps the input order, one LatLng per
		// record.
		List<LatLng> traceList = new ArrayList<LatLng>();
		if (result != null){
			for (int i = 0; i < result.size(); i++) {
				PositionRecord pos = result.get(i);
				double lat = pos.getLat();
				double lng = pos.getLng();
				LatLng latlng = new LatLng(lat, lng);
				traceList.add(latlng);
			}
		}
		return traceList;
	}

	private LatLngBounds getBounds() {
		LatLngBounds bounds;
		// Includes every stored point, so the bounds span the whole drawn track.
		LatLngBounds.Builder b = LatLngBounds.builder();
		if (latLngList == null) {
			bounds = b.build();
		} else {
			for (int i = 0; i < latLngList.size(); i++) {
				b.include(latLngList.get(i));
			}
			bounds = b.build();
		}
		return bounds;
	}

	/**
	 * 跳动的图标
	 * @param marker
	 */
	public void jumpPoint(final Marker marker) {
		// Lifts the marker 100 pixels up on screen and drops it back over 1500 ms with a bounce
		// curve.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		final LatLng markerLatlng = marker.getPosition();
		Point markerPoint = proj.toScreenLocation(markerLatlng);
		markerPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(markerPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// t follows the bounce curve of elapsed time over duration. Lat and lng blend
				// linearly from the lifted point at t 0 to the real position at t 1.
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * markerLatlng.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * markerLatlng.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				// Reposts every 16 ms while t is below 1.0.
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each activity lifecycle event forwarded so it can resume, pause, save and
		// release its map.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// The location client exists only after MyLocation has run, hence the null check before
		// stopping and destroying it.
		if (locationClient != null) {
			locationClient.stopLocation(); //停止定位
			locationClient.onDestroy();
		}
	}
}
