/*
 * Stand-in for FastGCM (not served by the registries, nor is the Google push service it wraps):
 * push registration and delivery on this machine. A registered listener gets a registration token
 * made from the app's package name and an id kept in the app's own preferences (the same until the
 * app's data is cleared), then the messages a run posts: post("title=...,message=...,url=...,
 * confirm_text=...") from a test, or the system property push, read (once) at a registration.
 * Nothing reaches a listener after unRegisterListener.
 */
package co.mobiwise.fastgcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class GCMManager {
    private static GCMManager instance;
    private Context context;
    private GCMListener listener;

    private GCMManager() {
    }

    public static synchronized GCMManager getInstance(Context context) {
        if (instance == null) instance = new GCMManager();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void registerListener(GCMListener listener) {
        this.listener = listener;
        SharedPreferences prefs = context.getSharedPreferences("fastgcm", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) prefs.edit().putString("id", UUID.randomUUID().toString()).apply();
        listener.onDeviceRegisted(context.getPackageName() + ":" + prefs.getString("id", ""));
        String posted = System.getProperty("push");
        if (posted != null) {
            System.clearProperty("push");
            post(posted);
        }
    }

    public void unRegisterListener() {
        listener = null;
    }

    /** A message for the registered listener: key=value pairs, comma-separated; dropped when none is registered. */
    public static void post(String message) {
        GCMListener to = instance == null ? null : instance.listener;
        if (to == null) return;
        Bundle data = new Bundle();
        for (String pair : message.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) data.putString(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        to.onMessage("push", data);
    }
}
