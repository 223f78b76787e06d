package com.valrimex.xql;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrimex.payapi.PayService;
import com.valrimex.payapi.util.PayLog;
import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.activity.MainActivity;
import com.valrimex.xql.vo.CmdNotificationMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: a phone (IMEI, granted permissions, an SD card,
 * the running task), the stub server, and moving from screen to screen as a phone does.
 */
public final class Phone {
    public static final int PORT = 18080;
    private Activity top;

    public static StubServer server(File seed) throws java.io.IOException {
        return new StubServer(seed).start(PORT);
    }

    public Phone(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        shadowOf(tm).setSubscriberId("4600" + imei);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts an activity the way the launcher or another screen does. */
    public <T extends Activity> T start(Class<T> clz, Intent intent) {
        T activity = Robolectric.buildActivity(clz, intent).setup().get();
        setTop(activity);
        return activity;
    }

    public Activity launch() {
        return start(com.valrimex.xql.activity.WelcomeActivity.class, null);
    }

    /** Lets background tasks and the main looper run until the condition holds (or time runs out). */
    public boolean settle(long timeoutMs, BooleanSupplier until) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (until.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Follows the screen the top activity started, once it has started one; returns the new top. */
    public Activity follow(long timeoutMs) {
        final Intent[] next = new Intent[1];
        settle(timeoutMs, () -> (next[0] = shadowOf(top).getNextStartedActivity()) != null);
        if (next[0] == null) {
            return top;
        }
        try {
            return start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What ActivityManager.getRunningTasks answers on a phone: the app's own task with this on top. */
    public void setTop(Activity activity) {
        top = activity;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        task.baseActivity = task.topActivity;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Draws the top activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public void screenshot(File png) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the view with that id on that screen and follows the screen it starts. */
    public Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return follow(5000);
    }

    /** Starts the app, which lands on the main screen; returns it. */
    public Activity mainScreen() {
        launch();
        Activity main = follow(15000);
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    /** Starts the app, which lands on the main screen; taps the home feed's top card once it shows; returns the screen it opens. */
    public Activity tapHomeCard() {
        Activity main = mainScreen();
        View card = main.findViewById(R.id.cardView1);
        assertTrue(settle(10000, () -> card.isShown() && ((ViewGroup) card).getChildCount() > 0));
        tap(card);
        return follow(5000);
    }

    /** Starts the app, which lands on the main screen; turns to the discover page and taps that row; returns the screen it opens. */
    public Activity discover(int row) {
        Activity main = mainScreen();
        ((ViewPager) main.findViewById(R.id.vp_main_content)).setCurrentItem(1);
        return open(main, row);
    }

    /** A finger's tap on the view. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** A finger's pull down the view from its top. */
    public static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 440; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 440, 0));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the phone shows a notification with that text. */
    public static boolean notified(String text) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT))));
    }

    /** Hands the finished top activity's result back to the screen that started it, the top again. */
    public Activity back(Activity parent) {
        shadowOf(parent).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        setTop(parent);
        return parent;
    }

    /** What only a test may do: a pay log as a paid purchase would leave it. */
    public static void payLog(long money, long expiresInDays) {
        PayLog log = new PayLog();
        log.setMoney(money);
        log.setBuyTime(new Date());
        log.setExpireTime(new Date(System.currentTimeMillis() + expiresInDays * 86400000L));
        PayService.saveMoney(log);
    }

    /** A picture of that size and colour, JPEG or PNG by the name's ending, saved in the phone's pictures folder. */
    public static File picture(String name, int width, int height, int color) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** What a phone's app sends after a change (SendMsgUtils.sendTouChuangMsg): a command to another phone, posted to the IM relay. */
    public static void tell(String from, String to, String command) throws IOException {
        String content = Base64.getEncoder().encodeToString(CmdNotificationMessage.obtain(command).encode());
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + PORT + "/im/send").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("from=" + from + "&to=" + to + "&objectName=XQL:CmdMsg&content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
    }

    /**
     * The first command (its JSON text) that the IM relay holds for that phone, taken off the relay as that phone's
     * app would take it; waits up to timeoutMs for one, null if none came.
     */
    public String told(String imei, long timeoutMs) {
        String[] command = new String[1];
        settle(timeoutMs, () -> {
            try (Scanner in = new Scanner(new URL("http://localhost:" + PORT + "/im/poll?userId=" + imei).openStream(), "UTF-8")) {
                Map<?, ?>[] messages = new Gson().fromJson(in.useDelimiter("\\A").next(), Map[].class);
                command[0] = messages.length == 0 ? null
                        : new String(Base64.getDecoder().decode((String) messages[0].get("content")), StandardCharsets.UTF_8);
                return command[0] != null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return command[0];
    }
}
