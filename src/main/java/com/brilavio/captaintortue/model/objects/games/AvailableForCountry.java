/*
 * Decides whether an item applies to a given country code from its countryCodes list.
 */
package com.brilavio.captaintortue.model.objects.games;

import android.text.TextUtils;

public class AvailableForCountry {

    //region Variables
    public String[] countryCodes;
    //endregion

    public boolean availableForCountry(String countryCode) {
        boolean ret = false;

        // An empty array, or one holding a single empty string, means no restriction. Otherwise
        // matching ignores case, so {"FR","be"} accepts "BE" and rejects "DE".
        if (countryCodes.length == 0 || (countryCodes.length == 1 && TextUtils.isEmpty(countryCodes[0]))) {
            ret = true; // No country code, it's available for every countries
        } else {
            for (String tmpCountryCode : countryCodes) {
                if (tmpCountryCode.equalsIgnoreCase(countryCode)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

}
