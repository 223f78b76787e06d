package com.valrimex.xql.activity;

import android.app.Activity;
import android.widget.TextView;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.server(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newPhoneGoesToProfileThenToInvitation() {
        Phone phone = new Phone("861234567890123");
        phone.launch();
        Activity first = phone.follow(10000);
        assertEquals(ModifyInfoActivity.class, first.getClass());
        String code = ((TextView) first.findViewById(R.id.tv_modify_code)).getText().toString();
        assertTrue(code, code.matches(".*\\d{6}.*"));

        phone.launch();
        assertEquals(InvitationActivity.class, phone.follow(10000).getClass());
    }
}
