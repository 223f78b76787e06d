/*
 * Robolectric tests of the alarm screen opened from the home card, run against a stub server
 * seeded from clocks_days.json with one partner clock and one own clock. Adding a clock is traced
 * through several steps: the time picker's countdown, the remark check, the server's clock and
 * feed entry, the partner's command, the daily AlarmManager entry and its notification. The other
 * test checks that only the own clock switches and deletes.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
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

/** Alarms, reached from the home feed card of a paired phone. */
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

    /** The alarm set with the clock's id as request code, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
        // Matches the PendingIntent's request code against the clock id, widening the int code to
        // long for the comparison; the first match wins.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == id).findFirst().orElse(null);
    }

    private static ListView list(Activity alarms) {
        return alarms.findViewById(R.id.lv_alarm_lists);
    }

    @Test
    public void addClockFromHomeCard() throws Exception {
        Activity alarms = phone.tapHomeCard();
        assertEquals(AlarmActivity.class, alarms.getClass());
        // Two rows come from the seed: index 0 is the partner's clock and index 1 is this phone's.
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 2));
        alarms.findViewById(R.id.tv_alarm_add).performClick();
        Activity setting = phone.follow(5000);
        TimePicker tp = setting.findViewById(R.id.tp_alarm_setting_time);
        // Minutes from the picker's starting time to 07:30, wrapped into one day. From 06:00 it is
        // (450 - 360 + 1440) % 1440 = 90, shown as 1小时30分钟; from 08:00 it is 1410, shown as
        // 23小时30分钟.
        int minutes = ((7 * 60 + 30) - (tp.getHour() * 60 + tp.getMinute()) + 24 * 60) % (24 * 60);
        // Going to 8 first makes the hour really change even if the picker already stood at 7, so
        // the screen's update runs for the final 07:30.
        tp.setHour(8);
        tp.setHour(7);
        tp.setMinute(30);
        assertEquals("07:30", ((TextView) setting.findViewById(R.id.tv_alarm_setting_currenttime)).getText().toString());
        assertEquals(minutes / 60 + "小时" + minutes % 60 + "分钟后响铃",
                ((TextView) setting.findViewById(R.id.tv_alarm_setting_toast)).getText().toString());

        setting.findViewById(R.id.tv_alarm_setting_save).performClick();
        // An empty remark is refused with a toast and nothing reaches the server, which still
        // holds its two seeded clocks.
        assertEquals("请输入闹钟备注", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.data.clocks.size());

        ((EditText) setting.findViewById(R.id.et_alarm_setting_remark)).setText(" 起床 ");
        // Saving with the padded remark stores it trimmed as 起床, finishes the screen with
        // RESULT_OK and appends the clock at index 2.
        setting.findViewById(R.id.tv_alarm_setting_save).performClick();
        assertTrue(phone.settle(5000, setting::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Clock clock = server.data.clocks.get(2);
        assertEquals(ME + " 07:30 起床 true", clock.getImei() + " " + clock.getTime() + " " + clock.getBeizhu() + " " + clock.isOpen());
        // Saving also posts a feed entry of type 0 whose content is the remark, and the partner is
        // sent an add-alarm command through the IM relay.
        assertTrue(server.data.dongtai.stream().anyMatch(d -> "0".equals(d.getType()) && "起床".equals(d.getContent())));
        assertEquals("{\"name\":\"action_add_alarm\"}", phone.told(PARTNER, 5000));
        // The first trigger is today at 07:30 if that is still ahead, otherwise tomorrow; at 08:10
        // it would be tomorrow at 07:30.
        LocalDateTime next = LocalDate.now().atTime(7, 30);
        next = next.isAfter(LocalDateTime.now()) ? next : next.plusDays(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(clock.getId());
        assertEquals(next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        phone.back(alarms);
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 3));

        // The notification raised carries the remark as its text.
        alarm.operation.send(); // the alarm fires
        assertTrue(phone.settle(3000, () -> Phone.notified("起床")));
    }

    /** Own clocks switch and delete; the partner's can't be switched or deleted. */
    @Test
    public void switchAndDeleteOwnClockOnly() {
        Activity alarms = phone.tapHomeCard();
        assertTrue(phone.settle(5000, () -> list(alarms).getChildCount() == 2));
        ListView lv = list(alarms);
        // The seeded own clock is scheduled once the screen loads; its id 12 is also that of
        // server.data.clocks.get(1) in the checks below.
        assertTrue(alarmOf(12) != null); // set at start
        SwitchButton his = lv.getChildAt(0).findViewById(R.id.sb_alarm_open);
        SwitchButton mine = lv.getChildAt(1).findViewById(R.id.sb_alarm_open);
        // The partner's switch is disabled, so a click leaves it checked.
        assertFalse(his.isEnabled());
        his.performClick();
        assertTrue(his.isChecked());

        mine.performClick();
        // Each toggle of the own switch updates the server's clock and cancels or re-sets alarm 12
        // to match.
        assertTrue(phone.settle(5000, () -> !server.data.clocks.get(1).isOpen() && alarmOf(12) == null));
        mine.performClick();
        assertTrue(phone.settle(5000, () -> server.data.clocks.get(1).isOpen() && alarmOf(12) != null));

        // A long press on the partner's row opens no dialog. On the own row it asks first, and
        // confirming removes the clock from the server, its alarm and the adapter.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phone.settle(5000, () -> server.data.clocks.size() == 1 && alarmOf(12) == null));
        assertEquals(1, lv.getAdapter().getCount());
    }
}
