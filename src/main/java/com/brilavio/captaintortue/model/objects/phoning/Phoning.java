/*
 * Holds one row of a phoning summary per hostess (names, call, sale and money counts, last
 * workshop date), read only from a query cursor; there is no table of its own, so onUpgrade adds
 * nothing.
 */
package com.brilavio.captaintortue.model.objects.phoning;

import android.database.Cursor;

import com.brilavio.captaintortue.helpers.DatesHelper;

import java.util.ArrayList;

public class Phoning {
    public int hostesId;
    public String hostesFirstName = "";
    public String hostesSecondName = "";
    public int callsForSeasonCount;
    public int salesCount;
    public int salesMoneySum;
    public String lastWorkshopDate = "";

    /**
     * DB
     */
    public static Phoning get(Cursor cursor) {
        // Columns are read by position, so the query must select these seven values in this order.
        int index = 0;

        Phoning phoning = new Phoning();
        phoning.hostesId = cursor.getInt(index++);
        phoning.hostesFirstName = cursor.getString(index++);
        phoning.hostesSecondName = cursor.getString(index++);
        phoning.callsForSeasonCount = cursor.getInt(index++);
        phoning.salesCount = cursor.getInt(index++);
        phoning.salesMoneySum = cursor.getInt(index++);
        phoning.lastWorkshopDate = cursor.getString(index++);

        return phoning;
    }

    public static ArrayList<Phoning> getList(Cursor cursor) {
        ArrayList<Phoning> phonings = new ArrayList<Phoning>();
        while (cursor.moveToNext()) {
            phonings.add(get(cursor));
        }

        return phonings;
    }

    /**
     * Misc
     */
    public String getDateValue() {
        // A null date shows "-/-/-"; an empty string is not null and still goes through
        // DatesHelper. The inner call is given the stored pattern yyyyMMddHHmm and the outer one
        // renders with dd/MM/yy.
        return lastWorkshopDate == null ? "-/-/-" : DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(lastWorkshopDate, "yyyyMMddHHmm"), "dd/MM/yy");
    }

    /**
     * DB actions
     */
    public static ArrayList<String> onUpgrade(int version) {
        ArrayList<String> queries = new ArrayList<String>();

        return queries;
    }
}
