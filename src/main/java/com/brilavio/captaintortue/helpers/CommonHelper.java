/*
 * Groups static helpers shared across the app: dialogs and toasts, picture urls built from server
 * folder prefixes, conversions between string arrays and JSON text, digit grouping, currency
 * choice from the saved region, and country and file naming. The only state is a cached
 * pound-currency flag. It is filled on the first read of a non-empty region and cleared by
 * clearCurrency, so after a region change clearCurrency must run before isPoundCurrency reflects
 * it. The dialog helpers build AlertDialogs and so must run on the UI thread.
 */
package com.brilavio.captaintortue.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.server.UrlHolder;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CommonHelper {

    /**
     * Cached answer of isPoundCurrency, where null means not computed yet.
     */
    private static Boolean _isPoundCurrency;

    public enum SeasonType {
        Previous,
        Current,
        Next
    }

    public enum SortType {
        None,
        Alphabetic,
        Date,
        Money
    }

    public enum SortOrder {
        ASC,
        DESC
    }

    public enum CdRecordType {
        Phone,
        Email
    }

    public interface ConfirmationListener {
        void onPositivePressed();

        void onNegativePressed();
    }

    /**
     * Receives the zero-based position of the chosen row.
     */
    public interface PopupChoiceListener {
        void itemSelected(int no);
    }

    //region Dialogs

    public static void showToast(String text) {
        // Uses the application context, so no activity is needed.
        Toast.makeText(MainApplication.context(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each button calls its listener method and closes the dialog. Dismissing with back or an
     * outside tap calls neither method.
     */
    public static void showConfirmationDialog(Activity activity, String message, final ConfirmationListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositivePressed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativePressed();
                    }
                })
                .create()
                .show();
    }

    public static void showPopupWithList(Activity activity, ArrayList<String> items, String title, final PopupChoiceListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflated with no parent, since the dialog supplies the window. The list inside shows
        // each item as a plain one-line row.
        View convertView = activity.getLayoutInflater().inflate(R.layout.dlg_list, null);
        builder.setView(convertView);
        builder.setTitle(title);

        ListView lv = convertView.findViewById(R.id.lv_dlg);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        lv.setAdapter(adapter);

        // The dialog is built before the row listener is set so that the listener can dismiss it.
        final AlertDialog dialog = builder.create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The dialog is dismissed before the listener learns the chosen position.
                listener.itemSelected(position);
            }
        });

        dialog.show();
    }

    public static void closeDialog(ProgressDialog dialog) {
        try {
            // Dialogs that aren't showing are skipped, and any exception from dismiss is only
            // printed.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Urls

    public static String getNewsPictureUrl(String name) {
        // The name is appended as it is, with no encoding.
        return UrlHolder.CtgNewsFiles + name;
    }

    public static String getGamesPictureUrl(String name) {
        return UrlHolder.CtgGamesFiles + name;
    }

    public static String getAnswersPictureUrl(String name) {
        return UrlHolder.CtgAnswersFiles + name;
    }

    /**
     * @return a Universal Image Loader uri for a drawable resource
     */
    public static String getDrawableUri(int resId) {
        return "drawable://" + resId;
    }

    //endregion

    //region Conversions

    /**
     * Stores a code list as a JSON array text (never null), read back by {@link #stringToArray(String)}.
     */
    public static String arrayToString(String[] array) {
        // A null array becomes "[]", so stringToArray later returns an empty array instead of
        // failing.
        if (array == null)
            return "[]";
        return new JSONArray(Arrays.asList(array)).toString();
    }

    public static String[] stringToArray(String string) {
        return jsonToArray(string);
    }

    /**
     * @return the values of a JSON array text; an empty array for null, empty or invalid text
     */
    public static String[] jsonToArray(String json) {
        if (TextUtils.isEmpty(json))
            return new String[0];

        try {
            JSONArray array = new JSONArray(json);
            String[] ret = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // JSON null entries become empty strings, and numbers or booleans become their
                // text.
                ret[i] = array.isNull(i) ? "" : array.optString(i, "");
            }
            return ret;
        } catch (Exception e) {
            // Invalid JSON gives an empty array instead of an exception.
            return new String[0];
        }
    }

    /**
     * Inserts a character between every group of n characters ("0612345678" gives "06 12 34 56 78").
     * The character is removed first, so running it again on its own result changes nothing.
     */
    public static String insertCharacterForEveryNDistance(int n, String string, char character) {
        if (string == null)
            return "";

        // n must be above zero, since i % 0 throws. Example with n = 2 and ' ': "06 123 45678" is
        // stripped to "0612345678" and becomes "06 12 34 56 78", while "123" gives "12 3".
        String stripped = string.replace(String.valueOf(character), "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stripped.length(); i++) {
            if (i > 0 && i % n == 0)
                sb.append(character);
            sb.append(stripped.charAt(i));
        }
        return sb.toString();
    }

    public static int stringToInt(String string) {
        try {
            // Null, blank or non-numeric text, or a value outside int range, returns 0. For
            // example, " 42 " gives 42 and "4.2" gives 0.
            return Integer.parseInt(string.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    //endregion

    //region Currency

    public static boolean isPoundCurrency() {
        // An empty region returns false without caching, so a region saved later is still picked
        // up. A non-empty region caches its result until clearCurrency.
        if (_isPoundCurrency == null) {
            String region = PreferenceHelper.getFromPref("PREF_REGION");
            if (TextUtils.isEmpty(region))
                return false;
            // Only GB or UK, in any letter case, means pounds.
            _isPoundCurrency = region.equalsIgnoreCase("GB") || region.equalsIgnoreCase("UK");
        }
        return _isPoundCurrency;
    }

    public static void clearCurrency() {
        _isPoundCurrency = null;
    }

    //endregion

    //region Device

    /**
     * @return the consultant's M3 country (CSCD), or the device's when unknown, in the country picker's
     * "CC NAME" form, e.g. "FR FRANCE"
     */
    public static String getMyCountryName() {
        String region = PreferenceHelper.getFromPref("PREF_REGION_GAMES");
        // With no saved region the device locale's country is used, otherwise a locale holding
        // only that country code.
        Locale locale = TextUtils.isEmpty(region) ? Locale.getDefault() : new Locale("", region);
        String code = locale.getCountry();
        String name = locale.getDisplayCountry(Locale.ENGLISH);
        // A missing code or name falls back to France. For example, region "de" gives "DE
        // GERMANY".
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(name))
            return "FR FRANCE";
        return String.format("%s %s", code.toUpperCase(), name.toUpperCase());
    }

    public static String getUniqueImageFilename() {
        // Names include milliseconds, so two images saved within the same second still differ, and
        // Locale.US keeps the digits ASCII.
        return String.format("IMG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()));
    }

    //endregion
}
