/*
 * One Robolectric test keeps phone A on its main screen while partner B acts through DataService,
 * and each B change is announced to A with an IM command. It waits for A's start-up alarm, then
 * checks A's reaction to B's commands. A renamed partner must show on the main screen and in the
 * extra passed to the discover screen. Added alarm, memorial and album commands must each raise
 * their notification, and the new clock must show. Removal must notify A, cancel every scheduled
 * alarm and leave the stored list empty.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.SharedPreferencesUtils;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone A runs the app here; partner B acts through the server and sends its commands through the IM relay. */
@RunWith(RobolectricTestRunner.class)
public class PartnerNoticesTest {
    /**
     * The pair's imeis are shared with WelcomeActivityTest, matching the couple fixture.
     */
    private static final String A = WelcomeActivityTest.A, B = WelcomeActivityTest.B;
    private StubServer server;

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void aIsToldOfBsChangesAndOfTheRemoval() throws Exception {
        server = Phone.server(new File("src/test/resources/pairing/couple.json"));
        Phone phone = new Phone(A);
        Activity main = phone.mainScreen();
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = main.getSharedPreferences("xql", Context.MODE_PRIVATE);
        // Before B acts, A must have scheduled at least one alarm from the fixture's clocks; the
        // final check that none remain depends on this.
        assertTrue(phone.settle(10000, () -> shadowOf(am).peekNextScheduledAlarm() != null));

        Users b = DataService.getUsers(B);
        b.setName("小雨点");
        // saveuser returns 0 when B's user is saved.
        assertEquals(0, DataService.saveuser(B, b));
        Phone.tell(B, A, "action_updata_user_info");
        TextView partnerName = (TextView) main.findViewById(R.id.tv_mine_nickname_another);
        assertTrue(phone.settle(10000, () -> "小雨点".equals(partnerName.getText().toString())));
        main.findViewById(R.id.btn_tab_discover).performClick();
        // The discover tab passes the partner as the friendUser extra, which must already carry
        // the new name.
        assertEquals("小雨点", ((Users) shadowOf(main).getNextStartedActivity().getSerializableExtra("friendUser")).getName());

        Clock clock = new Clock();
        clock.setTime("09:00");
        clock.setBeizhu("喝水");
        clock.setOpen(true);
        // saveClock returns a positive value on success.
        assertTrue(DataService.saveClock(B, clock) > 0);
        Phone.tell(B, A, "action_add_alarm");
        // The instanceof check also fails on null, so the condition keeps polling until the clock
        // row exists rather than throwing.
        assertTrue(phone.settle(10000, () -> Phone.notified("你的另一半添加了一个闹钟")
                && main.findViewById(R.id.tv_item_content) instanceof TextView
                && "喝水".equals(((TextView) main.findViewById(R.id.tv_item_content)).getText().toString())));
        Phone.tell(B, A, "action_add_memorial");
        Phone.tell(B, A, "action_add_album");
        assertTrue(phone.settle(10000, () -> Phone.notified("你的另一半添加了一个纪念日")
                && Phone.notified("你的另一半在相册发布了新动态")));

        // A has not opened the clock list: the clocks scheduled at start are cancelled all the same.
        assertEquals(0, DataService.clearrelation(B));
        Phone.tell(B, A, "action_remove");
        assertTrue(phone.settle(10000, () -> Phone.notified("你的另一半与你解除了关系")
                && shadowOf(am).getScheduledAlarms().isEmpty()));
        // The "mylistStr" preference must parse to an empty list once the pair is removed.
        assertTrue(SharedPreferencesUtils.String2SceneList(prefs.getString("mylistStr", null)).isEmpty());
    }
}
