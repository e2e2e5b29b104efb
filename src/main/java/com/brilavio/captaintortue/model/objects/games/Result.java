/*
 * Holds one recorded answer of a game (game, question and answer ids, an order number and free
 * text) and moves it between several forms: SQLite rows through createTable, getContentValues and
 * get/getList, Android Parcels through writeToParcel and the Parcel constructor, and a
 * string-valued parameter map through getParamsForSave. Schema changes for older databases come
 * from onUpgrade. It adds its columns in the same order that createTable declares them, so the
 * positional reads in get fit both fresh and upgraded tables.
 */
package com.brilavio.captaintortue.model.objects.games;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Result implements Parcelable {
    public static final String table_name = "results";
    public static final String column_gameId = "game_id";
    public static final String column_questionId = "question_id";
    public static final String column_answerId = "answer_id";
    public static final String column_orderAnswer = "order_answer";
    public static final String column_answerText = "answer_text";

    public int gameId;
    public int questionId;
    public int answerId;
    public int orderAnswer;
    /**
     * Defaults to empty so a Result built with the no-arg constructor still fits the NOT NULL text
     * column.
     */
    public String answerText = "";

    public Result() {} // create empty constructor

    public Result(int gameId, int questionId, int answerId, int orderAnswer, String answerText) {
        this.gameId = gameId;
        this.questionId = questionId;
        this.answerId = answerId;
        this.orderAnswer = orderAnswer;
        this.answerText = answerText;
    }

    /**
     * Reads back the five strings from writeToParcel in the same order and parses the four ids
     * from them; a non-numeric entry makes parseInt throw NumberFormatException.
     */
    public Result(Parcel in) {
        String[] data = new String[5];

        in.readStringArray(data);
        this.gameId = Integer.parseInt(data[0]);
        this.questionId = Integer.parseInt(data[1]);
        this.answerId = Integer.parseInt(data[2]);
        this.orderAnswer = Integer.parseInt(data[3]);
        this.answerText = data[4];
    }
    // create table
    public static String createTable() {
        // There is no primary key or unique constraint, so several rows for the same game and
        // question can coexist; the column order here is what the indices 0 to 4 in get rely on.
        return String.format("CREATE TABLE %1$s (%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL," +
                        " %4$s INTEGER NOT NULL,  %5$s INTEGER NOT NULL,  %6$s TEXT NOT NULL);",
                table_name, column_gameId, column_questionId, column_answerId, column_orderAnswer, column_answerText);
    }
    // drop table
    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }
    // insert
    public static ContentValues getContentValues(Result item) {
        ContentValues cv = new ContentValues();
        cv.put(column_gameId, item.gameId);
        cv.put(column_questionId, item.questionId);
        cv.put(column_answerId, item.answerId);
        cv.put(column_orderAnswer, item.orderAnswer);
        cv.put(column_answerText, item.answerText);
        return cv;
    }
    // get
    public static Result get(Cursor cursor) {
        Result item = new Result();

        // Reads by position, so the cursor must return the columns in table order, as SELECT *
        // does; a different projection shifts every field.
        item.gameId = cursor.getInt(0);
        item.questionId = cursor.getInt(1);
        item.answerId = cursor.getInt(2);
        item.orderAnswer = cursor.getInt(3);
        item.answerText = cursor.getString(4);

        return item;
    }
    // get list
    public static ArrayList<Result> getList(Cursor cursor) {
        ArrayList<Result> items = new ArrayList<>();

        // Starts from the cursor's current position, so a fresh cursor that sits before the first
        // row yields every row; the cursor is left open for the caller.
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }
    // parcelable
    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ints go out as decimal strings so the whole object travels as one String array, and
        // the Parcel constructor must read the same five slots in this order.
        dest.writeStringArray(new String[] {
                Integer.toString(this.gameId),
                Integer.toString(this.questionId),
                Integer.toString(this.answerId),
                Integer.toString(this.orderAnswer),
                this.answerText
        });
    }

    /**
     * Get params for saving a result
     *
     * @param item Result
     * @param cuno String
     *
     * @return Map<String, Object>
     */
    public static Map<String, Object> getParamsForSave(final Result item, final String cuno) {
        // Builds an anonymous HashMap subclass filled in its initializer; each int becomes its
        // decimal string (gameId 12 gives "12"), and cuno is passed through unchanged.
        return new HashMap<String, Object>() {{
            put("cuno", cuno);
            put("id_game", Integer.toString(item.gameId));
            put("id_question", Integer.toString(item.questionId));
            put("id_answer", Integer.toString(item.answerId));
            put("order_answer", Integer.toString(item.orderAnswer));
            put("answer_text", item.answerText);
        }};

    }
    // update db script
    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        // The checks are cumulative: an old version of 2 gets both statements, 4 gets only the
        // answer_text column, and 6 or higher gets an empty list; the defaults fill existing rows
        // so NOT NULL holds.
        if (oldDbVersion < 3) {
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s INTEGER NOT NULL DEFAULT 0",
                    Result.table_name, Result.column_orderAnswer));
        }

        if (oldDbVersion < 6) {
            ret.add(String.format("ALTER TABLE %1$s ADD %2$s TEXT NOT NULL DEFAULT ''",
                    Result.table_name, Result.column_answerText));
        }

        return ret;
    }
}
