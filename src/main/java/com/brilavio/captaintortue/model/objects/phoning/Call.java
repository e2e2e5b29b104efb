/*
 * Maps one row of the calls table to and from a Call object: createTable and dropTable give the
 * SQL, getContentValues builds insert or update values, and get and getList read rows back. Each
 * row ties a hostess cuno and a season code to a call counter.
 */
package com.brilavio.captaintortue.model.objects.phoning;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class Call {
    public static final String table_name = "calls";

    public static final String column_id = "_id";
    public static final String column_hostessCuno = "hostess_cuno";
    public static final String column_seasonCode = "season_code";
    public static final String column_callCount = "call_count";

    public int id;
    public String hostessCuno;
    public String seasonCode;
    public int callCount = 0;

    /**
     * DB actions
     */
    public static String createTable() {
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_hostessCuno).append(" TEXT NOT NULL , ")
                .append(column_seasonCode).append(" TEXT NOT NULL , ")
                .append(column_callCount).append(" INTEGER NOT NULL ")
                .append(")")
                .toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    /**
     * Returns no statements for any version, so upgrades leave the calls table as it is.
     */
    public static ArrayList<String> onUpgrade(int version) {
        ArrayList<String> queries = new ArrayList<String>();

        return queries;
    }

    /**
     * Content values
     */
    public static ContentValues getContentValues(Call call) {
        // The id is left out, so on insert SQLite assigns it through AUTOINCREMENT and any id set
        // on the object is ignored here.
        ContentValues contentValues = new ContentValues();

        contentValues.put(column_hostessCuno, call.hostessCuno);
        contentValues.put(column_seasonCode, call.seasonCode);
        contentValues.put(column_callCount, call.callCount);

        return contentValues;
    }

    /**
     * DB
     */
    public static Call get(Cursor cursor) {
        // Reads by position, not by name, so the cursor must list the columns in table order: id,
        // hostess cuno, season code, count.
        int index = 0;
        Call call = new Call();
        call.id = cursor.getInt(index++);
        call.hostessCuno = cursor.getString(index++);
        call.seasonCode = cursor.getString(index++);
        call.callCount = cursor.getInt(index++);

        return call;
    }

    public static ArrayList<Call> getList(Cursor cursor) {
        ArrayList<Call> calls = new ArrayList<Call>();
        // moveToNext advances before the first read, so a cursor already sitting on a row would
        // skip that row; a cursor at its start yields every row.
        while (cursor.moveToNext()) {
            calls.add(get(cursor));
        }

        return calls;
    }
}
