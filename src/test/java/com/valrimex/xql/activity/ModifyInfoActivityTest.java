/*
 * One Robolectric test takes a first launch with no seeded data through the profile form to the
 * invitation screen. It fills the nickname and mobile, chooses female, and picks an avatar from a
 * generated picture. It then submits and checks the uploaded avatar object, the saved user fields
 * and the texts the invitation screen shows.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoActivityTest {
    private static final String IMEI = "861234567890200";
    private StubServer server;

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void firstProfileIsSavedWithAvatarAndInvitationShowsIt() throws Exception {
        // No fixture file is given, so the user read back at index 0 is the one this run creates.
        server = Phone.server(null);
        // The generated 64×64 picture named me.png is what the avatar picker offers as its first
        // item.
        Phone.picture("me.png", 64, 64, 0);
        Phone phone = new Phone(IMEI);
        phone.launch();
        Activity modify = phone.follow(10000);
        assertEquals(ModifyInfoActivity.class, modify.getClass());

        ((EditText) modify.findViewById(R.id.et_modify_nickname)).setText("小明");
        ((EditText) modify.findViewById(R.id.et_modify_mobile)).setText("13800001111");
        // Choosing female is what makes the saved sex "1".
        modify.findViewById(R.id.rb_modify_female).performClick();
        modify.findViewById(R.id.iv_modify_avatar).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog needs an item chosen before its positive button picks the picture.
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so the picked picture is handled before the form is
        // submitted.
        shadowOf(Looper.getMainLooper()).idle();
        modify.findViewById(R.id.btn_modify_submit).performClick();

        Activity invitation = phone.follow(10000);
        assertEquals(InvitationActivity.class, invitation.getClass());
        // The avatar is stored under head/<imei>.jpg even though the source picture is a PNG.
        assertTrue(phone.settle(10000, () -> server.objects.containsKey("head/" + IMEI + ".jpg")));
        Users saved = server.data.users.get(0);
        assertEquals("小明", saved.getName());
        assertEquals("13800001111", saved.getMobile());
        assertEquals("1", saved.getSex());
        assertEquals("小明", ((TextView) invitation.findViewById(R.id.tv_my_nickname)).getText().toString());
        String code = ((TextView) invitation.findViewById(R.id.tv_invitation_code)).getText().toString();
        // The shown text only has to contain the saved code, and the text is the failure message.
        assertTrue(code, code.contains(saved.getCode()));
    }
}
