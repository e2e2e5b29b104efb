/*
 * Holds the notification IDs, the shared builder defaults and the order-counter reset used by the
 * GCM service and the delete receiver. Common notifications use request code 110 and order
 * notifications use ID 111. The order count lives in the NUMBER_OF_ORDER_NOTIFICATIONS preference.
 */
package com.brilavio.captaintortue.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.PreferenceHelper;

public class NotificationHelper {

    public static final int NOTIFICATION_COMMON_ID = 110;
    public static final int NOTIFICATION_ORDERS_ID = 111;

    /**
     * Reset the notification counter and cancel the order notification.
     */
    public static void resetNotificationsOrderCount() {
        // Cancelling and zeroing together keep the counter in step with what is shown, so the next
        // order notification starts again at a count of 1.
        getNotificationManager().cancel(NOTIFICATION_ORDERS_ID);
        PreferenceHelper.saveToPref("NUMBER_OF_ORDER_NOTIFICATIONS", 0);
    }

    public static Bundle getNotificationsOrderBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", NOTIFICATION_ORDERS_ID);
        return bundle;
    }

    public static void cancelAllNotifications() {
        getNotificationManager().cancelAll();
    }

    public static NotificationManager getNotificationManager() {
        return  (NotificationManager) MainApplication.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationCompat.Builder getNotificationBuilder() {
        // Every notification gets the app name as title, both icons, the default notification
        // sound and auto-cancel, so callers add only text and intents. The large-icon drawable
        // must be a BitmapDrawable, or the cast fails.
        return new NotificationCompat.Builder(MainApplication.context())
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(MainApplication.context(), R.drawable.ic_notification_big)).getBitmap())
                .setContentTitle(MainApplication.context().getString(R.string.app_name))
                .setAutoCancel(true)  // cancel automatically the notification if the user tap on it
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
}
