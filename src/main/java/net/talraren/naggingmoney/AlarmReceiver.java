/*
 * Acts on the intent's action: boot completion starts MainActivity in a new task and re-arms the
 * reminder, ACTION_REMIND posts the reminder notification, and any other action is ignored.
 */
package net.talraren.naggingmoney;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The daily reminder that App.updateAlerm arms, and the start after the phone boots: MainActivity
 * is started with BOOT_COMPLETED=1 (it registers for push and closes) and the reminder is armed again.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Must match the action App.updateAlerm sets on its PendingIntent, or the alarm's broadcast
	 * matches neither branch.
	 */
	static final String ACTION_REMIND = "net.talraren.naggingmoney.REMIND";
	static final String CHANNEL = "remind";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent start = new Intent(context, MainActivity.class);
			start.putExtra("BOOT_COMPLETED", 1);
			// Needed because a receiver's context is not an activity.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
			// Alarms are cleared when the device restarts, so the reminder is armed again here.
			App.updateAlerm(context);
		} else if (ACTION_REMIND.equals(intent.getAction())) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from API 26.
			if (Build.VERSION.SDK_INT >= 26)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, "每日記帳提醒", NotificationManager.IMPORTANCE_DEFAULT));
			Intent open = new Intent(context, MainActivity.class);
			PendingIntent tap = PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
			// The fixed id 1 makes each day's reminder replace the previous one instead of
			// stacking.
			manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText("今天記帳了嗎？")
					.setContentIntent(tap)
					.setAutoCancel(true)
					.build());
		}
	}
}
