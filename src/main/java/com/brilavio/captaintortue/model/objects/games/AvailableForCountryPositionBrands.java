/*
 * Adds position and brand filters to the inherited country check, for subclasses such as Game that
 * fill the code arrays.
 */
package com.brilavio.captaintortue.model.objects.games;

import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.model.objects.workshops.Brand;

import java.util.List;

public abstract class AvailableForCountryPositionBrands extends AvailableForCountry {

    //region Variables
    public String[] positionCodes;
    public String[] brandCodes;
    //endregion

    //region Functions
    public boolean availableForPosition(String positionCode) {

        boolean ret = false;

        // Case-insensitive exact match. Unlike the country check, an empty positionCodes array
        // yields false.
        for (String tmpPositionCode : positionCodes) {
            if (tmpPositionCode.equalsIgnoreCase(positionCode)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean availableForBrands(List<Brand> brands) {
        boolean ret = false;

        for (Brand brand : brands) {

            for (String brandCode : brandCodes) {
                // Each brand code is turned into an int by CommonHelper.stringToInt and compared
                // with the brand's ctgNumber. The first match across any brand gives true, and an
                // empty brand list gives false.
                if (CommonHelper.stringToInt(brandCode) == brand.ctgNumber) {
                    ret = true;
                    break;
                }
            }

            if (ret) {
                break;
            }
        }

        return ret;
    }
    //endregion
}
