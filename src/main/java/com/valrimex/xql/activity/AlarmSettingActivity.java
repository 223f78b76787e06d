/*
 * Lets the user pick a time and a remark for a daily alarm, save it to the server, then schedule
 * it locally. onCreate injects the views, reads the device IMEI and AlarmManager, and records the
 * picker's starting time. Each picker change redraws a 24-hour label and a countdown measured from
 * that starting time. On save, a Clock built from the label and remark goes to DataService on a
 * background task. A positive returned id triggers a broadcast and a friend notice, schedules a
 * repeating broadcast to AlarmReceiver, and closes the screen with RESULT_OK.
 */
package com.valrimex.xql.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.receiver.AlarmReceiver;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Users;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 闹钟设置界面
 */

public class AlarmSettingActivity extends BaseActivity {
    @ViewInject(R.id.iv_alarm_setting_back)
    private ImageView ivBack;
    @ViewInject(R.id.tp_alarm_setting_time)
    private TimePicker tpTime;
    @ViewInject(R.id.et_alarm_setting_remark)
    private EditText etRemark;
    @ViewInject(R.id.tv_alarm_setting_save)
    private TextView tvSave;
    @ViewInject(R.id.tv_alarm_setting_currenttime)
    private TextView tvCurrentTime;
    @ViewInject(R.id.tv_alarm_setting_toast)
    private TextView tvToast;

    /**
     * Device identifier from MyApplication, sent with every clock saved through
     * DataService.saveClock.
     */
    private String imei;
    /**
     * The picker's hour and minute when the screen opened; the countdown text is measured from
     * these fixed values, not from the live clock.
     */
    private Integer currentHour;
    private Integer currentMinute;

    private Users friendUser;
    private CustomProgressDialog alarmsaveDialog;

    private AlarmManager alarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        // Injection has to run before initDatas and setListener, since both use the injected
        // views, which are null until then.
        x.view().inject(this);
        imei = MyApplication.getIMEI(this);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        initDatas();
        setListener();
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
    }

    private void initDatas(){
        friendUser = (Users) getIntent().getSerializableExtra("friendUser");
        tvToast.setText("");
        // A new TimePicker starts at the current time, so these capture the base time for
        // onTimeChanged.
        currentHour = tpTime.getCurrentHour();
        currentMinute = tpTime.getCurrentMinute();
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat   sdf   =   new   SimpleDateFormat("HH:mm");
        Date date =   new Date(currentTime);
        String str = sdf.format(date);
        tvCurrentTime.setText(str);
        // Only the picker switches to 12-hour display; the label keeps the 24-hour HH:mm form that
        // saveClock stores.
        tpTime.setIs24HourView(false);
    }

    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tpTime.setOnTimeChangedListener(tpListener);
    }

    private TimePicker.OnTimeChangedListener tpListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            // Zero-pads each part so the label keeps the HH:mm shape, e.g. hour 7 and minute 5
            // give "07:05".
            if(hourOfDay<10&&minute<10){
                tvCurrentTime.setText("0"+hourOfDay+":0"+minute);
            }else if(hourOfDay<10){
                tvCurrentTime.setText("0"+hourOfDay+":"+minute);
            }else if(minute<10){
                tvCurrentTime.setText(hourOfDay+":0"+minute);
            }else{
                tvCurrentTime.setText(hourOfDay+":"+minute);
            }
            // Example: opened at 22:30 and 01:15 picked gives showHour -21, which becomes 24-22+1
            // = 3. showMinute is -15, so a minute borrow makes it 2 hours and 60-30+15 = 45
            // minutes.
            int showHour = hourOfDay-currentHour;
            int showMinute = minute-currentMinute;
            if(showHour<0){
                showHour = 24 - currentHour +hourOfDay;
            }
            if(showMinute<0){
                showHour--;
                showMinute = 60 - currentMinute + minute;
            }
            // Reached when the same hour is picked with an earlier minute. For example, 10:30 to
            // 10:15 gives 0 hours, then the borrow gives -1, so the text becomes 23 hours and 45
            // minutes.
            if(showHour==-1){
                tvToast.setText("23小时"+showMinute+"分钟后响铃");
            }else{
                tvToast.setText(showHour+"小时"+showMinute+"分钟后响铃");
            }
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.iv_alarm_setting_back:    //返回
                finish();
                break;
            case R.id.tv_alarm_setting_save:    //保存闹钟
                saveClock();
                break;

        }
    }
    
    private void saveClock(){
        String beizhu = etRemark.getText().toString().trim();
        // An empty remark returns before any dialog or network call.
        if(StringUtil.isEmpty(beizhu)){
            showToast("请输入闹钟备注");
            return;
        }else{
            // The saved time is the label text, in 24-hour HH:mm, not the picker's 12-hour
            // display.
            String time = tvCurrentTime.getText().toString().trim();
            final Clock clock = new Clock();
            clock.setTime(time);
            clock.setBeizhu(beizhu);
            clock.setOpen(true);
            alarmsaveDialog = new CustomProgressDialog(this, "闹钟保存中···", R.drawable.frame);
            alarmsaveDialog.setCanceledOnTouchOutside(false);
            alarmsaveDialog.show();
            // The dialog stays up until saveClock2Service's onPostExecute dismisses it, on success
            // or failure.
            saveClock2Service(clock);
        }
    }

    //设置闹钟
    private void setAlarm(Long id){
        // Builds the next occurrence of the picked time, today or tomorrow, with seconds and
        // milliseconds set to zero.
        Calendar calendar = Calendar.getInstance();
        int hour = tpTime.getCurrentHour();
        int minute = tpTime.getCurrentMinute();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar currentTime = Calendar.getInstance();
        // A time at or before now moves one day ahead. For example, it is 14:00 and 09:00 is
        // picked, so the first ring is at 09:00 tomorrow.
        if (calendar.getTimeInMillis() <= currentTime.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis()+24*60*60*1000);
        }

        String beizhu = etRemark.getText().toString().trim();
        Intent intent = new Intent();
        // The server id is sent as an extra for AlarmReceiver and also used as the request code,
        // so clocks with different ids get separate PendingIntents.
        intent.putExtra("id",id.intValue());
        intent.putExtra("beizhu",beizhu);
        intent.setClass(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id.intValue(), intent, 0);
        // RTC_WAKEUP fires even while the device sleeps, and INTERVAL_DAY repeats it every day at
        // the same time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    //将闹钟保存至服务器且设置本地闹钟
    private void saveClock2Service(final Clock clock){
        AsyncTask<Void,Void,Long> task = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                // Runs off the main thread. A returned id greater than zero counts as success and
                // becomes the alarm's id.
                return DataService.saveClock(imei,clock);
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // On success the steps run in order: notify listeners of the update, notify the
                // friend if one was passed, schedule the local alarm, return RESULT_OK and finish.
                if(result>0){
                    Intent intent = new Intent();
                    intent.setAction("action_broadcast_updata_dongtai");
                    sendBroadcast(intent);
                    if(friendUser!=null){
                        // Sends the add-alarm action to the friend's device, addressed by that
                        // friend's IMEI.
                        SendMsgUtils.sendTouChuangMsg("action_add_alarm", friendUser.getImei());
                    }
                    setAlarm(result);
                    Intent backIntent = new Intent();
                    setResult(RESULT_OK,backIntent);
                    finish();
                    showToast("闹钟设置成功!");
                }else{
                    showToast("闹钟设置失败!");
                }
                // Runs in both branches, so the dialog never stays open once the save finishes.
                alarmsaveDialog.dismiss();
            }
        };
        task.execute();
    }
}
