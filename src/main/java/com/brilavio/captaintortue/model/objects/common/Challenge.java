package com.brilavio.captaintortue.model.objects.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.misc.DateFormat;
import com.brilavio.captaintortue.model.objects.workshops.Season;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A season challenge value tied to a season code, stored in the challenges table.
 */
public class Challenge {
    //object_fields
    public int id;
    public int challenge;
    public String seasonCode = "";

    //columns_for_db
    public static final String table_name = "challenges";
    public static final String column_id = "_id";
    public static final String column_challenge = "current_season_challenge";
    public static final String column_seasonCode = "season_code";

    /**
     * The id is not read from JSON and stays 0; it is assigned by the database on insert.
     */
    private static Challenge fromJson(JSONObject jsonObject) {
        Challenge item = new Challenge();

        item.challenge = jsonObject.optInt("challenge", 0);
        item.seasonCode = jsonObject.optString("season_code", "");

        return item;
    }

    /**
     * A null array gives an empty list; entries that are not JSON objects are skipped without
     * notice.
     */
    public static ArrayList<Challenge> fromJson(JSONArray array) {
        ArrayList<Challenge> itemArrayList = new ArrayList<>();
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Challenge oneItem = fromJson(array.getJSONObject(i));
                    if (null != oneItem) {
                        itemArrayList.add(oneItem);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return itemArrayList;
    }

    public static String createTable() {
        String sqlCreate = "CREATE TABLE " + Challenge.table_name + " (" +
                Challenge.column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                Challenge.column_challenge + " INTEGER NOT NULL , " +
                Challenge.column_seasonCode + " TEXT NOT NULL " +
                ")";
        return sqlCreate;
    }

    public static String dropTable() {
        String sqlDrop = "DROP TABLE IF EXISTS " + Challenge.table_name;

        return sqlDrop;
    }

    public static ArrayList<String> onUpgrade(int oldVersion) {
        ArrayList<String> ret = new ArrayList<>();
        // The table was added in database version 2, so only databases older than that need it
        // created.
        if(oldVersion < 2) {
            ret.add(createTable()); //creating a new table
        }
        return ret;
    }

    /**
     * Construct the ContentValues using the given object
     *
     * @param item current object with data
     * @return created ContentValues
     * @see ContentValues
     */
    public static ContentValues getContentValues(Challenge item) {
        // The id is omitted so that an insert gets an autoincremented _id; use
        // getContentValuesWithId to keep an existing id.
        ContentValues values = new ContentValues();

        values.put(Challenge.column_challenge, item.challenge);
        values.put(Challenge.column_seasonCode, item.seasonCode);

        return values;
    }

    /**
     * Construct the ContentValues using the given object, including the id
     *
     * @param item current object with data
     * @return created ContentValues
     * @see ContentValues
     */
    public static ContentValues getContentValuesWithId(Challenge item) {
        ContentValues values = getContentValues(item);

        values.put(Challenge.column_id, item.id);

        return values;
    }



    /**
     * Get the Challenge from the current line in cursor
     *
     * @param cursor the cursor to extract
     * @return newly created Challenge
     */
    public static Challenge get(Cursor cursor) {
        Challenge item = new Challenge();

        int index = 0;

        // Reads by position: the query must return _id, current_season_challenge and season_code
        // in that order.
        item.id = cursor.getInt(index++);
        item.challenge = cursor.getInt(index++);
        item.seasonCode = cursor.getString(index++);

        return item;
    }

    /**
     * Get the list of Challenges from the current cursor
     *
     * @param cursor the cursor to extract
     * @return ArrayList with the list, empty if cursor is closed or empty
     */
    public static ArrayList<Challenge> getList(Cursor cursor) {
        ArrayList<Challenge> list = new ArrayList<>();

        // Iterates from the cursor's current position, so rows already passed are not included.
        while (cursor.moveToNext()) {
            list.add(get(cursor));
        }

        return list;
    }

    public Challenge() {

    }

    public static Map<String, Object> getParamsForSave(Challenge currentChallenge, Season currentSeason, String cuno) {
        Map<String, Object> param = new HashMap<>();
        param.put("challenge", currentChallenge.challenge);
        param.put("season_code", currentSeason.seasonCode);
        // The season start date is stored as yyyyMMdd and is sent in the yyyy-MM-dd HH:mm:ss
        // layout.
        param.put("season_start_date", DatesHelper.reformatStringDate(currentSeason.startDate, DateFormat.yyyyMMdd, DateFormat.yyyyMMddHHmmssSEP));
        param.put("cuno", cuno);

        return param;
    }
}
