/*
 * Robolectric tests cover the profile screen opened from the home avatars of a paired couple
 * seeded from a fixture. One edits every field through its own sub-screen and saves, then checks
 * the server record, the uploaded avatar, the partner notice and the refreshed home screen. Others
 * check that the partner's profile is read-only, that leaving with unsaved edits asks first, that
 * a failed upload ends with a failure toast, and that a cancelled avatar pick still saves the
 * other edits. pickAvatar and save are shared steps, and setUp opens the main screen as ME before
 * each test.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives bitmaps real pixels, which the red-pixel check on the home avatar
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalDataActivityTest {
    private static final String ME = "860000000000071";
    private static final String PARTNER = "860000000000072";
    private StubServer server;
    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = Phone.server(new File("src/test/resources/profile/couple.json"));
        phone = new Phone(ME);
        main = phone.mainScreen();
    }

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    private TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private void pickAvatar(Activity pd) {
        pd.findViewById(R.id.iv_personal_avatar).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 is checked before the positive button, so the picker takes the first offered
        // picture.
        chooser.getListView().setItemChecked(0, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The compressed copy in the files dir shows that the pick has been processed.
        assertTrue(phone.settle(2000, () -> new File(pd.getFilesDir(), "XQLcompressPic.jpg").exists()));
    }

    private void save(Activity info, String toast) {
        info.findViewById(R.id.tv_mineinfo_save).performClick();
        phone.settle(500, () -> true);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOwnProfileFromHome() throws Exception {
        // A red picture lets the home avatar be checked by the colour of its centre pixel.
        Phone.picture("me.jpg", 64, 64, Color.RED);
        Activity pd = phone.open(main, R.id.iv_home_avatar);
        assertEquals("我的个人资料", text(pd, R.id.tv_personal_title).getText().toString());

        Activity info = phone.open(pd, R.id.tv_personal_nickname);
        // Two spaces count as an empty nickname.
        text(info, R.id.et_mineinfo_nickname).setText("  ");
        save(info, "昵称不能为空!");
        text(info, R.id.et_mineinfo_nickname).setText("阿明明");
        info.findViewById(R.id.tv_mineinfo_save).performClick();
        phone.back(pd);

        info = phone.open(pd, R.id.rl_personal_choose_sex);
        info.findViewById(R.id.tv_mineinfo_male).performClick();
        phone.back(pd);

        info = phone.open(pd, R.id.rl_personal_brithday);
        DatePicker picker = (DatePicker) info.findViewById(R.id.dp_mineinfo_brithday);
        Calendar today = Calendar.getInstance();
        // a tap on a day next year in the calendar beside the spinners
        picker.getCalendarView().setDate(today.getTimeInMillis() + 400 * 86400000L);
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        assertEquals("0岁", text(info, R.id.tv_mineinfo_age).getText().toString());
        // Zero-based month 2 is March, giving 1995-03-05.
        picker.updateDate(1995, 2, 5);
        info.findViewById(R.id.tv_mineinfo_save).performClick();
        phone.back(pd);
        // month*100+day below 205 (zero-based March 5) means this year's birthday has not come
        // yet, so one year is taken off; today 2025-01-10 gives 10 < 205, so the age is 29, and on
        // March 5 itself 205 is not below 205, so it is 30.
        int age = today.get(Calendar.YEAR) - 1995 - (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < 205 ? 1 : 0);
        assertEquals("1995-03-05", text(pd, R.id.tv_personal_brithday).getText().toString());
        assertEquals(age + "岁", text(pd, R.id.tv_personal_age).getText().toString());
        assertEquals("双鱼座", text(pd, R.id.tv_personal_star).getText().toString());

        info = phone.open(pd, R.id.rl_personal_mobile);
        // Ten digits are refused as a mobile number.
        text(info, R.id.et_mineinfo_mobile).setText("1380000111");
        save(info, "你输入的号码不正确，请核对后再输。");
        text(info, R.id.et_mineinfo_mobile).setText("13800001111");
        info.findViewById(R.id.tv_mineinfo_save).performClick();
        phone.back(pd);

        info = phone.open(pd, R.id.rl_personal_qianming);
        EditText sign = (EditText) info.findViewById(R.id.et_mineinfo_qianming);
        String typed = "我们在一起的每一天都很开心";
        sign.append(typed);
        // The counter shows how many of 50 characters are left.
        assertEquals(50 - typed.length() + "", text(info, R.id.tv_mineinfo_wordnumber).getText().toString());
        while (sign.length() < 50) {
            sign.append("好");
        }
        // A character past 50 is not taken, so the length stays 50 and the counter reads 0.
        sign.append("多");
        assertEquals(50, sign.length());
        assertEquals("0", text(info, R.id.tv_mineinfo_wordnumber).getText().toString());
        String signature = sign.getText().toString();
        info.findViewById(R.id.tv_mineinfo_save).performClick();
        phone.back(pd);

        pickAvatar(pd);

        pd.findViewById(R.id.tv_personal_save).performClick();
        assertTrue(phone.settle(10000, pd::isFinishing));
        Users saved = null;
        // If several users had ME's imei the last would win; if none did, saved stays null and the
        // next line throws.
        for (Users u : server.data.users) {
            saved = ME.equals(u.getImei()) ? u : saved;
        }
        assertEquals("阿明明", saved.getName());
        // Choosing male saves sex "0".
        assertEquals("0", saved.getSex());
        assertEquals("1995-03-05", DateUtil.dateFormate(saved.getBirthday(), "yyyy-MM-dd"));
        assertEquals("13800001111", saved.getMobile());
        assertEquals(signature, saved.getQianming());
        assertTrue(server.objects.get("head/" + ME + ".jpg").length > 0);
        // Saving tells the partner by IM that the user info changed.
        assertEquals("{\"name\":\"action_updata_user_info\"}", phone.told(PARTNER, 3000));

        phone.back(main);
        // The result is not asserted here; the next line checks the same name.
        phone.settle(2000, () -> "阿明明".equals(text(main, R.id.tv_mine_nickname).getText().toString()));
        assertEquals("阿明明", text(main, R.id.tv_mine_nickname).getText().toString());
        ImageView avatar = (ImageView) main.findViewById(R.id.iv_home_avatar);
        // The centre pixel (32,32) of the 64×64 red picture must have a red channel above 200 once
        // the new avatar is shown.
        assertTrue(phone.settle(3000, () -> avatar.getDrawable() instanceof BitmapDrawable
                && Color.red(((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(32, 32)) > 200));
    }

    private void assertReadOnly(Activity pd, String name) {
        assertEquals("他的个人资料", text(pd, R.id.tv_personal_title).getText().toString());
        assertEquals(name, text(pd, R.id.tv_personal_nickname).getText().toString());
        // On a read-only profile the save button is gone and every edit entry is disabled.
        assertEquals(View.GONE, pd.findViewById(R.id.tv_personal_save).getVisibility());
        for (int id : new int[]{R.id.tv_personal_nickname, R.id.rl_personal_mobile, R.id.rl_personal_choose_sex,
                R.id.rl_personal_brithday, R.id.rl_personal_qianming}) {
            assertFalse(pd.findViewById(id).isEnabled());
        }
    }

    @Test
    public void partnerAndAlbumAuthorAreReadOnly() {
        Activity pd = phone.open(main, R.id.iv_home_avatar_another);
        assertReadOnly(pd, "小红");
        // Tapping the avatar on a read-only profile opens the full-size image viewer.
        assertEquals(ImageShower.class, phone.open(pd, R.id.iv_personal_avatar).getClass());

        // The album is started with the main screen's extras, and its author name opens the same
        // read-only profile.
        Activity album = phone.start(AlbumActivity.class, new Intent(main, AlbumActivity.class).putExtras(main.getIntent()));
        assertTrue(phone.settle(5000, () -> album.findViewById(R.id.user_name) != null));
        assertReadOnly(phone.open(album, R.id.user_name), "小红");
    }

    @Test
    public void unsavedEditsAskBeforeLeaving() {
        Activity pd = phone.open(main, R.id.iv_home_avatar);
        // Saving with no edits just finishes, with RESULT_CANCELED.
        pd.findViewById(R.id.tv_personal_save).performClick();
        assertTrue(pd.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pd).getResultCode());

        pd = phone.open(main, R.id.iv_home_avatar);
        Activity info = phone.open(pd, R.id.rl_personal_choose_sex);
        info.findViewById(R.id.tv_mineinfo_female).performClick();
        phone.back(pd);
        // With an unsaved sex change, back asks for confirmation; the negative button keeps the
        // screen open and the positive one leaves.
        pd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否放弃对资料的修改？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(pd.isFinishing());
        pd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle(1000, pd::isFinishing);
        assertTrue(pd.isFinishing());
    }

    @Test
    public void failedAvatarUploadEndsTheSaveWithItsToast() throws Exception {
        Phone.picture("me.jpg", 64, 64, Color.RED);
        Activity pd = phone.open(main, R.id.iv_home_avatar);
        pickAvatar(pd);
        // The server is stopped before saving, so the avatar upload fails.
        server.stop();
        pd.findViewById(R.id.tv_personal_save).performClick();
        // The save is over once its progress dialog stops showing.
        assertTrue(phone.settle(10000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("资料保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledAvatarPickStillSavesTheOtherEdits() throws Exception {
        Phone.picture("me.jpg", 64, 64, Color.RED);
        Activity pd = phone.open(main, R.id.iv_home_avatar);
        pd.findViewById(R.id.iv_personal_avatar).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity info = phone.open(pd, R.id.rl_personal_choose_sex);
        info.findViewById(R.id.tv_mineinfo_male).performClick();
        phone.back(pd);
        pd.findViewById(R.id.tv_personal_save).performClick();
        assertTrue(phone.settle(10000, pd::isFinishing));
        for (Users u : server.data.users) {
            // no mobile was set: the "未设置" placeholder is not saved as one
            assertTrue(!ME.equals(u.getImei()) || "0".equals(u.getSex()) && StringUtil.isEmpty(u.getMobile()));
        }
    }
}
