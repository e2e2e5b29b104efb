/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm; no registry serves it):
 * only the InstanceID scope constant the registration asks its token for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
