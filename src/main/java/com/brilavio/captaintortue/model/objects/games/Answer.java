/*
 * Answer choices for a question, linked by questionId and numbered by answerNumber, parsed from
 * server JSON and stored in the SQLite "answers" table. fromJson maps server keys onto fields, and
 * getContentValues writes every column, including the server id. get reads the columns back by
 * index, and onUpgrade brings tables from older schema versions up to the current columns.
 */
package com.brilavio.captaintortue.model.objects.games;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer {

    //region Variables
    public static final String table_name = "answers";
    public static final String column_id = "id";
    public static final String column_title = "title";
    public static final String column_image = "image";
    public static final String column_isRightAnswer = "is_right_answer";
    public static final String column_questionId = "question_id";
    public static final String column_answerNumber = "answer_number";

    public int id;
    public String title = "";
    public String image = "";
    public boolean isRightAnswer;
    public int questionId;
    public int answerNumber;
    //endregion

    //region Functions
    public static Answer fromJson(JSONObject json) {
        Answer ret = new Answer();

        ret.id = json.optInt("id", 0);
        ret.title = json.optString("title", "");
        // Server keys differ from the column names: "answer_image" fills image and "id_question"
        // fills questionId.
        ret.image = json.optString("answer_image", "");
        // Accepts both encodings. JSON true sets it through optBoolean, and 1 sets it through
        // optInt, because optBoolean returns false for a number; false, 0 or a missing key give
        // false.
        ret.isRightAnswer = json.optBoolean("is_right_answer", false) || json.optInt("is_right_answer", 0) != 0;
        ret.questionId = json.optInt("id_question", 0);
        ret.answerNumber = json.optInt("answer_number", 0);

        return ret;
    }

    public static ArrayList<Answer> fromJson(JSONArray jsonArr) {

        ArrayList<Answer> answers = new ArrayList<>();

        if (jsonArr != null) {

            for (int i = 0; i < jsonArr.length(); ++i) {
                try {
                    // A non-object element throws here and is dropped by the empty catch, while
                    // the remaining elements are still parsed.
                    Answer answer = Answer.fromJson(jsonArr.getJSONObject(i));
                    if (answer != null) {
                        answers.add(answer);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return answers;

    }
    //endregion

    //region Database

    public static String createTable() {
        return "CREATE TABLE " + table_name + " ("
                + column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_title + " TEXT NOT NULL , "
                + column_image + " TEXT NOT NULL , "
                + column_isRightAnswer + " INTEGER , "
                + column_questionId + " INTEGER , "
                + column_answerNumber + " INTEGER "
                + ")";
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ContentValues getContentValues(Answer answer) {
        ContentValues ret = new ContentValues();

        // The server id is written explicitly, so it replaces the autoincrement value and local
        // rows keep the ids sent in the JSON.
        ret.put(column_id, answer.id);
        ret.put(column_title, answer.title);
        ret.put(column_image, answer.image);
        // SQLite stores the boolean as 1 or 0 in the INTEGER column, and get turns it back with !=
        // 0.
        ret.put(column_isRightAnswer, answer.isRightAnswer);
        ret.put(column_questionId, answer.questionId);
        ret.put(column_answerNumber, answer.answerNumber);

        return ret;
    }

    public static Answer get(Cursor cursor) {
        Answer ret = new Answer();

        // Indexes follow createTable order. An upgraded table still matches, because ALTER TABLE
        // appends answer_number last, where createTable also puts it.
        ret.id = cursor.getInt(0);
        ret.title = cursor.getString(1);
        ret.image = cursor.getString(2);
        ret.isRightAnswer = cursor.getInt(3) != 0;
        ret.questionId = cursor.getInt(4);
        ret.answerNumber = cursor.getInt(5);

        return ret;
    }

    public static ArrayList<Answer> getList(Cursor cursor) {
        ArrayList<Answer> ret = new ArrayList<>();

        while (cursor.moveToNext()) {
            Answer answer = Answer.get(cursor);
            ret.add(answer);
        }

        return ret;
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        // Only databases below version 3 lack answer_number: from version 2 one ALTER statement is
        // returned, from 3 or later none.
        if (oldDbVersion < 3) {
            ret.add(String.format("ALTER TABLE %s ADD %s INTEGER ", table_name, column_answerNumber));
        }

        return ret;
    }
    //endregion

}
