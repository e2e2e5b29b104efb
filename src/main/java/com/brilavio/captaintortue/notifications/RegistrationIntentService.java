package com.brilavio.captaintortue.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.server.Server;

import java.io.IOException;

/*
 * Gets this install's GCM token and sends it to the server for the current user.
 * Runs on every start of MainActivity, so that the device is bound to the user logged in now.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM Registration Token: " + token);

            Server.saveGcmDeviceId(token);

            PreferenceHelper.saveToPref("sentTokenToServer", true);
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            PreferenceHelper.saveToPref("sentTokenToServer", false);
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
