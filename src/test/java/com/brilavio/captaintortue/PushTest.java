/*
 * Robolectric tests of the push notification flow: registering a device token and turning incoming
 * messages into notifications. Each test logs in first, then runs RegistrationIntentService
 * through register(), which blocks until the device id is saved. Only then does it feed messages
 * to CtgGcmListenerService through push() or deliver(). Delivery idles the main looper, so
 * notifications are checked through ShadowNotificationManager right away. Work the app finishes
 * later is polled with waitUntil, such as the orders notification that appears only after the
 * order list is fetched.
 */
package com.brilavio.captaintortue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.notifications.CtgGcmListenerService;
import com.brilavio.captaintortue.notifications.NotificationHelper;
import com.brilavio.captaintortue.notifications.RegistrationIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    @Test
    public void registrationSendsTheTokenAndTheBackendKeepsItForTheUser() throws Exception {
        MainActivity main = login();
        // The receiver is registered before register() runs, so the single "registrationComplete"
        // broadcast is captured in the list.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("registrationComplete"));

        register();

        // The token is requested again with the same sender id and scope; the test expects the
        // same token the registration service sent.
        String token = InstanceID.getInstance(main).getToken(main.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // The backend is read while holding its monitor, the same lock the tests take when they
        // change its orders.
        synchronized (backend) {
            assertEquals(token, backend.deviceId(Backend.CONSULTANT_CUNO));
        }
        // The preferences bind the token to the consultant it was sent for; incoming pushes are
        // later matched against PREF_GCM_CUNO.
        assertEquals(Backend.CONSULTANT_CUNO, PreferenceHelper.getFromPref("PREF_GCM_CUNO"));
        assertEquals(token, PreferenceHelper.getFromPref("PREF_GCM_SAVED_DEVICE_ID"));
        assertTrue(PreferenceHelper.getFromPrefBool("sentTokenToServer"));
        assertEquals(1, received.size());
    }

    @Test
    public void orderPushShowsTheCountTheBadgeAndOpensOrdersItsDismissalResetsIt() throws Exception {
        login();
        register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        synchronized (backend) {
            // Any earlier 9001 entry is removed first, so after the push the app stores exactly
            // one copy; the count of 1 is checked below.
            backend.orders.removeIf(o -> "9001".equals(o.get("id")));
            Map<String, String> order = new LinkedHashMap<>();
            order.put("id", "9001");
            order.put("cuno", Backend.CONSULTANT_CUNO);
            order.put("content", "Votre commande C-9001 a été expédiée.");
            order.put("tracking", "C-9001");
            order.put("sent_date", "2099-01-01 10:00:00");
            backend.orders.add(order);
        }

        // The message carries a "#<href>…#" suffix; the notification keeps the sentence and shows
        // the click_here label instead of the raw marker.
        push("order", "Votre commande C-9001 a été expédiée. #<href>http://track.example/9001#");
        // Passing null accepts any orders notification.
        Notification first = waitForOrderNotification(null);
        String text = text(first);
        assertTrue(text, text.startsWith("Votre commande C-9001 a été expédiée."));
        assertTrue(text, text.contains(controller.get().getString(R.string.click_here)));
        assertEquals(1, DbHelper.getByParameter("orders", "_id", "9001").getCount());

        push("order", "Votre commande C-9002 a été expédiée.");
        // The same notification id is reused, so the test waits for a different Notification
        // object. With two orders, the text becomes orders_shipped + " : 2".
        Notification second = waitForOrderNotification(first);
        assertEquals(controller.get().getString(R.string.orders_shipped) + " : 2", text(second));
        // The home screen shows the count on the shop tile
        MainActivity home = startMain();
        TextView badge = (TextView) home.findViewById(R.id.tw_shop).findViewById(R.id.niw_new_items)
                .findViewById(R.id.tv_new_items);
        assertEquals("2", badge.getText().toString());
        assertTrue(badge.isShown());

        // Swiping it away resets the count
        second.deleteIntent.send();
        // Sending the delete intent only queues the broadcast; idling runs the receiver before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceHelper.getFromPrefInt("NUMBER_OF_ORDER_NOTIFICATIONS"));
        assertNull(notifications().getNotification(NotificationHelper.NOTIFICATION_ORDERS_ID));

        // Tapping a new one brings the running MainActivity (singleTop) to Orders
        push("order", "Votre commande C-9003 a été expédiée.");
        // The previous notification was removed, so null is enough here. The count restarts at 1,
        // so the text is the message itself and not the orders_shipped summary.
        Notification third = waitForOrderNotification(null);
        assertFalse(text(third).startsWith(controller.get().getString(R.string.orders_shipped)));
        ActivityInfo info = home.getPackageManager().getActivityInfo(new ComponentName(home, MainActivity.class), 0);
        // Because the launch mode is singleTop, the tap reaches the running instance through
        // onNewIntent; controller.newIntent reproduces that path.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        third.contentIntent.send();
        // The PendingIntent is not resolved by itself; the started intent is read from the
        // application shadow and then handed to the controller.
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_ORDERS));
        // Opening Orders from the notification also resets the stored count to 0.
        assertEquals(0, PreferenceHelper.getFromPrefInt("NUMBER_OF_ORDER_NOTIFICATIONS"));
    }

    @Test
    public void generalPushShowsItsNotificationThatOpensTheApp() throws Exception {
        login();
        register();

        push("info", "Nouveau catalogue disponible");

        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        Notification notification = all.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nouveau catalogue disponible", text(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // getIntExtra defaults to 0, so this passes whether "id" is absent or set to 0.
        assertEquals(0, open.getIntExtra("id", 0));
    }

    @Test
    public void pushesNotForTheLoggedInRegisteredUserAreDropped() throws Exception {
        // Each message below hits a different drop case. In order: no registration yet, a
        // different cuno, no alert_type, no cuno, and after logout.
        MainActivity main = login();
        // Not registered yet: no PREF_GCM_CUNO
        push("info", "avant inscription");
        register();
        // Another consultant's push, a push without a type
        Bundle other = message("info", "pour un autre");
        other.putString("cuno", "1000999");
        deliver(other);
        Bundle untyped = message(null, "sans type");
        deliver(untyped);
        Bundle anonymous = message("info", "sans client");
        anonymous.remove("cuno");
        deliver(anonymous);
        // Logged out
        main.logout();
        // Logout finishes the activity asynchronously; waiting keeps the last push from racing the
        // session teardown.
        waitUntil(main::isFinishing);
        push("info", "après déconnexion");

        // One empty notification list covers all five cases together.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /* Starts the registration service as MainActivity does when Play services is there. */
    private void register() {
        // handleIntent runs onHandleIntent on the test thread; only the backend reply's follow-up
        // task runs later.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)).create().handleIntent();
        // the answer's task saves the user, then the device id: wait for the last one
        waitUntil(() -> !PreferenceHelper.getFromPref("PREF_GCM_SAVED_DEVICE_ID").isEmpty());
    }

    /**
     * Builds the payload fields the listener reads. alert_type is added only when type is
     * non-null, so passing null tests a missing key rather than an empty value.
     */
    private Bundle message(String type, String text) {
        Bundle data = new Bundle();
        data.putString("from", RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId));
        data.putString("cuno", Backend.CONSULTANT_CUNO);
        data.putString("alert_message", text);
        if (type != null) {
            data.putString("alert_type", type);
        }
        return data;
    }

    private void push(String type, String text) {
        deliver(message(type, text));
    }

    /* Delivers a message the way the GCM stand-in does: the listener service started with it as extras. */
    private void deliver(Bundle data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CtgGcmListenerService.class).putExtras(data);
        // startCommand(0, 1) passes no flags and start id 1, then the idle runs any work posted to
        // the main thread.
        Robolectric.buildService(CtgGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /* Waits until the orders notification is shown and is not the one given. */
    private Notification waitForOrderNotification(Notification previous) {
        // The check compares by reference: a reposted notification under the same id counts as new
        // only when it is a different object.
        waitUntil(() -> notifications().getNotification(NotificationHelper.NOTIFICATION_ORDERS_ID) != null
                && notifications().getNotification(NotificationHelper.NOTIFICATION_ORDERS_ID) != previous);
        return notifications().getNotification(NotificationHelper.NOTIFICATION_ORDERS_ID);
    }

    private static String text(Notification notification) {
        // String.valueOf returns "null" when EXTRA_TEXT is missing, so assertions fail with a
        // message rather than a NullPointerException.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
