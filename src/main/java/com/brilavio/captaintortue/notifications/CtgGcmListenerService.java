/*
 * Turns incoming GCM push messages into system notifications for the logged-in user. A message is
 * dropped unless a user is logged in, a GCM cuno is stored, and the message's cuno matches the
 * stored PREF_CUNO ignoring case. Messages of type "order" first refresh orders through
 * UpdateHelper and post their notification only from its completion callback; every other type
 * posts a plain notification at once. All order notifications share one fixed ID and a counter
 * kept in preferences, and DeleteNotificationReceiver resets that counter when the user dismisses
 * the notification.
 */
package com.brilavio.captaintortue.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.helpers.UpdateHelper;
import com.brilavio.captaintortue.interfaces.IUpdated;
import com.brilavio.captaintortue.model.objects.phoning.Order;

public class CtgGcmListenerService extends GcmListenerService {

    private static final String TAG = "CtgGcmListenerService";

    @Override
    public void onMessageReceived(String from, final Bundle bundle) {

        // Both checks read stored preferences; if either fails, the message is discarded before
        // the bundle is even inspected.
        if (!PreferenceHelper.isAlreadyLogin()
                || TextUtils.isEmpty(PreferenceHelper.getFromPref("PREF_GCM_CUNO")))
            return;

        String cuno = bundle.getString("cuno");

        //Le cuno contenu dans le gcm est différent de celui de l'utilisateur connecté : ne rien faire
        if (!PreferenceHelper.getFromPref("PREF_CUNO").equalsIgnoreCase(cuno)) {
            return;
        }
        final String message = bundle.getString("alert_message");
        String type = bundle.getString("alert_type");

        // Both extras are required; a message missing either one produces no notification and no
        // order refresh.
        if (type == null || message == null) {
            return;
        }

        // Lower-casing the type sends "ORDER" or "Order" down the order branch as well.
        switch (type.toLowerCase()) {
            case "order":
                UpdateHelper.updateOrders(MainApplication.context(), false, new IUpdated() {
                    @Override
                    public void onFinishUpdate() {
                        // Runs only after the order update finishes. Newlines become <br/> before
                        // Html.fromHtml because HTML rendering collapses plain line breaks, so
                        // "a\nb" still shows on two lines.
                        sendOrderNotification(Html.fromHtml(Order.getContentWithUrl(message).replaceAll("\n", "<br/>")));
                    }
                });
                break;
            default:
                sendNotification(message);
                break;
        }
    }

    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping opens MainActivity. CLEAR_TOP closes any activities above an existing instance,
        // and FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationHelper.NOTIFICATION_COMMON_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = NotificationHelper.getNotificationBuilder()
                .setContentText(message)
                .setContentIntent(pendingIntent);

        // The ID is the current timestamp narrowed to int, so messages posted at different
        // timestamps each get their own entry instead of replacing the previous one.
        NotificationHelper.getNotificationManager().notify((int) DatesHelper.getCurrentTimestamp() /* ID of notification */, notificationBuilder.build());
    }

    private void sendOrderNotification(Spanned longerMessage) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry "id" = NOTIFICATION_ORDERS_ID, so the launched activity receives the
        // order notification's ID.
        intent.putExtras(NotificationHelper.getNotificationsOrderBundle());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationHelper.NOTIFICATION_ORDERS_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // Sets the pending intent to be fired when user deletes the notification.
        PendingIntent pendingDeleteIntent =
                PendingIntent.getBroadcast(MainApplication.context(), 0,
                        new Intent(this, DeleteNotificationReceiver.class), 0);

        // Dismissing the notification broadcasts to DeleteNotificationReceiver, which sets the
        // counter below back to zero.
        NotificationCompat.Builder notificationBuilder = NotificationHelper.getNotificationBuilder()
                .setContentText(longerMessage)
                .setContentIntent(pendingIntent) // called when we launch the app
                .setDeleteIntent(pendingDeleteIntent); // called when the notification is deleted

        // Count the order notifications received since the last reset.
        int numberOfNotifications = PreferenceHelper.getFromPrefInt("NUMBER_OF_ORDER_NOTIFICATIONS");
        // The count persists in preferences between messages; for example, a stored 2 becomes 3
        // and is saved before the text is chosen.
        numberOfNotifications++;
        PreferenceHelper.saveToPref("NUMBER_OF_ORDER_NOTIFICATIONS", numberOfNotifications);


        // With a count of 1 the detailed order message is kept; from the second on it is replaced
        // by the orders_shipped label and the count, e.g. "<label> : 3".
        if (numberOfNotifications != 1) {
            //On a déjà l'affichage spécifique pour une seule commande
            notificationBuilder.setContentText(MainApplication.context().getText(R.string.orders_shipped) + " : " + numberOfNotifications);
        }

        // A fixed ID means each new order notification replaces the previous one on screen rather
        // than stacking.
        NotificationHelper.getNotificationManager().notify(NotificationHelper.NOTIFICATION_ORDERS_ID /* ID of notification */, notificationBuilder.build());
    }

}
