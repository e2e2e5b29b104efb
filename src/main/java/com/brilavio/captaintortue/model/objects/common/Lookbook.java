/*
 * Maps a lookbook entry between server JSON, a local SQLite table and an in-memory object whose
 * country list comes from AvailableForCountry. fromJson parses one object or a whole array,
 * getContentValues turns a model into a row, and get reads a row back by column position. Because
 * get reads by position, the column order in createTable, the ALTER order in onUpgrade and the
 * indices in get must all stay in step. getLocalizedTitle picks the title for the device language
 * and falls back to the base title.
 */
package com.brilavio.captaintortue.model.objects.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.games.AvailableForCountry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lookbook extends AvailableForCountry {


    // region Members
    public static final String table_name = "lookbooks";
    /**
     * Keeps the key column named _id, the name Android's cursor adapters expect.
     */
    public static final String column_id = BaseColumns._ID;
    public static final String column_title = "title";
    public static final String column_subTitle = "sub_title";
    public static final String column_picture = "picture";
    public static final String column_externalUrl = "external_url";
    public static final String column_isActive = "is_active";
    public static final String column_countryCodes = "country_codes";
    public static final String column_orderNumber = "order_number";
    public static final String column_titleFr = "title_fr";
    public static final String column_titleEn = "title_en";
    public static final String column_titleDe = "title_de";
    public static final String column_titleEs = "title_es";


    public int id;
    public String title = "";
    public String subTitle = "";
    public String picture = "";
    public String externalUrl = "";
    /**
     * Stored in an INTEGER column; a missing JSON value reads as 0.
     */
    public int isActive = 0;
    public int orderNumber = 0;
    public String titleFr = "";
    public String titleEn = "";
    public String titleDe = "";
    public String titleEs = "";
    // endregion


    // region Json
    public static Lookbook fromJson(JSONObject object) {
        // subTitle is never read from JSON, so a parsed model keeps its empty default, which still
        // satisfies the NOT NULL column.
        Lookbook model = new Lookbook();
        model.id = object.optInt("id", 0);
        model.title = object.optString("title", "");
        model.picture = object.optString("picture", "");
        // The JSON keys differ from the column names: pdf_url fills externalUrl and order fills
        // orderNumber.
        model.externalUrl = object.optString("pdf_url", "");
        model.isActive = object.optInt("is_active", 0);
        // The countries value is read as text and handed to CommonHelper.jsonToArray; null is
        // passed when the key is absent.
        model.countryCodes = CommonHelper.jsonToArray(object.optString("countries", null));
        model.orderNumber = object.optInt("order", 0);
        model.titleFr = object.optString("title_fr", "");
        model.titleEn = object.optString("title_en", "");
        model.titleDe = object.optString("title_de", "");
        model.titleEs = object.optString("title_es", "");
        return model;
    }

    public static ArrayList<Lookbook> fromJson(JSONArray array) {
        ArrayList<Lookbook> list = new ArrayList<>();
        // A null array gives an empty list, not an exception.
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                // An element that isn't a JSON object throws JSONException and is skipped, so one
                // bad entry doesn't drop the rest of the list.
                try {
                    Lookbook model = Lookbook.fromJson(array.getJSONObject(i));
                    if (model != null) {
                        list.add(model);
                    }
                } catch (JSONException e) {
                }
            }
        return list;
    }
    // endregion


    // region Db
    @SuppressWarnings("StringBufferReplaceableByString")
    public static String createTable() {
        // The column order built here sets the positions that get reads with getInt and getString.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(table_name).append(" (");
        builder.append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT ");
        builder.append(", ").append(column_title).append(" TEXT NOT NULL ");
        builder.append(", ").append(column_subTitle).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_picture).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_externalUrl).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_isActive).append(" INTEGER NOT NULL ");
        builder.append(",  ").append(column_countryCodes).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_orderNumber).append(" INTEGER NOT NULL ");
        builder.append(",  ").append(column_titleFr).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_titleEn).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_titleDe).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_titleEs).append(" TEXT NOT NULL ");
        builder.append(")");
        return builder.toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ContentValues getContentValues(Lookbook model) {
        ContentValues values = new ContentValues();
        // The id from the server is written as the row key, so local rows keep the same id as the
        // JSON.
        values.put(column_id, model.id);
        values.put(column_title, model.title);
        values.put(column_subTitle, model.subTitle);
        values.put(column_picture, model.picture);
        values.put(column_externalUrl, model.externalUrl);
        values.put(column_isActive, model.isActive);
        // The list is stored as a single TEXT value and turned back into a list by
        // CommonHelper.stringToArray in get.
        values.put(column_countryCodes, CommonHelper.arrayToString(model.countryCodes));
        values.put(column_orderNumber, model.orderNumber);
        values.put(column_titleFr, model.titleFr);
        values.put(column_titleEn, model.titleEn);
        values.put(column_titleDe, model.titleDe);
        values.put(column_titleEs, model.titleEs);
        return values;
    }

    public static Lookbook get(Cursor cursor) {
        Lookbook model = new Lookbook();
        // Reads by index, so the cursor must return every column in createTable order, as SELECT *
        // does. The columns that onUpgrade adds are appended in that same order, so upgraded
        // tables line up too.
        model.id = cursor.getInt(0);
        model.title = cursor.getString(1);
        model.subTitle = cursor.getString(2);
        model.picture = cursor.getString(3);
        model.externalUrl = cursor.getString(4);
        model.isActive = cursor.getInt(5);
        model.countryCodes = CommonHelper.stringToArray(cursor.getString(6));
        model.orderNumber = cursor.getInt(7);
        model.titleFr = cursor.getString(8);
        model.titleEn = cursor.getString(9);
        model.titleDe = cursor.getString(10);
        model.titleEs = cursor.getString(11);
        return model;
    }

    public static ArrayList<Lookbook> getList(Cursor cursor) {
        ArrayList<Lookbook> list = new ArrayList<>();
        // moveToNext starts from the cursor's current position, so a fresh cursor yields every
        // row. The cursor isn't closed here.
        while (cursor.moveToNext()) {
            list.add(get(cursor));
        }
        return list;
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();
        // Only databases older than version 2 get statements. For example, oldDbVersion 1 yields
        // the seven ALTERs below, and 2 or higher yields an empty list.
        if (oldDbVersion < 2) {
            // SQLite won't add a NOT NULL column to a table that has rows unless the column has a
            // non-null DEFAULT, hence 0 and '' on every ALTER.
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER NOT NULL DEFAULT 0", table_name, column_isActive));
            ret.add(String.format("ALTER TABLE %s ADD %s TEXT NOT NULL DEFAULT ''", table_name, column_countryCodes));
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER NOT NULL DEFAULT 0", table_name, column_orderNumber));
            ret.add(String.format("ALTER TABLE %s ADD %s TEXT NOT NULL DEFAULT ''", table_name, column_titleFr));
            ret.add(String.format("ALTER TABLE %s ADD %s TEXT NOT NULL DEFAULT ''", table_name, column_titleEn));
            ret.add(String.format("ALTER TABLE %s ADD %s TEXT NOT NULL DEFAULT ''", table_name, column_titleDe));
            ret.add(String.format("ALTER TABLE %s ADD %s TEXT NOT NULL DEFAULT ''", table_name, column_titleEs));
        }
        return ret;
    }
    // endregion


    // region Methods
    public String getLocalizedTitle() {
        String ret;

        // 1 = French, 3 = German, 4 = Spanish, anything else falls back to English
        switch (DeviceHelper.getDigitaliaLocalizationCode()) {
            case 1:
                ret = titleFr;
                break;
            case 3:
                ret = titleDe;
                break;
            case 4:
                ret = titleEs;
                break;
            default:
                ret = titleEn;
                break;
        }

        // An empty localized title, or one holding the text "null", falls back to the base title.
        if (TextUtils.isEmpty(ret) || ret.equalsIgnoreCase("null")) {
            ret = title;
        }

        // Turns each two-character sequence backslash-n into a real line break. For example, the
        // stored text Spring\nSummer comes out as two lines.
        return ret.replaceAll("\\\\n", "\\\n");
    }
    // endregion
}
