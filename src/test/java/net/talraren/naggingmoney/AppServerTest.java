/*
 * Starts a NaggingServer before each test and points the app at it through the naggingmoney.server
 * system property, then builds MainActivity under Robolectric. The property is cleared after each
 * test so later tests run without a server. The sign-in test goes from failed logins to a good
 * one, waits for the background download, then stops the server and starts a second activity to
 * check the saved login is reused offline.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eclipse.DB;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import naggingmoney.server.NaggingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Signing in and downloads against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    private NaggingServer server;
    private MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = NaggingServer.start();
        System.setProperty("naggingmoney.server", server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("naggingmoney.server");
    }

    /**
     * Polls up to 100 times 100 ms apart, about ten seconds, running the main looper between polls
     * so posted callbacks finish; it fails if the condition is still false.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void signingInOnlineThenOffline() throws Exception {
        // An unknown user and a wrong password give different messages.
        assertEquals("無此帳號", SignInTest.login(activity, "nobody", "12345678"));
        assertEquals("帳號或密碼錯誤", SignInTest.login(activity, "amy", "wrong-pass"));
        SignInTest.login(activity, "amy", "amy12345");
        // A good login sets the user id and stores the display name locally.
        assertEquals(101, App.UserId);
        assertEquals("Amy", DB.getOne("SELECT name FROM [user] WHERE id=101"));
        // after signing in, the app downloads the server's data
        waitFor(() -> !DB.getOne("SELECT id FROM keyword WHERE name='宵夜'").isEmpty());
        // The download is asynchronous, so each value is awaited; the currency names and ad height
        // then come from it too.
        waitFor(() -> "31.5".equals(DB.getOne("SELECT currency FROM currency WHERE name='TWD'")));
        assertEquals("新加坡幣", App.getCurrencyString("SGD"));
        assertEquals(60, AdUtil.HEIGHT);

        // the next start signs in again by itself, offline when the server is gone
        server.stop();
        // Resetting the id proves the second start signs in by itself; the one-second idle lets
        // the failed connection fall back to the offline login.
        App.UserId = 0;
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("離線登入"));
        assertEquals(101, App.UserId);
    }
}
