/*
 * Tests pairing by invitation code between phone B, which launches the app, and user A, who exists
 * only on the stub server. setUp must run in order: start the server, activate A, mark B as a
 * returning user and launch B, leaving invitation on its invitation screen. The pairing test then
 * replays A's side from A's own profile screen to check that A also moves to the main screen. The
 * refusal test checks that bad codes leave both users unpaired.
 */
package com.valrimex.xql.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pairing by code. Phone B runs the app here; phone A is known to the server and its app joins later. */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {
    /**
     * These are the device ids of the two phones, compared with the imei fields the server stores.
     */
    private static final String A = "861000000000101", B = "861000000000102";
    private StubServer server;
    private Users userA;
    private Phone phoneB;
    private Activity invitation;

    @Before
    public void setUp() throws Exception {
        // Starts the stub server without a data file, so A is added through DataService rather
        // than loaded.
        server = Phone.server(null);
        userA = DataService.active(A, "4600" + A);
        // B has started the app before: this start goes to the invitation screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("xql", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        phoneB = new Phone(B);
        phoneB.launch();
        invitation = phoneB.follow(10000);
    }

    @After
    public void tearDown() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    private void submit(String code) {
        ((EditText) invitation.findViewById(R.id.et_invitation_code)).setText(code);
        invitation.findViewById(R.id.btn_invitation_submit).performClick();
    }

    @Test
    public void bEntersAsCodeAndBothPhonesShowTheirPartner() throws Exception {
        assertEquals(InvitationActivity.class, invitation.getClass());
        // A's code comes from the record the server returned when A was activated.
        submit(userA.getCode());
        Activity mainB = phoneB.follow(10000);
        assertEquals(MainActivity.class, mainB.getClass());
        assertEquals(A, ((Users) mainB.getIntent().getSerializableExtra("friendUser")).getImei());
        // Pairing must be written to both users' records, not only to B's.
        assertEquals(B, DataService.getUsers(A).getFriendImei());
        assertEquals(A, DataService.getUsers(B).getFriendImei());

        // Phone A: its app shows A's profile again after the nickname editor opened on it was closed, and is connected to IM.
        RongIMClient.getInstance().disconnect();
        Phone phoneA = new Phone(A);
        ActivityController<PersonalDataActivity> profile = Robolectric.buildActivity(PersonalDataActivity.class,
                new Intent().putExtra("user", userA).putExtra("isDisplayMineInfo", true)).setup();
        phoneA.setTop(profile.get());
        profile.pause();
        phoneA.open(profile.get(), R.id.tv_personal_nickname).finish();
        profile.resume();
        // setTop is called again after resume, so follow below starts from the profile and not
        // from the closed editor.
        phoneA.setTop(profile.get());
        // Connecting IM with a token fetched for A is the step after which A's front screen must
        // move to the main screen. The callbacks stay empty because the outcome is checked through
        // follow.
        RongIMClient.connect(DataService.gettoken(A, userA.getName(), null).getToken(), new RongIMClient.ConnectCallback() {
            public void onTokenIncorrect() {
            }

            public void onSuccess(String userId) {
            }

            public void onError(RongIMClient.ErrorCode e) {
            }
        });
        Activity mainA = phoneA.follow(10000);
        assertEquals(MainActivity.class, mainA.getClass());
        assertEquals(B, ((Users) mainA.getIntent().getSerializableExtra("friendUser")).getImei());
        assertTrue(profile.get().isFinishing()); // the screen in front, not the closed editor, went on to the main screen
    }

    @Test
    public void emptyOwnAndUnknownCodesAreRefusedAndPairNothing() {
        Context app = RuntimeEnvironment.getApplication();

        // The empty-code and own-code refusals are asserted right after each click with no
        // waiting. The unknown code gets up to 10000 ms for its failure toast.
        submit("");
        assertEquals(app.getString(R.string.text_invit_is_null), ShadowToast.getTextOfLatestToast());
        submit(DataService.getUsers(B).getCode());
        assertEquals(app.getString(R.string.text_invit_not_input_yourself), ShadowToast.getTextOfLatestToast());
        submit("999999");
        assertTrue(phoneB.settle(10000, () -> "配对失败".equals(ShadowToast.getTextOfLatestToast())));
        // Neither user gains a partner after the three refused codes.
        assertNull(DataService.getUsers(A).getFriendImei());
        assertNull(DataService.getUsers(B).getFriendImei());
    }
}
