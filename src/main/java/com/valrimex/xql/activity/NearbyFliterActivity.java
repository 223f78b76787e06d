/*
 * Lets the user pick a sex and an activity-time window for the nearby list and returns them as a
 * FilterOptionVo. initViews restores the last choices saved in MyApplication, marks them as
 * selected and fills fliter to match. Each option click then updates the on-screen selection,
 * fliter and the saved choice together. The confirm button returns fliter to the caller with
 * RESULT_OK under the "fliter" extra, while the back icon finishes without a result. The age range
 * bar only updates its label; its values are not put into fliter.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.RangeSeekBar;
import com.valrimex.xql.vo.FilterOptionVo;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 筛选条件
 */
public class NearbyFliterActivity extends BaseActivity implements View.OnClickListener ,SeekBar.OnSeekBarChangeListener{

	@ViewInject(R.id.iv_fliter_back)
	private ImageView ivBack;
	@ViewInject(R.id.tv_fliter_sure)
	private TextView tvSure;
	@ViewInject(R.id.tv_fliter_all)
	private TextView tvFliterNone;
	@ViewInject(R.id.tv_fliter_male)
	private TextView tvFliterMale;
	@ViewInject(R.id.tv_fliter_female)
	private TextView tvFliterFemale;
	
	
	@ViewInject(R.id.tv_fliter_age)
	private TextView tvChooseAge;
	
	
	@ViewInject(R.id.rl_fliter_sex_all)
	private RelativeLayout rlSexAll;
	@ViewInject(R.id.rl_fliter_sex_male)
	private RelativeLayout rlSexMale;
	@ViewInject(R.id.rl_fliter_sex_female)
	private RelativeLayout rlSexFemale;
	
	
	@ViewInject(R.id.tv_fliter_15min)
	private TextView tv15Min;
	@ViewInject(R.id.tv_fliter_1hour)
	private TextView tv1Hour;
	@ViewInject(R.id.tv_fliter_1day)
	private TextView tv1Day;
	@ViewInject(R.id.tv_fliter_3day)
	private TextView tv3Day;
	
	/**
	 * Built fresh in onCreate and filled only by initViews and option clicks, so any field no
	 * option sets keeps FilterOptionVo's default.
	 */
	private FilterOptionVo fliter;
	
	/**
	 * Last value computed in onProgressChanged: seek progress plus 18.
	 */
	private int minNum = 0;
	
	/**
	 * Keys saved through MyApplication and compared in initViews; they must match the strings
	 * passed to saveFilterSex and saveFilterTime.
	 */
	private final String SEX_NULL = "无";
	private final String SEX_MALE = "男";
	private final String SEX_FEMALE = "女";
	private final String TIME_15M = "15m";
	private final String TIME_1H = "1h";
	private final String TIME_1D = "1d";
	private final String TIME_3D = "3d";
	
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_fliter);
		ImmersiveStatusBar bar = new ImmersiveStatusBar(this);
		bar.setColor(R.color.color_top);
		bar.initWindows();
		x.view().inject(this);
		fliter = new FilterOptionVo();
		app = MyApplication.getApp();
		initViews();
		setListener();
	}
	
	//初始化默认界面性别和时间段选择
	private void initViews() {
		String sex = app.getFilterSex();
		String time = app.getFilterTime();
		// A saved value matching none of the keys, such as before any choice was saved, selects no
		// option and leaves that part of fliter unset; the time checks below behave the same way.
		if (SEX_NULL.equals(sex)) {
			chooseSex(rlSexAll);
			// Sex codes are null for 无, 0 for 男 and 1 for 女, matching the click handlers.
			fliter.setSex(null);
		} else if (SEX_MALE.equals(sex)) {
			chooseSex(rlSexMale);
			fliter.setSex(0l);
		} else if (SEX_FEMALE.equals(sex)) {
			chooseSex(rlSexFemale);
			fliter.setSex(1l);
		}
		if (TIME_15M.equals(time)) {
			chooseHuoYueTime(tv15Min);
			// Times are in milliseconds, and the trailing long literal makes the product a long:
			// 15*60*1000 gives 900000, and the 3-day choice gives 259200000.
			fliter.setTime(15*60*1000l);
		} else if (TIME_1H.equals(time)) {
			chooseHuoYueTime(tv1Hour);
			fliter.setTime(60*60*1000l);
		} else if (TIME_1D.equals(time)) {
			chooseHuoYueTime(tv1Day);
			fliter.setTime(24*60*60*1000l);
		} else if (TIME_3D.equals(time)) {
			chooseHuoYueTime(tv3Day);
			fliter.setTime(3*24*60*60*1000l);
		}
		
		// Create the range seekbar
	    RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(16, 41,this);
	    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
	        @Override
	        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
	            // handle changed range values
	        	Log.e("lzr", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
	        	tvChooseAge.setText(minValue + " - " + maxValue);
	        	// Example: dragging to 20 and 41 first sets "20 - 41", then replaces it with "20 -
	        	// 40+".
	        	if (maxValue == 41) {
	        		tvChooseAge.setText(minValue + " - 40+");
	        	}
	        }
	    });
	    
	    // Add to layout
	    ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
	    // The bar is built in code, so it only appears once added to the R.id.layout container.
	    layout.addView(seekBar);
	}
									
	@Override
	public void setListener() {
		ivBack.setOnClickListener(this);
		tvSure.setOnClickListener(this);
		rlSexAll.setOnClickListener(this);
		rlSexMale.setOnClickListener(this);
		rlSexFemale.setOnClickListener(this);
		tv15Min.setOnClickListener(this);
		tv1Hour.setOnClickListener(this);
		tv1Day.setOnClickListener(this);
		tv3Day.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_fliter_back:
			finish();
			break;
		case R.id.tv_fliter_sure:
			Intent intent = new Intent(NearbyFliterActivity.this, NearbyActivity.class);
			intent.putExtra("fliter", fliter);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.rl_fliter_sex_all:
			chooseFontColor(tvFliterNone);
			chooseSex(rlSexAll);
			fliter.setSex(null);
			app.saveFilterSex(SEX_NULL);
			break;
		case R.id.rl_fliter_sex_male:
			chooseFontColor(tvFliterMale);
			chooseSex(rlSexMale);
			fliter.setSex(0l);
			app.saveFilterSex(SEX_MALE);
			break;
		case R.id.rl_fliter_sex_female:
			chooseFontColor(tvFliterFemale);
			// Runs after chooseFontColor, so the female pink overrides the blue just set.
			tvFliterFemale.setTextColor(Color.parseColor("#ff3dc8"));
			chooseSex(rlSexFemale);
			fliter.setSex(1l);
			app.saveFilterSex(SEX_FEMALE);
			break;
		case R.id.tv_fliter_15min:
			chooseHuoYueTime(tv15Min);
			fliter.setTime(15*60*1000l);
			app.saveFilterTime(TIME_15M);
			break;
		case R.id.tv_fliter_1hour:
			chooseHuoYueTime(tv1Hour);
			fliter.setTime(60*60*1000l);
			app.saveFilterTime(TIME_1H);
			break;
		case R.id.tv_fliter_1day:
			chooseHuoYueTime(tv1Day);
			fliter.setTime(24*60*60*1000l);
			app.saveFilterTime(TIME_1D);
			break;
		case R.id.tv_fliter_3day:
			chooseHuoYueTime(tv3Day);
			fliter.setTime(3*24*60*60*1000l);
			app.saveFilterTime(TIME_3D);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets all three sex labels grey, then the chosen one blue; initViews does not call it, so the
	 * label colors on opening come from the layout.
	 */
	private void chooseFontColor(TextView chooseTv) {
		tvFliterNone.setTextColor(Color.parseColor("#999999"));
		tvFliterMale.setTextColor(Color.parseColor("#999999"));
		tvFliterFemale.setTextColor(Color.parseColor("#999999"));
		chooseTv.setTextColor(Color.parseColor("#769aff"));
	}
	
	/**
	 * The chosen layout is marked by being disabled, and a disabled view does not perform clicks,
	 * so re-tapping the current choice does nothing; re-enabling the others first keeps exactly
	 * one selected.
	 */
	private void chooseSex(View sex) {
		rlSexAll.setEnabled(true);
		rlSexMale.setEnabled(true);
		rlSexFemale.setEnabled(true);
		sex.setEnabled(false);
	}
	
	/**
	 * Same single-selection scheme for the time options, with grey text for all and blue for the
	 * chosen one.
	 */
	private void chooseHuoYueTime(TextView time) {
		tv15Min.setEnabled(true);
		tv1Hour.setEnabled(true);
		tv1Day.setEnabled(true);
		tv3Day.setEnabled(true);
		time.setEnabled(false);
		tv15Min.setTextColor(Color.parseColor("#999999"));
		tv1Hour.setTextColor(Color.parseColor("#999999"));
		tv1Day.setTextColor(Color.parseColor("#999999"));
		tv3Day.setTextColor(Color.parseColor("#999999"));
		time.setTextColor(Color.parseColor("#769aff"));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Example: progress 0 shows "18", and progress 7 shows "25".
		minNum = progress +18;
		tvChooseAge.setText(minNum+"");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
