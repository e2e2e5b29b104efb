/*
 * Stand-in for roomorama's AndroidCountryPicker listener (com.countrypicker; no registry serves it):
 * told which country the user tapped in a CountryPicker.
 */
package com.countrypicker;

public interface CountryPickerListener {

    /**
     * @param name the country's English name, e.g. "France"
     * @param code its ISO 3166 alpha-2 code, e.g. "FR"
     */
    void onSelectCountry(String name, String code);
}
