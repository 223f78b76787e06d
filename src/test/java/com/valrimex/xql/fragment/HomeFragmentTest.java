/*
 * Drives the home tab of a started couple. It checks the weather, cities, day count and distance,
 * and that a background picture chosen from the picker survives a restart. It also checks feed
 * cards built from memorial days the partner saves. A card swiped away must stay gone in the view,
 * in the list stored under xql_dongtai_datas, and after a restart. When no card is left, the
 * empty-feed background image shows again.
 */
package com.valrimex.xql.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.xql.Couple;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.MainActivity;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.InputUtil;
import com.valrimex.xql.vo.MemorialDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.valrimex.xql.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends Couple {

    /** The text of the top feed card, null with none. */
    private static String topCard(Activity main) {
        // The last child is taken as the top card, since a container draws its later children over
        // earlier ones.
        ViewGroup cards = main.findViewById(R.id.cardView1);
        int n = cards.getChildCount();
        return n == 0 ? null : ((TextView) cards.getChildAt(n - 1).findViewById(R.id.tv_item_content)).getText().toString();
    }

    private static void touch(View v, int action, float x) {
        // Down time 0, event time now, y fixed at 100 and meta state 0. Only the action and x
        // vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    private void swipe(Activity main) {
        ViewGroup cards = main.findViewById(R.id.cardView1);
        int n = cards.getChildCount();
        // A rightward drag of 300 pixels, from x 100 to 400, that ends lifted at 400. The wait
        // that follows ends once a card has been removed.
        touch(cards, MotionEvent.ACTION_DOWN, 100);
        touch(cards, MotionEvent.ACTION_MOVE, 150);
        touch(cards, MotionEvent.ACTION_MOVE, 400);
        touch(cards, MotionEvent.ACTION_UP, 400);
        phone.settle(3000, () -> cards.getChildCount() < n);
    }

    /** The partner saves a memorial day. */
    private static void save(String beizhu) {
        MemorialDay day = new MemorialDay();
        day.setTime("2024-05-20");
        day.setBeizhu(beizhu);
        // A fixed date keeps the cards alike except for their note. The note is what topCard tells
        // them apart by.
        DataService.saveMemorialDay(HER, day);
    }

    private static List<?> storedFeed() {
        return new InputUtil().readListFromSdCard("xql_dongtai_datas");
    }

    @Test
    public void homeTabShowsTheCoupleAndTheirBackgroundPicture() throws Exception {
        Activity main = start();
        assertEquals(MainActivity.class, main.getClass());
        // The distance must match "相距10" followed by 6 or 7, one more digit, a decimal point and
        // more digits, so between 1060 and 1079.99… km.
        phone.settle(5000, () -> text(main, R.id.tv_home_my_weather).equals("晴")
                && text(main, R.id.tv_home_friend_weather).equals("小雨"));
        assertEquals("晴", text(main, R.id.tv_home_my_weather));
        assertEquals("小雨", text(main, R.id.tv_home_friend_weather));
        assertEquals("北京市", text(main, R.id.tv_home_my_city));
        assertEquals("上海市", text(main, R.id.tv_home_friend_city));
        assertEquals("我们在一起10天", text(main, R.id.tv_home_days));
        assertTrue(text(main, R.id.tv_home_distance), text(main, R.id.tv_home_distance).matches("相距10[67]\\d\\.\\d+km"));

        // a background picture, shown again on the next start
        Phone.picture("bg.png", 60, 40, 0);
        main.findViewById(R.id.iv_home_setbg).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        picker.getListView().setItemChecked(0, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackground(main);
        assertBackground(start());
    }

    private void assertBackground(Activity main) {
        ImageView bg = main.findViewById(R.id.iv_home_bg);
        phone.settle(3000, () -> bg.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() == 60);
        assertEquals(60, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void swipedCardsStayGoneAlsoAfterARestart() {
        save("相识");
        save("订婚");
        Activity main = start();
        // The second saved day is on top. After one swipe the first is on top, the background
        // image stays invisible, and one feed entry is left stored.
        assertTrue(phone.settle(5000, () -> "订婚".equals(topCard(main))));
        swipe(main);
        assertEquals("相识", topCard(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_home_cardviewbg).getVisibility());
        assertEquals(1, storedFeed().size());
        Activity again = start();
        assertTrue(phone.settle(5000, () -> "相识".equals(topCard(again))));
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.cardView1)).getChildCount());
        ImageView icon = again.findViewById(R.id.iv_card_icon);
        assertEquals(R.drawable.icon_card_memorail, shadowOf(icon.getDrawable()).getCreatedFromResId());
        swipe(again);
        // Swiping the last card shows the background again and empties the stored feed.
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_home_cardviewbg).getVisibility());
        assertEquals(0, storedFeed().size());
    }
}
