/*
 * Wraps device actions: hiding the soft keyboard, reading the screen width, starting dial, SMS,
 * email and map intents, and mapping the device language to a numeric code. Every intent goes
 * through the private startActivity, which catches ActivityNotFoundException. On a device without
 * a matching app the action therefore only prints the stack trace.
 */
package com.brilavio.captaintortue.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.activity.MainActivity;

import java.util.Locale;

public class DeviceHelper {

    public static void closeKeyboard(Activity activity) {
        // A null activity is ignored.
        if (activity == null)
            return;

        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still lets the keyboard be hidden.
        if (view == null && activity.getWindow() != null)
            view = activity.getWindow().getDecorView();
        if (view == null)
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getWidthPixels() {
        return MainApplication.context().getResources().getDisplayMetrics().widthPixels;
    }

    public static void makeCall(MainActivity activity, String telephone) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telephone, null)));
    }

    public static void sendSms(MainActivity activity, String telephone) {
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", telephone, null)));
    }

    public static void sendEmail(MainActivity activity, String email) {
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
    }

    public static void openNavigation(MainActivity activity, String address) {
        // The address is url-encoded into the geo query, where 0,0 with q asks the map app to
        // search for the text.
        startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /**
     * @return the Digitalia language id of the device language: 1 French, 3 German, 4 Spanish, 2 English (default)
     */
    public static int getDigitaliaLocalizationCode() {
        String language = Locale.getDefault().getLanguage();
        if ("fr".equals(language))
            return 1;
        if ("de".equals(language))
            return 3;
        if ("es".equals(language))
            return 4;
        // Any other language, for example Italian, gets 2.
        return 2;
    }

    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
