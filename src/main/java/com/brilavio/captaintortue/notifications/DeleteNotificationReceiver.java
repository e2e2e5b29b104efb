/*
 * Cancels the order notification and zeroes its counter whenever the user dismisses it.
 */
package com.brilavio.captaintortue.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.resetNotificationsOrderCount();
    }
}
