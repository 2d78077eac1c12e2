/*
 * Stores incoming notification records as rows of one table in a local SQLite database. The
 * constructor opens a writable connection through the inner open helper and keeps it for the
 * object's lifetime. The helper creates the table on first use. saveRecord then inserts one row
 * per call through that connection. Raising the version makes the helper drop and recreate the
 * table, which discards every stored row.
 */
package com.brirovo.kiddopia;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {

    // databas name and version
    private static final String DATABASE_NAME = "Notification_db";
    private static final int DATABASE_VERSION = 1;

    // table name
    private static final String TABLE_NAME = "notificationtable";

    // table columns
    private static final String KEY_NOT_ID = "not_id";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CHILD_NID = "child_nid";
    private static final String KEY_CHILD_NAME = "child_name";
    private static final String KEY_MESSAGECOUNT = "messagecount";

    private DatabaseOpenHelper openHelper;
    private SQLiteDatabase database;

    // constructor
    public DatabaseHelper(Context context){
        openHelper = new DatabaseOpenHelper(context);
        // Creates the database file and runs onCreate if the file does not exist yet; this disk
        // work happens on the constructing thread.
        database = openHelper.getWritableDatabase();
    }

    /**
     * Builds one row from the arguments and leaves id out, so SQLite assigns the next rowid. Null
     * arguments become NULL columns. messagecount lands in an INTEGER column, so numeric text such
     * as "3" is stored as the integer 3 while other text stays text. insert returns -1 on failure
     * rather than throwing.
     */
    public void saveRecord(String notid, String category, String title, String child_nid, String child_name, String message, String messagecount){

        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_CATEGORY, category);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_CHILD_NID, child_nid);
        contentValues.put(KEY_CHILD_NAME, child_name);
        contentValues.put(KEY_MESSAGE, message);
        contentValues.put(KEY_MESSAGECOUNT, messagecount);
        contentValues.put(KEY_NOT_ID, notid);

        database.insert(TABLE_NAME, null, contentValues);
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper{

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created; id is INTEGER PRIMARY KEY, so it
         * aliases the rowid and fills itself on insert.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //sql statement to create table
            String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NAME + "( "
                    + "id INTEGER PRIMARY KEY , "
                    + KEY_NOT_ID + " TEXT , "
                    + KEY_CATEGORY + " TEXT, "
                    + KEY_TITLE + " TEXT, "
                    + KEY_MESSAGE + " TEXT, "
                    + KEY_CHILD_NID + " TEXT, "
                    + KEY_CHILD_NAME + " TEXT, "
                    + KEY_MESSAGECOUNT + " INTEGER )";

            //create table
            db.execSQL(CREATE_NOTIFICATION_TABLE);
        }

        /**
         * Runs when DATABASE_VERSION exceeds the stored version; rows are not carried over but
         * dropped with the table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            //create new tables
            onCreate(db);
        }
    }
}
