/*
 * Starts the app as a phone identified by an IMEI-like string and follows where the welcome flow
 * leads. A new phone goes to the profile screen and, on its next launch, to the invitation screen.
 * A phone from the bound-couple data lands on main with both users, a stored token and one daily
 * alarm. Other cases cover a refused token, a cancelled permission request, a failed first fetch
 * answered by retry, and having no network until a connectivity broadcast arrives. Each test that
 * starts a StubServer keeps it in server, so tearDown can stop it.
 */
package com.valrimex.xql.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The two IMEIs the bound-couple test expects as user and friendUser on main's intent.
     */
    static final String A = "861000000000001", B = "861000000000002";
    private StubServer server;

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newPhoneGoesToProfileThenToInvitation() throws Exception {
        server = Phone.server(null);
        Phone phone = new Phone("861234567890123");
        phone.launch();
        Activity first = phone.follow(10000);
        assertEquals(ModifyInfoActivity.class, first.getClass());
        String code = ((TextView) first.findViewById(R.id.tv_modify_code)).getText().toString();
        // The profile screen must show a code with six consecutive digits somewhere in its text.
        assertTrue(code, code.matches(".*\\d{6}.*"));

        // Launching the same phone a second time reaches InvitationActivity instead of the profile
        // screen.
        phone.launch();
        assertEquals(InvitationActivity.class, phone.follow(10000).getClass());
    }

    @Test
    public void boundPhoneLandsOnMainConnectedWithItsOwnOpenClocksScheduled() throws Exception {
        server = Phone.server(new File("src/test/resources/pairing/couple.json"));
        Phone phone = new Phone(A);
        Activity main = phone.mainScreen();
        assertEquals(A, ((Users) main.getIntent().getSerializableExtra("user")).getImei());
        assertEquals(B, ((Users) main.getIntent().getSerializableExtra("friendUser")).getImei());

        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = main.getSharedPreferences("xql", Context.MODE_PRIVATE);
        // Both the saved token and the scheduled alarm are awaited together. The server must map
        // that token to phone A.
        assertTrue(phone.settle(10000, () -> prefs.contains("token") && !shadowOf(am).getScheduledAlarms().isEmpty()));
        assertEquals(A, server.data.tokens.get(prefs.getString("token", null)));

        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Exactly one alarm is expected. It carries the note text in its "beizhu" extra and
        // repeats once a day.
        assertEquals(1, alarms.size());
        assertEquals("起床", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("beizhu"));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        // The expected trigger is today at 07:30:00.000, or tomorrow if that is not later than
        // now. For example, at 08:00 the alarm must fire at 07:30 the next day.
        Calendar next = Calendar.getInstance();
        next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE), 7, 30, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        assertEquals(next.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
    }

    @Test
    public void refusedTokenIsAskedForAgainAfterAPause() throws Exception {
        server = Phone.server(null);
        Phone phone = new Phone("861234567890126");
        SharedPreferences prefs = phone.launch().getSharedPreferences("xql", Context.MODE_PRIVATE);
        // Polls until the server has registered this phone's user. Removing that user then makes
        // the server refuse a token.
        while (server.data.users.isEmpty()) {
            Thread.sleep(10);
        }
        Users user = server.data.users.remove(0); // the server now refuses this phone a token
        // These settle calls have a condition that is never true. They are used only to let time
        // pass, first while the user is missing and then after it returns.
        phone.settle(1000, () -> false);
        server.data.users.add(user);
        phone.settle(1000, () -> false);
        // No token exists right after the user is restored, yet one must arrive later, so the
        // refused request is made again.
        assertFalse(prefs.contains("token"));
        assertTrue(phone.settle(10000, () -> prefs.contains("token")));
    }

    @Test
    public void cancelledPermissionRequestWarns() {
        Phone phone = new Phone("861234567890127");
        // Denies the permission and then feeds the activity request code 1 with empty arrays,
        // which is how a cancelled request arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.launch().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("权限不足，可能会导致程序无法正常使用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownAsksToRetryAndRetryGoesOn() throws Exception {
        // No server runs at launch, so the first data fetch fails and the retry dialog appears.
        // The server starts only after that, so the retry is what reaches ModifyInfoActivity.
        Phone phone = new Phone("861234567890124");
        phone.launch();
        phone.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("数据获取失败！是否重试？", shadowOf(dialog).getMessage().toString());

        server = Phone.server(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ModifyInfoActivity.class, phone.follow(10000).getClass());
    }

    /** The connectivity broadcast reaches the screen on top, and the start goes on. */
    @Test
    public void noNetworkAsksForSettingsAndStartGoesOnWhenNetworkComesBack() throws Exception {
        server = Phone.server(null);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The network-notice dialog is expected at
        // once.
        shadowOf(cm).setActiveNetworkInfo(null);
        Phone phone = new Phone("861234567890125");
        phone.launch();
        assertEquals("网络提示信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is sent through the application context, and the start must then go on to
        // the profile screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ModifyInfoActivity.class, phone.follow(10000).getClass());
    }
}
