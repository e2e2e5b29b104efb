/*
 * Questions belonging to a game through gameId, parsed from server JSON, stored in the SQLite
 * "questions" table and read back by column index. fromJson maps server keys, some of them
 * renamed, into fields, and getContentValues writes every column, including the server id.
 * onUpgrade adds the three columns introduced in schema version 3.
 */
package com.brilavio.captaintortue.model.objects.games;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    //region Enums
    public static final int QUESTION_TEXTS = 1;
    public static final int QUESTION_IMAGES = 2;
    public static final int QUESTION_INPUT = 3;
    //endregion

    //region Variables
    public static final String table_name = "questions";
    public static final String column_id = "id";
    public static final String column_title = "title";
    public static final String column_description = "description";
    public static final String column_gameId = "game_id";
    public static final String column_typeId = "type_id";
    public static final String column_questionNumber = "question_number";
    public static final String column_maxNumAnswers = "max_num_answers";
    public static final String column_isSorted = "is_sorted";

    public int id;
    public String title = "";
    public String description = "";
    public int gameId;
    public int typeId;
    public int questionNumber;
    public int maxNumAnswers;
    public int isSorted;
    //endregion

    //region Functions
    public static Question fromJson(JSONObject json) {
        Question ret = new Question();

        ret.id = json.optInt("id", 0);
        ret.title = json.optString("title", "");
        ret.description = json.optString("description", "");
        // Server key names differ from the columns: "id_game" fills gameId and "id_type" fills
        // typeId.
        ret.gameId = json.optInt("id_game", 0);
        ret.typeId = json.optInt("id_type", 0);
        ret.questionNumber = json.optInt("question_number", 0);
        ret.maxNumAnswers = json.optInt("max_num_answers", 0);
        // Kept as an int that is 0 when the key is absent, so getContentValues always has a value
        // for the NOT NULL is_sorted column.
        ret.isSorted = json.optInt("is_sorted", 0);

        return ret;
    }

    public static ArrayList<Question> fromJson(JSONArray jsonArr) {

        ArrayList<Question> questions = new ArrayList<>();

        if (jsonArr != null) {

            for (int i = 0; i < jsonArr.length(); ++i) {
                try {
                    // An element that is not a JSON object throws and is left out; the other
                    // questions are still returned.
                    Question question = Question.fromJson(jsonArr.getJSONObject(i));
                    if (question != null) {
                        questions.add(question);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return questions;

    }
    //endregion

    //region Database

    public static String createTable() {
        // The last three columns are in the order onUpgrade appends them, so get's indexes 5 to 7
        // point at the same data on new and upgraded tables.
        return "CREATE TABLE " + table_name + " ("
                + column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_title + " TEXT NOT NULL , "
                + column_description + " TEXT NOT NULL , "
                + column_gameId + " INTEGER , "
                + column_typeId + " INTEGER , "
                + column_questionNumber + " INTEGER , "
                + column_maxNumAnswers + " INTEGER , "
                + column_isSorted + " INTEGER NOT NULL"
                + ")";
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ContentValues getContentValues(Question question) {
        ContentValues ret = new ContentValues();

        // Writing the server id replaces the AUTOINCREMENT value, keeping local and server ids
        // equal.
        ret.put(column_id, question.id);
        ret.put(column_title, question.title);
        ret.put(column_description, question.description);
        ret.put(column_gameId, question.gameId);
        ret.put(column_typeId, question.typeId);
        ret.put(column_questionNumber, question.questionNumber);
        ret.put(column_maxNumAnswers, question.maxNumAnswers);
        ret.put(column_isSorted, question.isSorted);

        return ret;
    }

    public static Question get(Cursor cursor) {
        Question ret = new Question();

        // Columns are read by position, so a query must return them in createTable order.
        ret.id = cursor.getInt(0);
        ret.title = cursor.getString(1);
        ret.description = cursor.getString(2);
        ret.gameId = cursor.getInt(3);
        ret.typeId = cursor.getInt(4);
        ret.questionNumber = cursor.getInt(5);
        ret.maxNumAnswers = cursor.getInt(6);
        ret.isSorted = cursor.getInt(7);

        return ret;
    }

    public static ArrayList<Question> getList(Cursor cursor) {
        ArrayList<Question> ret = new ArrayList<>();

        // Consumes the cursor to its end without closing it.
        while (cursor.moveToNext()) {
            Question question = Question.get(cursor);
            ret.add(question);
        }

        return ret;
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        // Below version 3, three ALTER statements are returned in createTable order; version 3 or
        // later gets an empty list.
        if (oldDbVersion < 3) {
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER ", table_name, column_questionNumber));
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER ", table_name, column_maxNumAnswers));
            // SQLite refuses to add a NOT NULL column without a non-null default, so existing rows
            // receive 0 here.
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER NOT NULL DEFAULT 0", table_name, column_isSorted));
        }

        return ret;
    }
    //endregion

}
