/*
 * Represents a news item and converts it between server JSON, SQLite rows and ContentValues.
 * fromJson reads one object or an array of them. getContentValues and get/getList write and read
 * the table that createTable and onUpgrade define. The country, position and brand code lists are
 * fields of AvailableForCountryPositionBrands, and CommonHelper converts them to and from stored
 * text. get reads columns by index, so its order must match the column order in createTable, and
 * onUpgrade keeps that order by appending the later columns in the same sequence.
 */
package com.brilavio.captaintortue.model.objects.news;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.model.objects.games.AvailableForCountryPositionBrands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends AvailableForCountryPositionBrands {
    public static final String table_name = "news";
    public static final String column_id = "_id";
    public static final String column_createdAt = "created_at";
    public static final String column_updatedAt = "updated_at";
    public static final String column_title = "title";
    public static final String column_description = "description";
    public static final String column_content = "content";
    public static final String column_picture = "picture";
    public static final String column_idLanguage = "id_language";
    public static final String column_isActive= "is_active";
    public static final String column_countryCodes= "country_codes";
    public static final String column_positionCodes= "position_codes";
    public static final String column_brandCodes= "brand_codes";
    public static final String column_newsNumber= "news_number";

    public int id;
    public String createdAt = "";
    public String updatedAt = "";
    public String title = "";
    public String description = "";
    public String content = "";
    public String picture = "";
    public int idLanguage;
    public int isActive;
    public int newsNumber;

    public static News fromJson(JSONObject json) {
        News item = new News();

        // Missing keys fall back to fixed defaults: id 0, every string "", idLanguage 2,
        // newsNumber 0 and isActive 0.
        item.id = json.optInt("id", 0);
        item.createdAt = json.optString("created_at", "");
        item.updatedAt = json.optString("updated_at", "");
        item.title = json.optString("title", "");
        item.description = json.optString("description", "");
        item.content = json.optString("content", "");
        item.picture = json.optString("picture", "");
        item.idLanguage = json.optInt("id_language", 2);
        // Each code list arrives as a string, defaulting to null when absent, and is handed to
        // CommonHelper.jsonToArray, which decides what null or malformed text becomes.
        item.countryCodes = CommonHelper.jsonToArray(json.optString("country_codes", null));
        item.positionCodes = CommonHelper.jsonToArray(json.optString("position_codes", null));
        item.brandCodes = CommonHelper.jsonToArray(json.optString("brand_codes", null));
        item.newsNumber = json.optInt("news_number", 0);
        item.isActive = json.optInt("is_active", 0);

        return item;
    }

    public static ArrayList<News> fromJson(JSONArray jsonArray) {
        ArrayList<News> items = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Entries that are not objects throw JSONException and are skipped, so the
                    // list can be shorter than the array.
                    News item = News.fromJson(jsonArray.getJSONObject(i));

                    if (item != null) {
                        items.add(item);
                    }
                } catch (JSONException ignore) {}
            }
        }

        return items;
    }

    // create table
    public static String createTable() {
        // The column order here fixes the indices 0 to 12 used in get; the extra spaces in the
        // concatenation don't affect the SQL.
        return "CREATE TABLE " + table_name + " " +
                "(" +
                    column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    column_createdAt + " TEXT NOT NULL , " +
                    column_updatedAt + " TEXT NOT NULL , " +
                    column_title + " TEXT NOT NULL , " +
                    " " + column_description + " TEXT NOT NULL , " +
                    " " + column_content + " TEXT NOT NULL , " +
                    " " + column_picture + " TEXT NOT NULL , " +
                    " " + column_idLanguage + " INTEGER NOT NULL , " +
                    " " + column_isActive + " INTEGER NOT NULL" +
                    ", " +
                    // countries
                    column_countryCodes + " TEXT NOT NULL" +
                    ",  " +
                    column_positionCodes + " TEXT NOT NULL" +
                    ",  " +
                    column_brandCodes + " TEXT NOT NULL" +
                    ",  " +
                    column_newsNumber + " INTEGER NOT NULL" +
                " )";
    }
    // drop table
    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }
    // insert
    public static ContentValues getContentValues(News item) {
        ContentValues cv = new ContentValues();
        // The id is put explicitly, so the row keeps the id from the JSON and AUTOINCREMENT does
        // not generate one; inserting an id that already exists conflicts on the primary key.
        cv.put(column_id, item.id);
        cv.put(column_createdAt, item.createdAt);
        cv.put(column_updatedAt, item.updatedAt);
        cv.put(column_title, item.title);
        cv.put(column_description, item.description);
        cv.put(column_content, item.content);
        cv.put(column_picture, item.picture);
        cv.put(column_idLanguage, item.idLanguage);
        cv.put(column_isActive, item.isActive);
        // countries, positions, brands
        cv.put(column_countryCodes, CommonHelper.arrayToString(item.countryCodes));
        cv.put(column_positionCodes, CommonHelper.arrayToString(item.positionCodes));
        cv.put(column_brandCodes, CommonHelper.arrayToString(item.brandCodes));
        // news number
        cv.put(column_newsNumber, item.newsNumber);

        return cv;
    }
    // get
    public static News get(Cursor cursor) {
        News item = new News();

        // Reads by position, so the cursor must return all thirteen columns in table order, as
        // SELECT * does on both fresh and upgraded tables.
        item.id = cursor.getInt(0);
        item.createdAt = cursor.getString(1);
        item.updatedAt = cursor.getString(2);
        item.title = cursor.getString(3);
        item.description = cursor.getString(4);
        item.content = cursor.getString(5);
        item.picture = cursor.getString(6);
        item.idLanguage = cursor.getInt(7);
        item.isActive = cursor.getInt(8);
        item.countryCodes = CommonHelper.stringToArray(cursor.getString(9));
        item.positionCodes = CommonHelper.stringToArray(cursor.getString(10));
        item.brandCodes = CommonHelper.stringToArray(cursor.getString(11));
        item.newsNumber = cursor.getInt(12);

        return item;
    }
    // get list
    public static ArrayList<News> getList(Cursor cursor) {
        ArrayList<News> items = new ArrayList<>();

        // Starts from the cursor's current position, so a fresh cursor yields every row; the
        // cursor is not closed here.
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }
    // update db script
    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        // Databases older than version 2 get the four columns appended in the order that
        // createTable uses, so the indices 9 to 12 in get still line up; the '' defaults let
        // existing rows satisfy NOT NULL.
        if (oldDbVersion < 2) {
            // availability by countries, positions, brands and the news number
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s TEXT NOT NULL DEFAULT ''",
                    News.table_name, News.column_countryCodes));
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s TEXT NOT NULL DEFAULT ''",
                    News.table_name, News.column_positionCodes));
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s TEXT NOT NULL DEFAULT ''",
                    News.table_name, News.column_brandCodes));
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s TEXT NOT NULL DEFAULT ''",
                    News.table_name, News.column_newsNumber));
        }

        return ret;
    }
}
