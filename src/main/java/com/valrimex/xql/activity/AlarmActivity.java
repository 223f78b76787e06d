/*
 * Lists the alarms of the current user and of the partner passed as "friendUser", loaded from the
 * server as one page of up to 100. Switching one of the user's own alarms saves it to the server,
 * and only on success schedules or cancels a daily AlarmManager broadcast to AlarmReceiver; on
 * failure the switch flips back. A long press on one of the user's own alarms removes it from the
 * list, cancels its broadcast and asks the server to delete it. After each change the adapter's
 * list is passed to saveClock2Location.
 */
package com.valrimex.xql.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.adapter.ClockAdapter;
import com.valrimex.xql.receiver.AlarmReceiver;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Users;

import java.util.Calendar;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 闹钟列表界面：自己和对方的闹钟，自己的可开关、长按删除
 */
public class AlarmActivity extends BaseActivity implements ClockAdapter.SwitchBtnInterface, AdapterView.OnItemLongClickListener {
    @ViewInject(R.id.iv_alarm_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_alarm_add)
    private TextView tvAdd;
    @ViewInject(R.id.lv_alarm_lists)
    private ListView lvClocks;

    /**
     * Fixed at page 1 with 100 per page, so only the first 100 alarms are ever fetched.
     */
    private int page = 1;
    private int pagePerSize = 100;
    private String imei;
    private Users friendUser;
    private ClockAdapter adapter;
    private AlarmManager alarmManager;
    private CustomProgressDialog alarmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        x.view().inject(this);
        imei = MyApplication.getIMEI(this);
        // Forwarded unchanged to AlarmSettingActivity when an alarm is added.
        friendUser = (Users) getIntent().getSerializableExtra("friendUser");
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        setListener();
        getClocksByService();
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
    }

    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
        lvClocks.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_alarm_back:
                finish();
                break;
            case R.id.tv_alarm_add:
                Intent intent = new Intent(this, AlarmSettingActivity.class);
                intent.putExtra("friendUser", friendUser);
                // onActivityResult matches request code 1 to reload the list after a save.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A setting screen that is backed out of does not return RESULT_OK, so the list is not
        // fetched again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getClocksByService();
        }
    }

    //从服务器获取两人的闹钟
    private void getClocksByService() {
        // A new dialog is made for each load; touching outside it does not dismiss it, and
        // onPostExecute is the one place that closes it.
        alarmDialog = new CustomProgressDialog(this, "加载中···", R.drawable.frame);
        alarmDialog.setCanceledOnTouchOutside(false);
        alarmDialog.show();
        AsyncTask<Void, Void, List<Clock>> task = new AsyncTask<Void, Void, List<Clock>>() {
            @Override
            protected List<Clock> doInBackground(Void... voids) {
                // Runs on a background thread because it is a network call; the result is
                // delivered to onPostExecute on the main thread.
                return DataService.getMyClock(imei, page, pagePerSize);
            }

            @Override
            protected void onPostExecute(List<Clock> clocks) {
                super.onPostExecute(clocks);
                alarmDialog.dismiss();
                // A fresh adapter is built on each load, so the switch listener has to be attached
                // to it again.
                adapter = new ClockAdapter(AlarmActivity.this, clocks, imei);
                adapter.switchBtnSetOnChange(AlarmActivity.this);
                lvClocks.setAdapter(adapter);
                saveClock2Location(clocks);
            }
        };
        task.execute();
    }

    //开关自己的闹钟：保存到服务器，再设置或取消本地闹钟
    @Override
    public void onChange(final boolean isChecked, int position) {
        // Only the user's own alarms may change, and an event that already matches the stored
        // state is ignored, so redraws that report the current state, such as the one after a
        // revert, do not trigger another save.
        final Clock clock = adapter.getClock().get(position);
        if (!imei.equals(clock.getImei()) || clock.isOpen() == isChecked) {
            return;
        }
        // The model changes before the request so the row already shows the new state; it is
        // reverted if the save fails.
        clock.setOpen(isChecked);
        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                return DataService.saveClock(imei, clock);
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // A positive id from saveClock counts as success; null or 0 counts as failure,
                // e.g. a reply of 0 puts the switch back and shows the toast.
                if (result != null && result > 0) {
                    if (isChecked) {
                        setAlarm(clock);
                    } else {
                        cancelAlarm(clock);
                    }
                    // The whole adapter list is stored, not just this clock.
                    saveClock2Location(adapter.getClock());
                } else {
                    clock.setOpen(!isChecked);
                    adapter.notifyDataSetChanged();
                    showToast("闹钟设置失败!");
                }
            }
        };
        task.execute();
    }

    //长按删除自己的闹钟
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final Clock clock = adapter.getClock().get(position);
        // Returning true still consumes the long press on the partner's rows.
        if (!imei.equals(clock.getImei())) {
            return true;
        }
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
                .setTitle("删除闹钟").setMessage("你想删除" + clock.getBeizhu() + "的闹钟吗？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed and the list stored locally before the server delete,
                        // and neither depends on that delete's result.
                        adapter.removeClock(position);
                        adapter.notifyDataSetChanged();
                        // Only an open alarm has a scheduled broadcast to cancel.
                        if (clock.isOpen()) {
                            cancelAlarm(clock);
                        }
                        saveClock2Location(adapter.getClock());
                        deleteClockByService(String.valueOf(clock.getId()));
                    }
                }).setNegativeButton("否", null).show();
        return true;
    }

    private void deleteClockByService(final String strId) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return DataService.deleteClock(imei, strId);
            }
        };
        task.execute();
    }

    //设置闹钟，每天重复
    private void setAlarm(Clock clock) {
        // Time is "HH:mm". For example, "07:30" at 09:00 gives 07:30 today, which has passed, so
        // one day (86,400,000 ms) is added and the first ring is 07:30 tomorrow; a time equal to
        // now also moves to tomorrow.
        String[] strs = clock.getTime().split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(strs[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
        }
        // The clock id, cast to int, is both the "id" extra and the PendingIntent request code, so
        // each clock has its own broadcast slot, and scheduling the same id again replaces that
        // clock's alarm.
        Long id = clock.getId();
        Intent intent = new Intent();
        intent.putExtra("id", id.intValue());
        intent.putExtra("beizhu", clock.getBeizhu());
        intent.setClass(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id.intValue(), intent, 0);
        // RTC_WAKEUP fires at wall-clock time even when the device is asleep, and INTERVAL_DAY
        // repeats it every 24 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    //取消闹钟
    private void cancelAlarm(Clock clock) {
        // This Intent has no extras yet still matches the one built in setAlarm, because
        // PendingIntent matching compares the target and request code but not extras, so this
        // cancels that clock's alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, clock.getId().intValue(), new Intent(this, AlarmReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
    }
}
