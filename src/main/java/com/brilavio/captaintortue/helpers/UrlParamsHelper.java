/*
 * Builds the parameter maps sent with requests, one static factory per request type, each
 * returning a new mutable HashMap. Most factories read the stored PREF_CUNO preference at call
 * time, so they pick up whatever value is saved when they run. Some add Constants.CONO_DEFAULT as
 * well. Key casing splits into two groups: uppercase keys such as "CUNO" in the upper set,
 * lowercase keys such as "cuno" from getCunoParams onward.
 */
package com.brilavio.captaintortue.helpers;

import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.misc.DateFormat;
import com.brilavio.captaintortue.model.objects.phoning.Order;

import java.util.HashMap;
import java.util.Map;

public class UrlParamsHelper {

    public static Map<String, Object> getCunoParams(String cuno) {
        // The double-brace initializer makes an anonymous HashMap subclass; the map stays mutable,
        // which lets getChallengesParams add its own keys to it.
        return new HashMap<String, Object>(){{
            put("cuno", cuno);
        }};
    }

    //Request params
    public static Map<String, Object> getLoginUrlParams(String username, String password) {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CONO", Constants.CONO_DEFAULT);
        urlParams.put("OREF", username);
        urlParams.put("PWMT", password);
        return urlParams;
    }

    public static Map<String, Object> getBasicInfoUrlParams() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CONO", Constants.CONO_DEFAULT);
        urlParams.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        return urlParams;
    }

    public static Map<String, Object> getPositionUrlParams() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CONO", Constants.CONO_DEFAULT);
        urlParams.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        urlParams.put("AGTP", "LIG");
        urlParams.put("AGST", "10");
        return urlParams;
    }

    /**
     * The workshop lists differ only in AGST ("10" here, "20" for finished); unlike most
     * factories, neither sends CONO.
     */
    public static Map<String, Object> getWorkshopsListParamsActual() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("AGST", "10");
        return getWorkshopsListParamsCommon(urlParams);
    }

    public static Map<String, Object> getWorkshopsListParamsFinished() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("AGST", "20");
        return getWorkshopsListParamsCommon(urlParams);
    }

    /**
     * Adds CUNO and AGTP "REU" to the caller's map and returns that same instance.
     */
    private static Map<String, Object> getWorkshopsListParamsCommon(Map<String, Object> urlParams) {
        urlParams.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        urlParams.put("AGTP", "REU");
        return urlParams;
    }

    public static Map<String, Object> getBrandsListParams() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        urlParams.put("AGTP", "LIG");
        urlParams.put("PREX", "5");
        // FDAT is today's date as eight digits in year, month, day order.
        urlParams.put("FDAT", DatesHelper.getCurrentDate(DateFormat.yyyyMMdd));
        return urlParams;
    }

    public static Map<String, Object> getCustomersListParams() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CONO", Constants.CONO_DEFAULT);
        // The stored PREF_CUNO value goes out under the key CHCT here, not CUNO.
        urlParams.put("CHCT", PreferenceHelper.getFromPref("PREF_CUNO"));
        return urlParams;
    }

    public static Map<String, Object> getCheckCustomersIsDuplicateParams(String cuno) {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("CONO", Constants.CONO_DEFAULT);
        urlParams.put("CUNO", cuno);
        return urlParams;
    }

    public static Map<String, Object> getParamsForGetCTGCustomers() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CONO", Constants.CONO_DEFAULT);
        // Here the same preference value is sent under CHAI.
        params.put("CHAI", PreferenceHelper.getFromPref("PREF_CUNO"));
        return params;
    }

    public static Map<String, Object> getChallengesParams(String cuno, String currentSeasonCode, String previousSeasonCode) {
        // Starting from getCunoParams means the key is lowercase "cuno", matching the lowercase
        // season keys added next.
        Map<String, Object> params = getCunoParams(cuno);
        params.put("season_code", currentSeasonCode);
        params.put("previous_season_code", previousSeasonCode);
        return params;
    }

    public static Map<String, Object> getOrdersParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cuno", PreferenceHelper.getFromPref("PREF_CUNO"));
        params.put("sent_date", Order.getStartDate());
        return params;
    }

    public static Map<String, Object> getCheckGameCompleteParams(int gameId) {
        Map<String, Object> params = new HashMap<>();
        params.put("cuno", PreferenceHelper.getFromPref("PREF_CUNO"));
        // gameId is stored as a boxed Integer, not as a String.
        params.put("id_game", gameId);
        return params;
    }

    public static Map<String, Object> getGcmDeviceIdParams(String deviceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("cuno", PreferenceHelper.getFromPref("PREF_CUNO"));
        params.put("device_id", deviceId);
        params.put("os_type", "android");
        params.put("first_name", PreferenceHelper.getFromPref("PREF_FIRST_NAME"));
        // last_name comes from the PREF_SECOND_NAME preference.
        params.put("last_name", PreferenceHelper.getFromPref("PREF_SECOND_NAME"));
        return params;
    }
}
