package com.valrimex.xql.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.MainActivity;
import com.valrimex.xql.activity.MemorialActivity;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.InputUtil;
import com.valrimex.xql.vo.CmdNotificationMessage;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    public static final String ME = "860000000000001", HER = "860000000000002";
    private StubServer server;

    /** The demo users, paired 10 days ago (北京市 and 上海市, about 1068 km apart). */
    public static StubServer pairedCouple() throws Exception {
        StubServer server = new StubServer(new File("stubs/data/demo.json"));
        Date time = new Date(System.currentTimeMillis() - 10 * 86400000L);
        for (Users u : server.data.users) {
            u.setFriendImei(ME.equals(u.getImei()) ? HER : ME);
            u.setTime(time);
        }
        return server.start(Phone.PORT);
    }

    /** What the partner's phone does through the IM relay. */
    public static String im(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + Phone.PORT + "/" + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }

    @Before
    public void setUp() throws Exception {
        server = pairedCouple();
    }

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    @Test
    public void homeTabShowsTheCoupleAndThePartnersFeed() throws Exception {
        Phone phone = new Phone(ME);
        phone.launch();
        Activity main = phone.follow(10000);
        assertEquals(MainActivity.class, main.getClass());
        phone.settle(5000, () -> text(main, R.id.tv_home_my_weather).equals("晴")
                && text(main, R.id.tv_home_friend_weather).equals("小雨"));
        assertEquals("晴", text(main, R.id.tv_home_my_weather));
        assertEquals("小雨", text(main, R.id.tv_home_friend_weather));
        assertEquals("北京市", text(main, R.id.tv_home_my_city));
        assertEquals("上海市", text(main, R.id.tv_home_friend_city));
        assertEquals("我们在一起10天", text(main, R.id.tv_home_days));
        assertTrue(text(main, R.id.tv_home_distance), text(main, R.id.tv_home_distance).matches("相距10[67]\\d\\.\\d+km"));

        // the partner saves a memorial day and tells this phone
        MemorialDay day = new MemorialDay();
        day.setTime("2024-05-20");
        day.setBeizhu("相识");
        DataService.saveMemorialDay(HER, day);
        String cmd = Base64.encodeToString(CmdNotificationMessage.obtain("action_add_memorial").encode(), Base64.NO_WRAP);
        im("im/send", "from=" + HER + "&to=" + ME + "&objectName=XQL:CmdMsg&content=" + URLEncoder.encode(cmd, "UTF-8"));
        View cards = main.findViewById(R.id.cardView1);
        assertTrue(phone.settle(5000, () -> main.findViewById(R.id.tv_item_content) != null));
        assertEquals("相识", text(main, R.id.tv_item_content));
        ImageView icon = main.findViewById(R.id.iv_card_icon);
        assertEquals(R.drawable.icon_card_memorail, shadowOf(icon.getDrawable()).getCreatedFromResId());

        touch(cards, MotionEvent.ACTION_DOWN, 100);
        touch(cards, MotionEvent.ACTION_UP, 100);
        assertEquals(MemorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        touch(cards, MotionEvent.ACTION_DOWN, 100);
        touch(cards, MotionEvent.ACTION_MOVE, 150);
        touch(cards, MotionEvent.ACTION_MOVE, 400);
        touch(cards, MotionEvent.ACTION_UP, 400);
        View bg = main.findViewById(R.id.iv_home_cardviewbg);
        assertTrue(phone.settle(3000, () -> bg.getVisibility() == View.VISIBLE));
        assertEquals(0, new InputUtil().readListFromSdCard("xql_dongtai_datas").size());

        // my avatar: my editable profile; the partner's: hers, read-only
        main.findViewById(R.id.iv_home_avatar).performClick();
        Activity mine = phone.follow(1000);
        assertEquals("我的个人资料", text(mine, R.id.tv_personal_title));
        assertTrue(mine.findViewById(R.id.tv_personal_nickname).isEnabled());
        phone.setTop(main);
        main.findViewById(R.id.iv_home_avatar_another).performClick();
        Activity hers = phone.follow(1000);
        assertEquals("他的个人资料", text(hers, R.id.tv_personal_title));
        assertEquals("小雨", text(hers, R.id.tv_personal_nickname));
        phone.setTop(main);

        // a background picture, shown again on the next start
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "bg.png"))) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.iv_home_setbg).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        picker.getListView().setItemChecked(0, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackground(phone, main);
        phone.launch();
        assertBackground(phone, phone.follow(10000));
    }

    private static void assertBackground(Phone phone, Activity main) {
        ImageView bg = main.findViewById(R.id.iv_home_bg);
        phone.settle(3000, () -> bg.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() == 60);
        assertEquals(60, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
    }
}
