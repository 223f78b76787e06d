/*
 * Lets the user pick a date and type a note for a memorial day, saves it through DataService, and
 * returns RESULT_OK to MemorialActivity. When started with a "day" extra, the picker and note are
 * filled from that day, and submitting unchanged values closes the screen without saving. After a
 * successful save it sends a broadcast and, when a friend user was passed in, a message to that
 * friend's imei.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.Users;

import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/*  添加纪念日 */
public class MemorialAddActivity extends BaseActivity {

	@ViewInject(R.id.iv_memorial_add_back) private ImageView ivBack; //黑箭返回
	@ViewInject(R.id.tv_memorial_add_submit) private TextView tvSubmit;  //文字点击完成
	@ViewInject(R.id.dp_memorial_add_date) private DatePicker dpDate;  //日期选择
	@ViewInject(R.id.et_memorial_add_beizhu) private EditText etBeizhu;  //备注输入

	private CustomProgressDialog memoaddDialog; //保存提示框
	/**
	 * year, month and day are read from the picker on submit, with month already converted to
	 * 1–12.
	 */
	private int year;
	private int month;
	private int day;
	private String date;
	private String imei; 
	private String beizhu;
	private Users friendUser;
	private MemorialDay memorialDay;  //要编辑的纪念日
	private Users user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memorial_add);
		x.view().inject(this);
		
		imei = MyApplication.getIMEI(MemorialAddActivity.this);
		initViews();
		setListener();

		ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
		statusBar.setColor(R.color.color_top);
		statusBar.initWindows();
	}

	/**
	 * The "day" extra switches the screen to editing; its "yyyy-MM-dd" time fills the picker.
	 */
	private void initViews() {
		// 获取intent
		Intent intent = getIntent();
		// 获取FirendUser类型数据
		friendUser = (Users) intent.getSerializableExtra("friendUser");
		// 获取MemorialDay类型数据
		memorialDay = (MemorialDay) intent.getSerializableExtra("day");
		// 编辑时显示原有数据
		if (memorialDay != null) {
			etBeizhu.setText(memorialDay.getBeizhu());
			String[] strDate = memorialDay.getTime().split("-");
			int year = Integer.parseInt(strDate[0]);
			int month = Integer.parseInt(strDate[1]);
			int day = Integer.parseInt(strDate[2]);
			// DatePicker months are 0-based, so "2024-03-07" is set as (2024, 2, 7); no change
			// listener is attached.
			dpDate.init(year, month - 1, day, null); //初始化
		}
	}

	@Override
	public void setListener() {
		ivBack.setOnClickListener(this);
		tvSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_memorial_add_back: //点击返回返回到纪念日页面
				finish();
				break;
			case R.id.tv_memorial_add_submit: //点击文字保存
				year = dpDate.getYear();
				month = dpDate.getMonth() + 1;
				day = dpDate.getDayOfMonth();
				// The note is trimmed, so text made only of spaces counts as empty in saveDate.
				beizhu = etBeizhu.getText().toString().trim();
				if (memorialDay != null) {
					// The picked date is built in the same zero-padded form that saveDate writes,
					// for example 2024-03-07, so it can be compared directly with the stored time.
					String pickedDate = String.format(Locale.US, "%d-%02d-%02d", year, month, day);
					if (memorialDay.getBeizhu().equals(beizhu)
							&& memorialDay.getTime().equals(pickedDate)) {
						finish();
					} else {
						saveDate();
					}
				} else {
					saveDate();
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Shows a toast instead of saving when the note is empty. Otherwise it pads month and day to
	 * two digits, for example year 2024, month 3, day 7 gives "2024-03-07", and saves a new
	 * MemorialDay that holds this date and the note.
	 */
	private void saveDate() {
		if (StringUtil.isEmpty(beizhu)) {
			showToast("请输入纪念日备注");
		} else {
			final MemorialDay md = new MemorialDay();
			//月、日补零拼成日期
			if (month < 10 && day < 10) {
				date = year + "-" + 0 + month + "-" + 0 + day;
			} else if (month < 10) {
				date = year + "-" + 0 + month + "-" + day;
			} else if (day < 10) {
				date = year + "-" + month + "-" + 0 + day;
			} else {
				date = year + "-" + month + "-" + day;
			}
			md.setTime(date);
			md.setBeizhu(beizhu);
			// 保存到服务器
			memoaddDialog = new CustomProgressDialog(MemorialAddActivity.this, "纪念日保存中···",R.drawable.frame);
			memoaddDialog.setCanceledOnTouchOutside(false);
			memoaddDialog.show();
			saveDate2Service(md);
		}
	}

	private void saveDate2Service(final MemorialDay md) {
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				return DataService.saveMemorialDay(imei, md);
			}

			protected void onPostExecute(Long result) {  //保存结果
				super.onPostExecute(result);
				// A positive id from the server counts as success; anything else keeps the screen
				// open with a failure toast.
				if (result > 0) {
					Intent intent = new Intent();
					intent.setAction("action_broadcast_updata_dongtai");
					sendBroadcast(intent);   //纪念日广播
					if (friendUser != null) {
						SendMsgUtils.sendTouChuangMsg("action_add_memorial", friendUser.getImei());
					}
					Intent intent1 = new Intent(MemorialAddActivity.this,
							MemorialActivity.class);
					// The non-null result intent lets MemorialActivity's onActivityResult pass its
					// data check and reload the list.
					setResult(RESULT_OK, intent1);
					finish();
					showToast("纪念日保存成功!");
				} else {
					showToast("纪念日保存失败!");
				}
				// The dialog is dismissed in both branches, including after finish on success.
				memoaddDialog.dismiss();
			}

		};
		task.execute();
	}

}
