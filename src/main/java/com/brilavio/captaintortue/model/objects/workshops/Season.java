/*
 * Stores sales seasons in the seasons table and builds them from JSON with short upper-case keys.
 * The seasonCode field lives in the name column and the name field in the description column.
 * getStart and getEnd pad the stored dates to a longer timestamp, and getSeasonCodeByDate asks
 * DbHelper for the season at a date and returns its code.
 */
package com.brilavio.captaintortue.model.objects.workshops;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilavio.captaintortue.helpers.DbHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Season {
    public static final String table_name = "seasons";

    public static final String column_id = "_id";
    public static final String column_name = "name"; // Season code
    public static final String column_description = "description"; // Season name
    public static final String column_startDate = "start_date";
    public static final String column_validTo = "valid_to";
    public static final String column_status = "status";

    /**
     * Same order as get reads by position, so a query selecting allColumns can be passed straight
     * to get or getList.
     */
    public static String[] allColumns = {column_id, column_name, column_description, column_startDate, column_validTo, column_status};

    public int id;
    public String seasonCode = "";
    public String name = "";
    public String startDate = "";
    public String validTo = "";
    public String status = "";

    /**
     * DB actions
     */
    public static String createTable() {
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_name).append(" TEXT NOT NULL , ")
                .append(column_description).append(" TEXT NOT NULL , ")
                .append(column_startDate).append(" TEXT NOT NULL , ")
                .append(" ")
                .append(column_validTo).append(" TEXT NOT NULL , ")
                .append(" ")
                .append(column_status).append(" TEXT NOT NULL ")
                .append(")")
                .toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ArrayList<String> onUpgrade(int version) {
        ArrayList<String> queries = new ArrayList<String>();

        return queries;
    }

    /**
     * Content values
     */
    public static ContentValues getContentValues(Season item) {
        ContentValues contentValues = new ContentValues();

        // The id is left out, so SQLite assigns it on insert.
        contentValues.put(column_name, item.seasonCode);
        contentValues.put(column_description, item.name);
        contentValues.put(column_startDate, item.startDate);
        contentValues.put(column_validTo, item.validTo);
        contentValues.put(column_status, item.status);

        return contentValues;
    }

    /**
     * DB
     */
    public static Season get(Cursor cursor) {
        int index = 0;
        Season item = new Season();
        item.id = cursor.getInt(index++);
        item.seasonCode = cursor.getString(index++);
        item.name = cursor.getString(index++);
        item.startDate = cursor.getString(index++);
        item.validTo = cursor.getString(index++);
        item.status = cursor.getString(index++);

        return item;
    }

    public static ArrayList<Season> getList(Cursor cursor) {
        ArrayList<Season> items = new ArrayList<Season>();
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }

    /**
     * JSON
     */
    public static Season fromJson(JSONObject jObject) {
        Season item = new Season();
        item.id = jObject.optInt("id", 0);
        // Every space is removed from the code, dates and status, while the name only loses
        // leading and trailing blanks so inner spaces survive. E.g. " A B " becomes "AB" as a code
        // but "A B" as a name.
        item.seasonCode = jObject.optString("SEA1", "").replaceAll(" ", "");
        item.name = jObject.optString("TX40", "").trim();
        item.startDate = jObject.optString("STDT", "").replaceAll(" ", "");
        item.validTo = jObject.optString("LVDT", "").replaceAll(" ", "");
        item.status = jObject.optString("STAT", "").replaceAll(" ", "");

        return item;
    }

    public static ArrayList<Season> fromJson(JSONArray array) {
        ArrayList<Season> items = new ArrayList<Season>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Season item = fromJson(array.getJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                } catch (JSONException e) {

                }
            }
        }
        return items;
    }

    /**
     * Misc
     */
    public String getStart() {
        // Appends four zeros: an eight-digit startDate becomes twelve digits, the length of the
        // yyyyMMddHHmm pattern used with DatesHelper elsewhere. An empty startDate gives "0000".
        return String.format("%s0000", startDate);
    }

    public String getEnd() {
        // Same four-zero padding for the end value.
        return String.format("%s0000", validTo);
    }

    public static String getSeasonCodeByDate(Date date) {
        // DbHelper decides which rows match the date; getList reads the cursor to its end and it
        // is closed here.
        Cursor cur = DbHelper.getSeason(date);
        ArrayList<Season> seasons = Season.getList(cur);
        cur.close();

        // When several rows match, the first one the cursor returned wins; no match gives "".
        return (seasons != null && seasons.size() >= 1) ? seasons.get(0).seasonCode : "";
    }
}
