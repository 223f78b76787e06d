package com.valrimex.xql;

import android.app.Activity;

import com.valrimex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (not part of the test suite): the stub server with the demo data, then
 * the app from WelcomeActivity on a phone whose IMEI is -Dimei (default: a new phone); prints the
 * screen it lands on and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = Phone.server(new File("stubs/data/demo.json"));
        try {
            Phone phone = new Phone(System.getProperty("imei", "860000000000999"));
            phone.launch();
            Activity landed = phone.follow(15000);
            phone.settle(2000, () -> false);
            File png = new File("target/screenshot.png");
            phone.screenshot(png);
            System.out.println("LANDED ON: " + landed.getClass().getName());
            System.out.println("SCREENSHOT: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
