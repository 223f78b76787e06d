package com.valrimex.xql.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.socialize.UMShareAPI;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.MyFragmentPagerAdapter;
import com.valrimex.xql.fragment.DiscoverFragment;
import com.valrimex.xql.fragment.HomeFragment;
import com.valrimex.xql.fragment.MineFragment;
import com.valrimex.xql.util.ActivityManager;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.XQLUserInfo;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MainActivity extends BaseActivity implements MineFragment.RemoveLintener, RongIM.UserInfoProvider {

	@ViewInject(R.id.btn_tab_home)
	private Button btnHome;
	@ViewInject(R.id.btn_tab_discover)
	private Button btnDiscover;
	@ViewInject(R.id.rl_button_message)
	private RelativeLayout rlMessage;
	@ViewInject(R.id.btn_tab_message)
	private Button btnMessage;
	@ViewInject(R.id.btn_tab_mine)
	private Button btnMine;
	@ViewInject(R.id.vp_main_content)
	private ViewPager vpContent;
	private FragmentPagerAdapter fragAdapter;
	private List<Fragment> frags;
	private HomeFragment homefragment;
	private DiscoverFragment discoverfragment;
	private MineFragment minefragment;
	private Users user, friendUser;
	private File imageFile;
	private IUnReadMessageObserver listener;
	private BadgeView badge;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityManager.getInstance().addActivity(this);
		x.view().inject(this);
		badge = new BadgeView(this, rlMessage);
		loadDatas();
		setListener();
		registerBro();
		RongIM.setUserInfoProvider(this, true);
	}

	@Override
	public UserInfo getUserInfo(String userId) {
		Log.e("lzr", "读取对象是==");
		return null;
	}

	private void loadDatas() {
		selectTab(btnHome);
		Intent intent = getIntent();
		user = (Users) intent.getSerializableExtra("user");
		imageFile = (File) intent.getSerializableExtra("imageFile");
		friendUser = (Users) intent.getSerializableExtra("friendUser");
		if (user == null) {
			user = MyApplication.getApp().getUsers();
		}
		if (imageFile == null) {
			imageFile = MyApplication.getApp().getImageFile();
		}
		initViewPager();
		RongIM.getInstance().refreshUserInfoCache(new UserInfo(user.getImei(), user.getName(), Uri.parse(user.getAvatar() + "?updatatime=" + System.currentTimeMillis())));
		if (friendUser != null) {
			RongIM.getInstance().refreshUserInfoCache(new UserInfo(friendUser.getImei(), friendUser.getName(), Uri.parse(friendUser.getAvatar() + "?updatatime=" + System.currentTimeMillis())));
		}
	}

	private void initViewPager() {
		frags = new ArrayList<Fragment>();
		homefragment = new HomeFragment(imageFile, user, friendUser);
		frags.add(homefragment);
		discoverfragment = new DiscoverFragment(imageFile, user, friendUser);
		frags.add(discoverfragment);
		minefragment = new MineFragment(imageFile, user, friendUser);
		frags.add(minefragment);
		fragAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), frags);
		vpContent.setAdapter(fragAdapter);
		vpContent.setOffscreenPageLimit(2);
		vpContent.setCurrentItem(0);
	}

	private void selectTab(View v) {
		btnHome.setEnabled(true);
		btnDiscover.setEnabled(true);
		btnMine.setEnabled(true);
		v.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_tab_home:
			vpContent.setCurrentItem(0);
			break;
		case R.id.btn_tab_message:
			if (friendUser == null) {
				setUserInfo();
				Map<String, Boolean> supportedConversation = new HashMap<String, Boolean>();
				supportedConversation.put(Conversation.ConversationType.PRIVATE.getName(), false);
				RongIM.getInstance().startConversationList(this, supportedConversation);
			} else {
				if (RongIM.getInstance() != null) {
					RongIM.getInstance().refreshUserInfoCache(new UserInfo(friendUser.getImei(), friendUser.getName(), Uri.parse(friendUser.getAvatar() + "?updatatime=" + System.currentTimeMillis())));
					RongIM.getInstance().startPrivateChat(this, friendUser.getImei(), "小情侣");
				}
			}
			break;
		case R.id.btn_tab_discover:
			Intent intent = new Intent(MainActivity.this, LocationActivity.class);
			intent.putExtra("user", user);
			intent.putExtra("friendUser", friendUser);
			intent.putExtra("imageFile", imageFile);
			startActivity(intent);
			break;
		case R.id.btn_tab_mine:
			vpContent.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	private void setUserInfo() {
		List<XQLUserInfo> userInfoList = (List<XQLUserInfo>) in.readListFromSdCard("xql_userinfo_list");
		Log.e("lzr", "读取对象是==" + userInfoList);
		if (userInfoList != null && userInfoList.size() > 0) {
			for (XQLUserInfo info : userInfoList) {
				RongIM.getInstance().refreshUserInfoCache(new UserInfo(info.getUserId(), info.getUserName(), Uri.parse(info.getUserAvatar())));
			}
		}
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setIcon(R.drawable.icon_invite_friend);
		builder.setTitle("温馨提示");
		builder.setMessage("聊天功能需要绑定好友，现在邀请好友吗？");
		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent inviteIntent = new Intent(MainActivity.this, InvitationActivity.class);
				inviteIntent.putExtra("user", user);
				inviteIntent.putExtra("imageFile", imageFile);
				startActivity(inviteIntent);
			}
		});
		builder.setNegativeButton("不了", null);
		builder.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		upDateUserInfo(getIntent());
	}

	private void upDateUserInfo(Intent intent) {
		imageFile = (File) intent.getSerializableExtra("imageFile");
		user = (Users) intent.getSerializableExtra("user");
		friendUser = (Users) intent.getSerializableExtra("friendUser");
		homefragment.setUpDatas(imageFile, user, friendUser);
		minefragment.setUpDatas(imageFile, user, friendUser);
		discoverfragment.setUpDatas(imageFile, user, friendUser);
		RongIM.getInstance().refreshUserInfoCache(new UserInfo(user.getImei(), user.getName(), Uri.parse(user.getAvatar() + "?updatatime=" + System.currentTimeMillis())));
		if (friendUser != null) {
			RongIM.getInstance().refreshUserInfoCache(new UserInfo(friendUser.getImei(), friendUser.getName(), Uri.parse(friendUser.getAvatar() + "?updatatime=" + System.currentTimeMillis())));
		}
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				exitTime = System.currentTimeMillis();
				showToast("再按一次退出应用");
				return handled;
			} else {
				MyApplication.getApp().saveIsExitStatus(true);
				ActivityManager.getInstance().exit();
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	public void setListener() {
		btnDiscover.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnMessage.setOnClickListener(this);
		btnMine.setOnClickListener(this);
		vpContent.addOnPageChangeListener(new MyOnPageChangeListener());
		listener = new UnReadMessageCount();
		RongIM.getInstance().addUnReadMessageCountChangedObserver(listener, Conversation.ConversationType.PRIVATE);
	}

	class UnReadMessageCount implements IUnReadMessageObserver {

		@Override
		public void onCountChanged(int count) {
			if (count > 0) {
				badge.setText(String.valueOf(count));
				badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				badge.setTextColor(Color.WHITE);
				badge.setBadgeBackgroundColor(Color.RED);
				badge.show();
			} else {
				badge.hide();
			}
		}

	}

	@Override
	public void removed(Users user) {
		friendUser = user;
		badge.hide();
		discoverfragment.setRemove();
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				selectTab(btnHome);
				break;
			case 1:
				selectTab(btnDiscover);
				break;
			case 2:
				selectTab(btnMine);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(listener);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		}
	}

	private void upDateFriendUser() {
		AsyncTask<Void, Void, Users> friendTask = new AsyncTask<Void, Void, Users>() {

			@Override
			protected Users doInBackground(Void... params) {
				Users frienduser = null;
				if (user != null && !StringUtil.isEmpty(user.getFriendImei())) {
					frienduser = DataService.getUsers(user.getFriendImei());
				}
				return frienduser;
			}

			@Override
			protected void onPostExecute(Users frienduser) {
				super.onPostExecute(frienduser);
				if (frienduser != null) {
					friendUser = frienduser;
					homefragment.setUpDatas(imageFile, user, frienduser);
					minefragment.setUpDatas(imageFile, user, frienduser);
					discoverfragment.setUpDatas(imageFile, user, frienduser);
					RongIM.getInstance().refreshUserInfoCache(new UserInfo(user.getImei(), user.getName(), Uri.parse(user.getAvatar())));
					RongIM.getInstance().refreshUserInfoCache(new UserInfo(frienduser.getImei(), frienduser.getName(), Uri.parse(frienduser.getAvatar())));
				}
			}

		};
		friendTask.execute();
	}

	private void registerBro() {
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_broadcast_invite");
		filter.addAction("action_cancel_all_alarm");
		filter.addAction("action_broadcast_updata_userinfo");
		filter.addAction("action_broadcast_updata_frienduser");
		registerReceiver(receiver, filter);
	}

	public class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_broadcast_invite".equals(action)) {
				imageFile = (File) intent.getSerializableExtra("imageFile");
				user = (Users) intent.getSerializableExtra("user");
				friendUser = (Users) intent.getSerializableExtra("friendUser");
				homefragment.setUpDatas(imageFile, user, friendUser);
				minefragment.setUpDatas(imageFile, user, friendUser);
				discoverfragment.setUpDatas(imageFile, user, friendUser);
			} else if ("action_broadcast_updata_userinfo".equals(action)) {
				upDateUserInfo(intent);
			} else if ("action_broadcast_updata_frienduser".equals(action)) {
				upDateFriendUser();
			}
		}

	}
}
