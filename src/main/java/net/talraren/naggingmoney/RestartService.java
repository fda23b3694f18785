package net.talraren.naggingmoney;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Waits until the main activity is no longer marked active, then starts it again.
 */
public class RestartService extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public RestartService() {
        super("RestartService");
    }

    private static final String TAG = "RestartService";

    @Override
    public void onCreate() {
        Log.d(TAG, "RestartService.onCreate");
        super.onCreate();
        Thread.currentThread().getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "RestartService.onStartCommand");
        // The wait runs in onHandleIntent, on the service's worker thread.
        super.onStartCommand(intent, flags, startId);

        // The system will not recreate this service if it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActive = sp.getBoolean("active", true);

        // Polls the "active" preference every 100 ms. A missing key counts as active, so the loop
        // ends only once false has been written.
        while (isActive) {
            try {
                Log.d(TAG, "MainActivity.isActive");
                // Any exception, including an interrupt, is swallowed and polling continues.
                Thread.sleep(100);
                isActive = sp.getBoolean("active", true);
            } catch (Exception e) {
            }
        }

        Intent dialogIntent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
    }
}
