/*
 * Wraps DBHelper for the app's reads and writes. open() builds a helper and gets a writable
 * database. The insert, fetch, update, delete and lookup methods then run on that database, and
 * close() closes the helper. open() must come first, since the database field is null until then.
 * Each open() builds a new helper. There is one insert overload per table. fetch hands back a
 * cursor already on its first row, and the caller must close it.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private DBHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;

    public DBManager(Context c) {
        this.context = c;
    }

    /**
     * Returns this so construction and opening can be chained.
     */
    public DBManager open() throws SQLException{
        dbHelper = new DBHelper(context);
        // On first use this creates the file and runs onCreate, and on a version change it runs
        // onUpgrade.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Must follow open(), since dbHelper is null before it.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * The CALLS overload, where time is already formatted text.
     */
    void insert(String tableName, String name, String number, String time, String message) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DBHelper.NAME, name);
        contentValue.put(DBHelper.NUMBER, number);
        contentValue.put(DBHelper.TIME, time);
        contentValue.put(DBHelper.MESSAGE, message);
        // A failed insert, such as one with a null number into the NOT NULL column, returns -1
        // rather than throwing.
        database.insert(tableName, null, contentValue);
    }

    /**
     * The MESSAGE overload, where time is epoch milliseconds and sets the message's place in
     * fetch's ordering.
     */
    void insert(String tableName, String message, int editable, long time) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DBHelper.MESSAGE, message);
        contentValue.put(DBHelper.EDITABLE, editable);
        contentValue.put(DBHelper.TIME, time);
        database.insert(tableName, null, contentValue);
    }

    /**
     * Any table name other than the two constants returns null.
     */
    Cursor fetch(String tableName) {
        String[] columns = null;
        Cursor cursor = null;
        switch (tableName) {
            case DBHelper.TABLE_NAME_CALLS:
                columns = new String[]{DBHelper._ID, DBHelper.NUMBER, DBHelper.NAME, DBHelper.TIME, DBHelper.MESSAGE};
                // Calls come newest first: the id grows with each logged call.
                cursor = database.query(tableName, columns, null, null, null, null, DBHelper._ID + " DESC");
                break;
            case DBHelper.TABLE_NAME_MESSAGE:
                columns = new String[]{DBHelper._ID, DBHelper.MESSAGE, DBHelper.EDITABLE};
                // Messages come oldest first by creation time.
                cursor = database.query(tableName, columns, null, null, null, null, DBHelper.TIME + " ASC");
                break;
        }

        if (cursor != null) {
            // A cursor on an empty result is still returned, with moveToFirst false and getCount
            // 0.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Sets the name on every row with this number and returns the count. For example, three logged
     * calls from one number return 3.
     */
    int update(String tableName, String number, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.NAME, name);
        return database.update(tableName, contentValues, "number = ?", new String[]{number});
    }

    void delete(String tableName, long _id) {
        // The id is a long, so appending it needs no quoting.
        database.delete(tableName, DBHelper._ID + "=" + _id, null);
    }

    void deleteAll(String tableName) {
        // All rows are removed but the table stays. SQLite's AUTOINCREMENT counter isn't reset, so
        // new ids continue above the old ones.
        database.execSQL("delete from " + tableName);
    }

    boolean checkIfRecordExist(String tableName, String columnToSearch, String columnValue) {
        // "= NULL" never matches a row
        if (columnValue == null) {
            return false;
        }
        // Table and column are concatenated into the SQL and only the value is bound, so callers
        // pass the DBHelper constants.
        String selectString = "Select * from " + tableName + " where " + columnToSearch + " = ?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectString, new String[]{columnValue});
            // A count above zero means at least one row matches.
            if (cursor.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
