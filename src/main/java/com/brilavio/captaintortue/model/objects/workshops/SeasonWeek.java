/*
 * Stores one weight per season week and country in the season_weeks table and builds the rows from
 * JSON arrays. The JSON keys match the column names apart from id, and get reads the columns back
 * by position in table order.
 */
package com.brilavio.captaintortue.model.objects.workshops;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonWeek {
    public static final String table_name = "season_weeks";

    public static final String column_id = "_id";
    public static final String column_seasonCode = "season_code";
    public static final String column_weekNumber = "week_number";
    public static final String column_countryCode = "country_code";
    /**
     * Stored as REAL and read with getDouble, so fractional weights are kept.
     */
    public static final String column_weight = "weight";

    public int id;
    public String seasonCode;
    public int weekNumber;
    public String countryCode;
    public double weight;

    /**
     * DB actions
     */
    public static String createTable() {
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_seasonCode).append(" TEXT NOT NULL , ")
                .append(column_weekNumber).append(" INTEGER NOT NULL , ")
                .append(column_countryCode).append(" TEXT NOT NULL , ")
                .append(" ")
                .append(column_weight).append(" REAL NOT NULL ")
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
    public static ContentValues getContentValues(SeasonWeek item) {
        ContentValues contentValues = new ContentValues();

        // id is written as given, keeping JSON ids in the table.
        contentValues.put(column_id, item.id);
        contentValues.put(column_seasonCode, item.seasonCode);
        contentValues.put(column_weekNumber, item.weekNumber);
        contentValues.put(column_countryCode, item.countryCode);
        contentValues.put(column_weight, item.weight);

        return contentValues;
    }

    /**
     * DB
     */
    public static SeasonWeek get(Cursor cursor) {
        // Positional reads: id, season code, week number, country code, weight.
        int index = 0;
        SeasonWeek item = new SeasonWeek();
        item.id = cursor.getInt(index++);
        item.seasonCode = cursor.getString(index++);
        item.weekNumber = cursor.getInt(index++);
        item.countryCode = cursor.getString(index++);
        item.weight = cursor.getDouble(index++);

        return item;
    }

    public static ArrayList<SeasonWeek> getList(Cursor cursor) {
        ArrayList<SeasonWeek> items = new ArrayList<SeasonWeek>();
        // Starts from the cursor's current position; a fresh cursor yields all rows.
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }

    /**
     * JSON
     */
    public static SeasonWeek fromJson(JSONObject jObject) {
        SeasonWeek item = new SeasonWeek();
        // Missing keys give 0, 0.0 or "", so an entry without a weight counts as 0.
        item.id = jObject.optInt("id", 0);
        item.seasonCode = jObject.optString("season_code", "");
        item.weekNumber = jObject.optInt("week_number", 0);
        item.countryCode = jObject.optString("country_code", "");
        item.weight = jObject.optDouble("weight", 0d);

        return item;
    }

    public static ArrayList<SeasonWeek> fromJson(JSONArray array) {
        ArrayList<SeasonWeek> items = new ArrayList<SeasonWeek>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Non-object entries throw and are skipped; the rest are kept.
                    SeasonWeek item = fromJson(array.getJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                } catch (JSONException e) {

                }
            }
        }
        return items;
    }
}
