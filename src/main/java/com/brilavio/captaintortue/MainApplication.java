/*
 * Sets up app-wide state when the process starts and reports usage to Google Analytics. onCreate
 * stores the instance in a static field, then initializes the image loader and server directories;
 * the static context() depends on that field being set. getTracker lazily builds and caches one
 * Tracker per TrackerName, and onScreenShowed and onEventOccurred send hits through it. Both also
 * log each hit with a number from a counter they share. The login, logout and workshop helpers
 * each call onEventOccurred with a fixed category and action.
 */
package com.brilavio.captaintortue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.server.ImageLoader;
import com.brilavio.captaintortue.server.Server;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MainApplication extends Application {

    public static String TAG_ANALYTICS = "ANALYTICS";
    /**
     * Shared by both logging methods, so screen and event log lines draw from one sequence;
     * getAndIncrement keeps numbers distinct across threads.
     */
    private static final AtomicInteger _index = new AtomicInteger();
    private static MainApplication _instance;
    private static boolean _needToForceUpdate;
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public MainApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before ImageLoader.init, because context() reads _instance to get the
        // application context.
        _instance = this;
        ImageLoader.init(context());

        Server.setDirectories(_instance);

    }

    @Override
    public void onTerminate() {
        _instance = null;
        super.onTerminate();
    }

    public static MainApplication instance() {
        return _instance;
    }

    public static Context context() {
        // Throws NullPointerException before onCreate or after onTerminate, since _instance is
        // null then.
        return _instance.getApplicationContext();
    }

    public boolean getNeedToForceUpdate() {
        return _needToForceUpdate;
    }

    public void setNeedToForceUpdate(boolean requiredUpdate) {
        _needToForceUpdate = requiredUpdate;
    }

    /**
     * The first request for a name builds a Tracker from the R.xml.app_tracker config and caches
     * it, and later calls reuse it; synchronized so two first calls cannot each create one.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public void onScreenShowed(String screenName, TrackerName trackerName) {
        Tracker t = instance().getTracker(trackerName);
        t.setScreenName(screenName);
        // Custom dimension 1 carries the stored PREF_LOGIN value with every screen view.
        t.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, PreferenceHelper.getFromPref("PREF_LOGIN")).build());

        int index = _index.getAndIncrement();
        // For example, the third logged hit, a screen named "Home", logs "[2] Home - APP_TRACKER".
        Log.d(TAG_ANALYTICS, String.format("[%1$d] %2$s - %3$s", index, screenName, trackerName.toString()));
    }

    public void onEventOccurred(MainApplication.TrackerName trackerName, String category, String action, String label, long value) {
        Tracker t = instance().getTracker(trackerName);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());

        int index = _index.getAndIncrement();
        Log.d(TAG_ANALYTICS, String.format("[%1$d] %2$s - %3$s - %4$s - %5$d - %6$s", index, category, action, label, value, trackerName.toString()));
    }

    //Events

    private enum EventCategory {
        Authentication,
        Atelier
    }

    private enum AuthenticationActions {
        Login,
        Logout
    }

    private enum WorkshopsActions {
        Création,
        Modification,
        Suppression
    }

    public void onLogin(String pseudo) {
        // Enum toString gives the constant name, so this sends category "Authentication", action
        // "Login", the pseudo as label and value 0.
        onEventOccurred(TrackerName.APP_TRACKER, EventCategory.Authentication.toString(), AuthenticationActions.Login.toString(), pseudo, 0);
    }

    public void onLogout(String pseudo) {
        onEventOccurred(TrackerName.APP_TRACKER, EventCategory.Authentication.toString(), AuthenticationActions.Logout.toString(), pseudo, 0);
    }

    public void onCreateWorkshop(String id) {
        // The action string is the constant name exactly as declared, accent included.
        onEventOccurred(TrackerName.APP_TRACKER, EventCategory.Atelier.toString(), WorkshopsActions.Création.toString(), id, 0);
    }

    public void onEditWorkshop(String id) {
        onEventOccurred(TrackerName.APP_TRACKER, EventCategory.Atelier.toString(), WorkshopsActions.Modification.toString(), id, 0);
    }

    public void onDeleteWorkshop(String id) {
        onEventOccurred(TrackerName.APP_TRACKER, EventCategory.Atelier.toString(), WorkshopsActions.Suppression.toString(), id, 0);
    }

    public enum TrackerName {
        APP_TRACKER
    }


}
