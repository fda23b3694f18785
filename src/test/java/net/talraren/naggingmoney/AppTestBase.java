/*
 * Test base that gives each test a database opened from the bundled copy and signs in as user 5
 * with the default accounts inserted. After each test the database is closed and the user reset to
 * 0. Helpers build a chat record and read an account balance or a post_list row by id.
 */
package net.talraren.naggingmoney;

import android.app.Activity;

import eclipse.DB;
import eclipse.Util;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Opens the bundled database the way MainActivity does (Util.copyDatabase, then DB.init) for user 5,
 * who has the default accounts.
 */
public abstract class AppTestBase {
    protected Activity activity;

    @Before
    public void openBundledDatabase() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.init(activity);
        Util.copyDatabase(R.raw.naggingmoney);
        DB.init(activity);
        App.UserId = 5;
        App.insertDefaultAccount();
    }

    @After
    public void closeDatabase() {
        DB.close();
        // App.UserId is static and outlives the test, so it is put back to 0 here.
        App.UserId = 0;
    }

    /** A record as the chat's addMessage hands it to App.insertPostList. */
    protected static Hashtable record(String type, String pi, String content, String money, String date) {
        Hashtable row = new Hashtable();
        // Every value is a string; item, content and name all carry the same text.
        row.put("user_id", String.valueOf(App.UserId));
        row.put("type", type);
        row.put("pi", pi);
        row.put("item", content);
        row.put("content", content);
        row.put("name", content);
        row.put("money", money);
        row.put("date", date);
        row.put("remark", "");
        return row;
    }

    protected static String balance(String account) {
        return DB.getOne("SELECT balance FROM account WHERE user_id=? AND name=?", App.UserId, account);
    }

    protected static Hashtable post(String id) {
        return DB.getRecord("post_list", "id", id);
    }
}
