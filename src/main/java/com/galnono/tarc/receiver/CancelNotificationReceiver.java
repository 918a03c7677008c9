/*
 * Cancels the notification whose id the broadcast carries, but only for the cancel action.
 */
package com.galnono.tarc.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clears a shown notification when its reminder alarm fires. The id comes in extra
 * "notification_id".
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.galnono.tarc.CANCEL_NOTIFICATION".equals(intent.getAction())) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Without the extra the default is 0, so the notification with id 0 is cancelled.
			manager.cancel(intent.getIntExtra("notification_id", 0));
		}
	}
}
