package com.valrimex.xql;

import android.app.Activity;

import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.util.Date;

import io.rong.imlib.RongIMClient;

/**
 * Tests on the phone of ME, paired 10 days ago with HER: the demo users (北京市 and 上海市, about
 * 1068 km apart) on the stub server.
 */
public abstract class Couple {
    public static final String ME = "860000000000001", HER = "860000000000002";
    protected StubServer server;
    protected final Phone phone = new Phone(ME);

    @Before
    public void pair() throws Exception {
        server = new StubServer(new File("stubs/data/demo.json"));
        Date time = new Date(System.currentTimeMillis() - 10 * 86400000L);
        for (Users u : server.data.users) {
            u.setFriendImei(ME.equals(u.getImei()) ? HER : ME);
            u.setTime(time);
        }
        server.start(Phone.PORT);
    }

    @After
    public void stop() {
        RongIMClient.getInstance().disconnect();
        server.stop();
    }

    /** Starts the app, which lands on the main screen. */
    protected Activity start() {
        return phone.mainScreen();
    }
}
