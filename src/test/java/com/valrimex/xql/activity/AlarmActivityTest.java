package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.view.SwitchButton;
import com.valrimex.xql.vo.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: alarms, reached from the home feed card of a paired phone. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    static final String ME = "860000000000051";
    static final String PARTNER = "860000000000052";
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.server(new File("src/test/resources/couple/clocks_days.json"));
        phone = new Phone(ME);
    }

    @After
    public void tearDown() {
        io.rong.imlib.RongIMClient.getInstance().disconnect();
        server.stop();
    }

    /** Starts the app, waits for the home feed card and taps it; returns the screen it opens. */
    static Activity tapHomeCard(Phone phone) {
        phone.launch();
        View card = phone.follow(15000).findViewById(R.id.cardView1);
        assertTrue(phone.settle(10000, () -> card.isShown() && ((android.view.ViewGroup) card).getChildCount() > 0));
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        return phone.follow(5000);
    }

    /** Hands a screen's result back to the screen that started it, as the system does on finish. */
    static void back(Phone phone, Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        phone.setTop(parent);
    }

    /** The alarm set with the clock's id as request code, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == id).findFirst().orElse(null);
    }

    private static ListView list(Activity alarms) {
        return alarms.findViewById(R.id.lv_alarm_lists);
    }

    @Test
    public void addClockFromHomeCard() throws Exception {
        Activity alarms = tapHomeCard(phone);
        assertEquals(AlarmActivity.class, alarms.getClass());
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 2));
        alarms.findViewById(R.id.tv_alarm_add).performClick();
        Activity setting = phone.follow(5000);
        TimePicker tp = setting.findViewById(R.id.tp_alarm_setting_time);
        int minutes = ((7 * 60 + 30) - (tp.getHour() * 60 + tp.getMinute()) + 24 * 60) % (24 * 60);
        tp.setHour(8);
        tp.setHour(7);
        tp.setMinute(30);
        assertEquals("07:30", ((TextView) setting.findViewById(R.id.tv_alarm_setting_currenttime)).getText().toString());
        assertEquals(minutes / 60 + "小时" + minutes % 60 + "分钟后响铃",
                ((TextView) setting.findViewById(R.id.tv_alarm_setting_toast)).getText().toString());

        setting.findViewById(R.id.tv_alarm_setting_save).performClick();
        assertEquals("请输入闹钟备注", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.data.clocks.size());

        ((EditText) setting.findViewById(R.id.et_alarm_setting_remark)).setText(" 起床 ");
        setting.findViewById(R.id.tv_alarm_setting_save).performClick();
        assertTrue(phone.settle(5000, setting::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Clock clock = server.data.clocks.get(2);
        assertEquals(ME + " 07:30 起床 true", clock.getImei() + " " + clock.getTime() + " " + clock.getBeizhu() + " " + clock.isOpen());
        assertTrue(server.data.dongtai.stream().anyMatch(d -> "0".equals(d.getType()) && "起床".equals(d.getContent())));
        assertEquals("{\"name\":\"action_add_alarm\"}", phone.told(PARTNER, 5000));
        LocalDateTime next = LocalDate.now().atTime(7, 30);
        next = next.isAfter(LocalDateTime.now()) ? next : next.plusDays(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(clock.getId());
        assertEquals(next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        back(phone, alarms, setting);
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 3));

        alarm.operation.send(); // the alarm fires
        NotificationManager nm = (NotificationManager) alarms.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(phone.settle(3000, () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "起床".equals(String.valueOf(n.extras.getCharSequence("android.text"))))));
    }

    /** Own clocks switch and delete; the partner's can't be switched or deleted. */
    @Test
    public void switchAndDeleteOwnClockOnly() {
        Activity alarms = tapHomeCard(phone);
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 2));
        ListView lv = list(alarms);
        assertTrue(alarmOf(12) != null); // set at start
        SwitchButton his = lv.getChildAt(0).findViewById(R.id.sb_alarm_open);
        SwitchButton mine = lv.getChildAt(1).findViewById(R.id.sb_alarm_open);
        assertFalse(his.isEnabled());
        his.performClick();
        assertTrue(his.isChecked());

        mine.performClick();
        assertTrue(phone.settle(5000, () -> !server.data.clocks.get(1).isOpen() && alarmOf(12) == null));
        mine.performClick();
        assertTrue(phone.settle(5000, () -> server.data.clocks.get(1).isOpen() && alarmOf(12) != null));

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phone.settle(5000, () -> server.data.clocks.size() == 1 && alarmOf(12) == null));
        assertEquals(1, lv.getAdapter().getCount());
    }
}
