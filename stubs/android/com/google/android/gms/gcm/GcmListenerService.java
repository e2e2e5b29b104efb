/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm; no registry serves it):
 * a Service that hands each message it is started with to onMessageReceived. Delivering a push is
 * Google's server; on this host a message arrives by starting the (subclass) service with the
 * message as the intent's extras, the sender in the "from" extra.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data == null) {
                data = new Bundle();
            }
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message received; {@code data} holds the message's key/value pairs. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
