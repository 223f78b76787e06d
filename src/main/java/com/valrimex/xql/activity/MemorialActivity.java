/*
 * Shows this device's memorial days in a pull-to-refresh list, topped by a header that either
 * counts the days since the user's start date or asks the user to bind a friend. onCreate reads
 * the device imei and starts two separate background loads, one for the user header and one for
 * the day list. Both finish on the UI thread in either order, so the header may be added before or
 * after the adapter. Each loaded day gets a count toward its next anniversary and the list is
 * sorted by that count before it reaches the adapter. Adding a day opens MemorialAddActivity with
 * request code 3, and an OK result reloads the whole list.
 */
package com.valrimex.xql.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.MemorialDayAdapter;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.Users;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MemorialActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, XListView.IXListViewListener {

	@ViewInject(R.id.iv_memorial_back) private ImageView ivBack;
	@ViewInject(R.id.iv_memorial_add) private ImageView ivAdd;  //添加纪念日图标
	@ViewInject(R.id.lv_memorial_lists) private XListView lvMemorialLists;  //纪念日列表
	@ViewInject(R.id.rl_memorial_none) private RelativeLayout rlNone;  //没有纪念日布局

	/**
	 * Read from the launching intent and only passed on to MemorialAddActivity, which uses it to
	 * notify that friend after a save.
	 */
	private Users friendUser;  //friendUser 存储被绑定的哟货

	/**
	 * Only onRefresh writes page, and it resets it to 1, so every request asks the server for the
	 * first page of at most 100 days.
	 */
	private int page = 1; //分页参数
	private int pagePerSize = 100; //每页显示

	private CustomProgressDialog memoDialog; //弹出加载提示框

	private String imei;

	private TextView tvStartTime;  //起始日
	private TextView tvTogetherTime;  //在一起的时间
	private TextView tvTogether;  //在一起
	private TextView tvUnbound;  //没有绑定
	private TextView tvTian; //天
	private View viewHeader;  //在一起 header中显示view
	private MemorialDayAdapter adapter;
	/**
	 * Holds the adapter's own list, replaced on each setAdapters call; onItemLongClick reads it by
	 * position, so it must match the rows on screen.
	 */
	private List<MemorialDay> days;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memorial);

		x.view().inject(this);  //这个是xutils 自动注入对象

		imei = MyApplication.getIMEI(MemorialActivity.this);

		// 获取到好友详情信息
		friendUser = (Users) getIntent().getSerializableExtra("friendUser");

		initViews();  //初始化

		// 从服务器获取纪念日
		getMemorialDaysByService();

		setListener();

		lvMemorialLists.setSizeChangeListener(new XListView.OnReSizeListener() {

			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
			}
		});

		ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
		statusBar.setColor(R.color.color_top);
		statusBar.initWindows();
	}

	/**
	 * Builds the header from the user record loaded in the background. If DataService returns
	 * null, no header is added and the list starts directly with the days.
	 */
	private void initViews() {

		// 拿到自己的信息,如果绑定了，就显示在一起的日子，否则显示没绑定
		AsyncTask<Void, Void, Users> task = new AsyncTask<Void, Void, Users>() {

			@Override
			protected Users doInBackground(Void... params) {
				return DataService.getUsers(imei);
			}

			protected void onPostExecute(Users user) {
				super.onPostExecute(user);
				if (user != null) {
					viewHeader = LayoutInflater.from(MemorialActivity.this).inflate(
							R.layout.item_memorial_type1, null);
					tvStartTime = (TextView) viewHeader.findViewById(R.id.tv_memorial_start_time);
					tvTogetherTime = (TextView) viewHeader.findViewById(R.id.tv_memorial_yiqi_time);
					tvTogether = (TextView) viewHeader.findViewById(R.id.tv_memorial_yiqi);
					tvUnbound = (TextView) viewHeader.findViewById(R.id.tv_memorial_unbound);
					tvTian = (TextView) viewHeader.findViewById(R.id.tv_memorial_tian);
					// With no friend imei only the invite text is shown; the start date, day count
					// and labels are hidden.
					if (StringUtil.isEmpty(user.getFriendImei())) { //哟货自动跑掉了，重新绑定
						tvStartTime.setVisibility(View.GONE);
						tvTogetherTime.setVisibility(View.GONE);
						tvTogether.setVisibility(View.GONE);
						tvUnbound.setVisibility(View.VISIBLE);
						tvTian.setVisibility(View.GONE);
						tvUnbound.setText("邀请好友绑定，有更好体验！");
						// Passing false for selectable keeps taps and long presses on the header
						// from being handled as list items.
						lvMemorialLists.addHeaderView(viewHeader, null, false);
					} else {
						tvUnbound.setVisibility(View.GONE);
						tvTian.setVisibility(View.VISIBLE);
						tvStartTime.setVisibility(View.VISIBLE);
						tvTogetherTime.setVisibility(View.VISIBLE);
						tvTogether.setVisibility(View.VISIBLE);
						tvTogether.setText(R.string.text_memorial_yiqi);
						// The start date is shown as yyyy-MM-dd, for example "起始日：2023-02-14".
						SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");
						Date inviteTime = user.getTime();
						tvStartTime.setText("起始日："+sdf.format(inviteTime));
						showTime(user, tvTogetherTime);
						lvMemorialLists.addHeaderView(viewHeader, null, false);
					}

				}
			}

		};
		task.execute();

	}

	/**
	 * 相差天数
	 * @param user
	 * @param tvTogetherTime
	 */
	private void showTime(Users user, TextView tvTogetherTime) {
		Date inviteTime = user.getTime();
		long currentTime = System.currentTimeMillis();
		Date nowTime = new Date(currentTime);
		int days = DateUtil.getBetweenDays(inviteTime, nowTime);
		tvTogetherTime.setText(""+days);
	}

	/**
	 * 从网络获取纪念日
	 */
	private void getMemorialDaysByService() {
		// The dialog cannot be closed by touching outside it, so the user waits until
		// onPostExecute dismisses it and fills the list.
		memoDialog = new CustomProgressDialog(MemorialActivity.this, "加载中···", R.drawable.frame);
		memoDialog.setCanceledOnTouchOutside(false);
		memoDialog.show();
		AsyncTask<Void, Void, List<MemorialDay>> task = new AsyncTask<Void, Void, List<MemorialDay>>() {

			@Override
			protected List<MemorialDay> doInBackground(Void... params) {
				return DataService.getMyMemorialDay(imei, page, pagePerSize);
			}

			protected void onPostExecute(List<MemorialDay> dates) {
				super.onPostExecute(dates);
				memoDialog.dismiss();
				setAdapters(dates);
			}

		};
		task.execute();
	}

	/**
	 * Works on the list it is given: each day's "yyyy-MM-dd" time is moved to its next
	 * anniversary, that day's distance from now is stored, and the list is sorted in place. For
	 * example, with today 2024-05-20, "2015-03-10" becomes "2025-03-10" and is sorted behind
	 * "2018-06-01", which becomes "2024-06-01".
	 */
	protected void setAdapters(List<MemorialDay> dates) {
		for (int i =0; i < dates.size(); i++) {
			MemorialDay day = dates.get(i);
			String[] strDates = day.getTime().split("-");
			String newTime = getNewTime(strDates);
			int betweenDay = getBetweenTime(newTime);
			day.setBetweenDays(betweenDay);
		}
		// Smaller betweenDays values come first.
		Collections.sort(dates, new order());
		adapter = new MemorialDayAdapter(this, dates, imei);
		lvMemorialLists.setAdapter(adapter);
		days = adapter.getMemorialDay();
	}

	/**
	 * Sends one day to the server in the background. The returned id is not read and the list is
	 * not refreshed afterwards.
	 */
	private void saveDate2Service(final MemorialDay date) { //保存纪念日到服务器
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				return DataService.saveMemorialDay(imei, date);
			}

		};
		task.execute();
	}

	@Override
	public void setListener() {
		ivBack.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		lvMemorialLists.setOnItemLongClickListener(this); // 长按监听
		lvMemorialLists.setXListViewListener(this);
		// Loading more is switched on but the footer is hidden; onLoadMore only stops the loading
		// state.
		lvMemorialLists.setPullLoadEnable(true);  //加载更多
		lvMemorialLists.setHiddenFooter();  //隐藏footer
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_memorial_back://返回
				finish();
				break;
			case R.id.iv_memorial_add: // 添加纪念日
				Intent intent = new Intent(MemorialActivity.this, MemorialAddActivity.class);
				intent.putExtra("friendUser", friendUser);
				// Request code 3 must match the case in onActivityResult, or the list is not
				// reloaded after a save.
				startActivityForResult(intent, 3);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MemorialAddActivity returns RESULT_OK together with a non-null intent, so a successful
		// save gets past this null check.
		if (data != null) {
			switch (requestCode) {
				case 3:
					if (resultCode == RESULT_OK) {
						// 更新一下
						getMemorialDaysByService();
					}
					break;

				default:
					break;
			}
		}
	}

	// listView的长按监听
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position,
								   final long id) {
		// Rows are matched to days by position less the header rows above the first memorial day
		// (the refresh header, and the user header once the user has loaded). Days whose imei
		// differs from this device's are not offered for deletion, and returning true consumes
		// the long press.
		final int index = position - lvMemorialLists.getHeaderViewsCount();
		if (!(days.get(index).getImei().equals(imei) )) {
			return true;
		} else{
			new AlertDialog.Builder(this).setIcon(R.drawable.xlistview_error)
					.setTitle("删除纪念日").setMessage("你想删除" + days.get(index).getBeizhu() + "的纪念日吗？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row is removed from the adapter and redrawn before the server
							// call runs, and the integer the server returns is not read.
							Long id = days.get(index).getId();
							final String  strId = String.valueOf(id);
							adapter.removeMemorialDay(index);  //从列表中移除
							adapter.notifyDataSetChanged();
							deleteDaykByService(imei, strId);
						}
					}).setNegativeButton("否", null).show();
			// Returning false after showing the dialog lets the long press also reach any other
			// handler.
			return false;
		}
	}

	// 从网络上删除纪念日
	protected void deleteDaykByService(final String imei,final  String strId) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return DataService.deleteMemorialDay(imei, strId);
			}
		};
		task.execute();
	}


	@Override
	public void onRefresh() { //下拉刷新
		// Reloads the first page without the progress dialog. An empty result keeps the current
		// list, and the refresh indicator is stopped in either case.
		page = 1;
		AsyncTask<Void, Void, List<MemorialDay>> task = new AsyncTask<Void, Void, List<MemorialDay>>() {

			@Override
			protected List<MemorialDay> doInBackground(Void... params) {
				return DataService.getMyMemorialDay(imei, page, pagePerSize);
			}

			protected void onPostExecute(List<MemorialDay> dates) {
				super.onPostExecute(dates);
				if (dates.size() > 0) {
					setAdapters(dates);
				}
				Date date = new Date(System.currentTimeMillis());
				String RefreshTime = DateUtil.getTime(date);
				onLoad(RefreshTime);
			}

		};
		task.execute();
	}

	@Override
	public void onLoadMore() { //加载更多
		// Loads nothing and only closes the refresh and load-more states.
		Date date = new Date(System.currentTimeMillis());
		String RefreshTime = DateUtil.getTime(date);
		onLoad(RefreshTime);
	}

	/**
	 * 获取下一个周年的日期
	 * @param strDates
	 * @return
	 */
	private String getNewTime(String[] strDates) {
		int strYear = Integer.parseInt(strDates[0]);
		int strMonth = Integer.parseInt(strDates[1]);
		int strDay = Integer.parseInt(strDates[2]);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DATE);
		// A year later than the current one is left unchanged, so a date already in the future is
		// used as it is.
		if (strYear <= year) {
			strYear = year;
			if (strMonth < month) {
				strYear = strYear+1; //年份加一
			} else {
				if (strMonth == month && strDay < day) {
					strYear = strYear+1; //年份加一
				}
			}
		}
		String newYear = String.valueOf(strYear); //转字符串
		// The original month and day strings are reused, so the zero padding stays, for example
		// "2025-03-10".
		return newYear+"-"+strDates[1]+"-"+strDates[2];
	}

	/**
	 * 获取与当前日期相差的时间
	 * @param time
	 * @return
	 */
	public int getBetweenTime(String time) {
		int betweenDays = -1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(time);
			long currentTime = System.currentTimeMillis();
			Date nowTime = new Date(currentTime);
			betweenDays = DateUtil.getBetweenDays(nowTime, date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return betweenDays;
	}

	/**
	 * Stops both the pull-down refresh and the footer load; the time string it receives is not
	 * used.
	 */
	private void onLoad(String refreshTime) {
		lvMemorialLists.stopRefresh(true);
		lvMemorialLists.stopLoadMore();
	}

	/**
	 * Orders days by betweenDays, smallest first, using the counts that setAdapters stored on each
	 * day.
	 */
	class order implements Comparator<MemorialDay> {

		@Override
		public int compare(MemorialDay lhs, MemorialDay rhs) {
			int lhsTime = lhs.getBetweenDays();
			int rhsTime = rhs.getBetweenDays();
			return lhsTime - rhsTime;
		}

	}

}
