/*
 * Defines the SQLite schema for two tables. CALLS holds logged calls with number, name, formatted
 * time text and message. MESSAGE holds reply texts with a creation time in milliseconds and an
 * editable flag. When the database is first created, four built-in messages are seeded with ids 0
 * to 3, editable 0 and one shared timestamp. The table and column constants are the names
 * DBManager and CallReceiver use in their queries.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * The two table names are also the cases that DBManager.fetch switches on.
     */
    static final String TABLE_NAME_CALLS = "CALLS";
    static final String TABLE_NAME_MESSAGE = "MESSAGE";

    static final String _ID = "_id";
    static final String NAME = "name";
    static final String NUMBER = "number";
    static final String TIME = "time";
    static final String MESSAGE = "message";
    static final String EDITABLE = "editable";

    private static final String DB_NAME = "DND_RECEIVED_CALLS.DB";
    /**
     * Raising this triggers onUpgrade, which erases all logged calls and added messages.
     */
    private static final int DB_VERSION = 1;
    /**
     * In CALLS, time is TEXT because CallReceiver stores a formatted string, and number must be
     * non-null.
     */
    private static final String CREATE_TABLE_CALLS = "create table " + TABLE_NAME_CALLS + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NUMBER + " TEXT NOT NULL, " + NAME + " TEXT, "
            + TIME + " TEXT NOT NULL, " + MESSAGE + " TEXT );";

    /**
     * In MESSAGE, time is INTEGER milliseconds and is the column fetch sorts messages by. Editable
     * defaults to 0.
     */
    private static final String CREATE_TABLE_MESSAGE = "create table " + TABLE_NAME_MESSAGE + "(" + _ID+
            " INTEGER PRIMARY KEY AUTOINCREMENT, " + MESSAGE + " TEXT NOT NULL, " + TIME + " INTEGER, "
            + EDITABLE + " INTEGER DEFAULT 0 );";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CALLS);
        db.execSQL(CREATE_TABLE_MESSAGE);
        // A single Calendar is used, so all four seeded rows get the same time and fetch's time
        // ordering can't tell them apart.
        Calendar calendar = Calendar.getInstance();
        // The Java \' is a plain quote, so the SQL gets '' and that is an escaped apostrophe
        // inside the literal. Because ids 0 to 3 are set explicitly, AUTOINCREMENT hands out 4
        // next.
        db.execSQL("insert into " + TABLE_NAME_MESSAGE + "(_id,message,editable,time) VALUES (0," + " 'I\''ll call you later', " + 0 + ", " + calendar.getTimeInMillis() + ")");
        db.execSQL("insert into " + TABLE_NAME_MESSAGE + "(_id,message,editable,time) VALUES (1," + " 'Can\''t talk now. Call me later', " + 0 + ", " + calendar.getTimeInMillis() + ")");
        db.execSQL("insert into " + TABLE_NAME_MESSAGE + "(_id,message,editable,time) VALUES (2," + " 'I\''m busy. Call you later', " + 0 + ", " + calendar.getTimeInMillis() + ")");
        db.execSQL("insert into " + TABLE_NAME_MESSAGE + "(_id,message,editable,time) VALUES (3," + " 'In a meeting.', " + 0 + ", " + calendar.getTimeInMillis() + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped, so onCreate can create them again with the built-in messages.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CALLS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGE);
        onCreate(db);
    }
}
