/*
 * Games built from server JSON, stored in the SQLite "games" table and filtered through the
 * inherited country, position and brand checks. The three code lists arrive as JSON text and are
 * held as String arrays. They go to the database as strings written by CommonHelper.arrayToString
 * and come back through CommonHelper.stringToArray, so those two formats must stay in step. get
 * reads columns by index in createTable order, and onUpgrade appends the columns added in schema
 * version 3.
 */
package com.brilavio.captaintortue.model.objects.games;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.misc.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game extends AvailableForCountryPositionBrands {

    //region Variables
    public static final String table_name = "games";
    public static final String column_id = "id";
    public static final String column_title = "title";
    public static final String column_subTitle = "sub_title";
    public static final String column_description = "description";
    public static final String column_picture = "picture";
    public static final String column_countryCodes = "country_codes";
    public static final String column_positionCodes = "position_codes";
    public static final String column_brandCodes = "brand_codes";
    public static final String column_showAnswerText = "show_answer_text";
    public static final String column_answerText = "answer_text";
    public static final String column_gameNumber = "game_number";
    public static final String column_isActive = "is_active";

    public int id;
    public String title = "";
    public String subTitle = "";
    public String description = "";
    public String picture = "";
    public boolean showAnswerText;
    public String answerText = "";
    public int gameNumber;
    /**
     * Kept as the raw integer from JSON or the database rather than a boolean; a missing JSON
     * value becomes 0.
     */
    public int isActive;
    //endregion

    //region Functions
    public static Game fromJson(JSONObject json) {
        Game ret = new Game();

        ret.id = json.optInt("id", 0);
        ret.title = json.optString("title", "");
        // The server sends "subtitle" while the column is "sub_title".
        ret.subTitle = json.optString("subtitle", "");
        ret.description = json.optString("description", "");
        ret.picture = json.optString("picture", "");
        // A missing key passes null to CommonHelper.jsonToArray, so that helper decides what the
        // availability checks see when codes are absent.
        ret.countryCodes = CommonHelper.jsonToArray(json.optString("country_codes", null));
        ret.positionCodes = CommonHelper.jsonToArray(json.optString("position_codes", null));
        ret.brandCodes = CommonHelper.jsonToArray(json.optString("brand_codes", null));
        // JSON true or any nonzero number turns it on: 1 gives true, while 0 or a missing key
        // gives false.
        ret.showAnswerText = json.optBoolean("show_answer_text", false) || json.optInt("show_answer_text", 0) != 0;
        ret.answerText = json.optString("answer_text", "");
        ret.gameNumber = json.optInt("game_number", 0);
        ret.isActive = json.optInt("is_active", 0);

        return ret;
    }

    public static ArrayList<Game> fromJson(JSONArray jsonArr) {

        ArrayList<Game> games = new ArrayList<>();

        if (jsonArr != null) {

            for (int i = 0; i < jsonArr.length(); ++i) {
                try {
                    // A malformed element throws and is skipped by the empty catch; parsing
                    // continues with the next index.
                    Game game = Game.fromJson(jsonArr.getJSONObject(i));
                    if (game != null) {
                        games.add(game);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return games;

    }
    //endregion

    //region Database

    public static String createTable() {
        // gameNumber and isActive are the last two columns here, in the same order onUpgrade
        // appends them, so index-based reads work on both fresh and upgraded tables.
        return "CREATE TABLE " + table_name + " ("
                + column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_title + " TEXT NOT NULL , "
                + column_subTitle + " TEXT NOT NULL , "
                + column_description + " TEXT NOT NULL , "
                + column_picture + " TEXT NOT NULL , "
                + column_countryCodes + " TEXT NOT NULL, "
                + column_positionCodes + " TEXT NOT NULL, "
                + column_brandCodes + " TEXT NOT NULL, "
                + column_showAnswerText + " INTEGER NOT NULL, "
                + column_answerText + " TEXT NOT NULL, "
                + column_gameNumber + " INTEGER, "
                + column_isActive + " INTEGER"
                + ")";
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ContentValues getContentValues(Game game) {
        ContentValues ret = new ContentValues();

        // The server id is stored as given, overriding AUTOINCREMENT, so local ids match server
        // ids.
        ret.put(column_id, game.id);
        ret.put(column_title, game.title);
        ret.put(column_subTitle, game.subTitle);
        ret.put(column_description, game.description);
        ret.put(column_picture, game.picture);
        ret.put(column_countryCodes, CommonHelper.arrayToString(game.countryCodes));
        ret.put(column_positionCodes, CommonHelper.arrayToString(game.positionCodes));
        ret.put(column_brandCodes, CommonHelper.arrayToString(game.brandCodes));
        // The boolean is written as the project's integer constants; get treats any nonzero stored
        // value as true.
        ret.put(column_showAnswerText, game.showAnswerText ? Constants.BOOLEAN_TRUE_TO_INT : Constants.BOOLEAN_FALSE_TO_INT);
        ret.put(column_answerText, game.answerText);
        ret.put(column_gameNumber, game.gameNumber);
        ret.put(column_isActive, game.isActive);

        return ret;
    }

    public static Game get(Cursor cursor) {
        Game ret = new Game();

        ret.id = cursor.getInt(0);
        ret.title = cursor.getString(1);
        ret.subTitle = cursor.getString(2);
        ret.description = cursor.getString(3);
        ret.picture = cursor.getString(4);
        // Inverse of the arrayToString calls in getContentValues; the availability methods iterate
        // over these arrays.
        ret.countryCodes = CommonHelper.stringToArray(cursor.getString(5));
        ret.positionCodes = CommonHelper.stringToArray(cursor.getString(6));
        ret.brandCodes = CommonHelper.stringToArray(cursor.getString(7));
        ret.showAnswerText = cursor.getInt(8) != 0;
        ret.answerText = cursor.getString(9);
        ret.gameNumber = cursor.getInt(10);
        ret.isActive = cursor.getInt(11);

        return ret;
    }

    public static ArrayList<Game> getList(Cursor cursor) {
        ArrayList<Game> ret = new ArrayList<>();

        // Reads until the end of the cursor, which the caller still has to close.
        while (cursor.moveToNext()) {
            Game game = Game.get(cursor);
            ret.add(game);
        }

        return ret;
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        // Below version 3, two statements are returned, in createTable order. Both columns are
        // nullable with no default, so rows that existed before the upgrade hold NULL in them.
        if (oldDbVersion < 3) {
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER", table_name, column_gameNumber));
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER", table_name, column_isActive));
        }

        return ret;
    }
    //endregion

}
