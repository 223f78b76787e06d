/*
 * Shows users near the local user in a pull-to-refresh list and opens a detail screen for a tapped
 * row. onCreate reads the "user" extra for coordinates, then loads the first page of 20 with
 * DataService.listnear on a background task and creates the adapter. Three other paths reuse imei,
 * filterOptionVO, lat and lng: pull-down refresh, filtering (NearbyFliterActivity returns a
 * FilterOptionVo under request code 0) and pull-up load-more. They share the page, pagePerSize and
 * onLoadPage counters, which decide how many rows each request covers.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.NearbyInfoAdapter;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.FilterOptionVo;
import com.valrimex.xql.vo.Users;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NearbyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener{
	
	@ViewInject(R.id.iv_nearby_back)
	private ImageView ivBack;
	@ViewInject(R.id.tv_nearby_fliter)
	private TextView tvFliter;
	@ViewInject(R.id.lv_nearby_lists)
	private XListView lvNearbyInfo;
	
	//经纬度
	private String imei;
	/**
	 * Copied from the passed user in initDatas and sent unchanged with every listnear request.
	 */
	private Double lat;
	private Double lng;
	/**
	 * Passed to listnear as the start page; refresh and filter set it back to 1.
	 */
	private int page = 1;//获取数据起始位置
	/**
	 * Passed to listnear as the row count; refresh and filter widen it to cover every loaded page,
	 * and load-more sets it back to 20.
	 */
	private int pagePerSize = 20;//获取数据条数
	private NearbyInfoAdapter adapter;
	private FilterOptionVo filterOptionVO;
	private CustomProgressDialog loadingDialog;
	private Users user;//本地用户信息
	/**
	 * Highest page fetched by load-more; refresh and filter multiply it by 20 to refetch that many
	 * rows in one request.
	 */
	private int onLoadPage = 1;
	/**
	 * True until the first load-more, which steps from page instead of onLoadPage.
	 */
	private boolean isFristLoadMore = true;
	/**
	 * Backs onItemClick; taken from the adapter when it is created and after each load-more.
	 */
	private List<Users> userList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		imei = MyApplication.getIMEI(this);
		// xUtils fills the @ViewInject fields here, so this must follow setContentView and come
		// before setListener or any use of the list view.
		x.view().inject(this);
		ImmersiveStatusBar bar = new ImmersiveStatusBar(this);
		bar.setColor(R.color.color_top);
		bar.initWindows();
		filterOptionVO = new FilterOptionVo();
		// Must run before the first request because it supplies lat and lng.
		initDatas();
		getNearInfoByService();
		setListener();
		lvNearbyInfo.setSizeChangeListener(new XListView.OnReSizeListener() {
			
			@Override
			public void onResize(int w, int h, int oldw, int oldh) {

			}
		});
	}
	
	private void initDatas() {
		// Must be present: the lines below dereference it without a check.
		user = (Users) getIntent().getSerializableExtra("user");
		Log.e("lzr", "本机imei号=="+user.getImei()+"base."+imei);
		lat = user.getLat();
		Log.e("lzr", "经纬度=="+lat);
		lng = user.getLng();
		Log.e("lzr", "经纬度=="+lng);
	}

	private void getNearInfoByService() {
		loadingDialog = new CustomProgressDialog(NearbyActivity.this, "加载中···", R.drawable.frame);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		// Fetches off the main thread; onPostExecute runs on the main thread, where the dialog and
		// list may be touched.
		AsyncTask<Void, Void, List<Users>> nearTask = new AsyncTask<Void, Void, List<Users>>(){

			@Override
			protected List<Users> doInBackground(Void... params) {

				return DataService.listnear(imei,filterOptionVO,lat, lng, page, pagePerSize);
			}

			@Override
			protected void onPostExecute(List<Users> result) {
				super.onPostExecute(result);
				loadingDialog.dismiss();
				Log.e("lzr", "返回长度是=="+result.size());
				// The adapter is created even for an empty first page; the refresh, filter and
				// load-more paths only update an existing adapter.
				setAdapter(result);
			}
		};
		nearTask.execute();
	}

	private void setAdapter(List<Users> result) {
		adapter = new NearbyInfoAdapter(this, result);
		lvNearbyInfo.setAdapter(adapter);
		userList = adapter.getNearbyLists();
		Log.e("lzr", "userList=="+ userList.size());
	}

	@Override
	public void setListener() {
		ivBack.setOnClickListener(this);
		tvFliter.setOnClickListener(this);
		lvNearbyInfo.setOnItemClickListener(this);
		lvNearbyInfo.setPullLoadEnable(true);
        lvNearbyInfo.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_nearby_back:
			finish();
			break;
		case R.id.tv_nearby_fliter:
			Intent intent = new Intent(NearbyActivity.this, NearbyFliterActivity.class);
			// Request code 0 is the one onActivityResult handles.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results carrying data are handled; the filter screen's back icon finishes without a
		// result, so the current list stays.
		if (data != null) {
			switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					filterOptionVO = (FilterOptionVo) data.getSerializableExtra("fliter");
					// Resetting both counters makes the filtered reload fetch 20 rows from page 1,
					// and the next load-more ask for page 2.
					page = 1;
					onLoadPage = 1;
					getNearInfoWithFliter();
				}
				break;

			default:
				break;
			}
		}
	}

	private void getNearInfoWithFliter() {
				loadingDialog = new CustomProgressDialog(NearbyActivity.this, "加载中···", R.drawable.frame);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.show();
				AsyncTask<Void, Void, List<Users>> nearTask = new AsyncTask<Void, Void, List<Users>>(){

					@Override
					protected List<Users> doInBackground(Void... params) {
						pagePerSize = onLoadPage * 20;
						page = 1;
						Log.e("lzr", "下拉刷新当前页数 page=="+page);
						Log.e("lzr", "下拉刷新当前加载数量 pagePerSize=="+pagePerSize);
						return DataService.listnear(imei,filterOptionVO,lat, lng, page, pagePerSize);
					}

					@Override
					protected void onPostExecute(List<Users> result) {
						super.onPostExecute(result);
						Log.e("lzr", "返回长度是=="+result.size());
						// An empty result keeps the old rows, and while no adapter exists yet
						// nothing is replaced.
						if (result.size()>0 && null!=adapter) {
							adapter.clear();
							adapter.addAllNearDatas(result);
							adapter.notifyDataSetChanged();
							// Scrolls back to the top because the rows are a new filtered set.
							lvNearbyInfo.setSelection(0);
						}
						loadingDialog.dismiss();
					}
				};
				nearTask.execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intent = new Intent (NearbyActivity.this,StrangerActivity.class);
		// List positions are one ahead of userList indexes, so position 1 opens userList.get(0).
		intent.putExtra("nearbyuser", userList.get(position-1));
		intent.putExtra("user", user);
		startActivity(intent);
	}

	//下拉刷新
	@Override
	public void onRefresh() {
		AsyncTask<Void, Void, List<Users>> nearTask = new AsyncTask<Void, Void, List<Users>>(){

			@Override
			protected List<Users> doInBackground(Void... params) {
				// Refetches everything loaded so far in one request: with onLoadPage 3 it asks for
				// page 1 with 60 rows, so the list keeps its length.
				pagePerSize = onLoadPage * 20;
				page = 1;
				Log.e("lzr", "下拉刷新当前页数 page=="+page);
				Log.e("lzr", "下拉刷新当前加载数量 pagePerSize=="+pagePerSize);
				return DataService.listnear(imei,filterOptionVO,lat, lng, page, pagePerSize);
			}

			@Override
			protected void onPostExecute(List<Users> result) {
				super.onPostExecute(result);
				Log.e("lzr", "返回长度是=="+result.size());
				if (result.size()>0 && null!=adapter) {
					adapter.clear();
					adapter.addAllNearDatas(result);
					adapter.notifyDataSetChanged();
				}
				// Called even on an empty result so the pull-down header stops.
				onLoad();
			}
		};
		nearTask.execute();
	}

	//上拉加载
	@Override
	public void onLoadMore() {
		// The first load-more steps from page (1 to 2); later ones step onLoadPage, which refresh
		// and filter keep in line with what is shown.
		if (isFristLoadMore) {
			page ++;
			isFristLoadMore = false;
			onLoadPage = page;
		} else {
			onLoadPage++;
		}
		
		// Resets the count that refresh or filter may have widened, so each load-more fetches
		// exactly one page of 20.
		pagePerSize = 20;
		Log.e("lzr", "上拉加当前页数 page=="+onLoadPage);
		Log.e("lzr", "上拉当前加载数量 pagePerSize=="+pagePerSize);
		AsyncTask<Void, Void, List<Users>> nearTask = new AsyncTask<Void, Void, List<Users>>(){
	
					@Override
					protected List<Users> doInBackground(Void... params) {
		
						return DataService.listnear(imei,filterOptionVO,lat, lng, onLoadPage, pagePerSize);
					}
		
					@Override
					protected void onPostExecute(List<Users> result) {
						super.onPostExecute(result);
						loadingDialog.dismiss();
						Log.e("lzr", "返回长度是=="+result.size());
						if (result.size()>0) {
							if (null!=adapter) {
								adapter.addAllNearDatas(result);
								adapter.notifyDataSetChanged();
								userList = adapter.getNearbyLists();
							}
						} else {
							// Rolls the counter back so the next pull asks for the same page again
							// and refresh does not count a page that returned nothing.
							onLoadPage--;
							showToast("已经没有更多数据了");
							lvNearbyInfo.displayFooter();
						}
						onLoad();
					}
				};
				nearTask.execute();
	}

	/**
	 * Stops both the refresh header and the load-more footer, whichever one started the request.
	 */
	private void onLoad() {
        lvNearbyInfo.stopRefresh(true);
        lvNearbyInfo.stopLoadMore();
    }
}
