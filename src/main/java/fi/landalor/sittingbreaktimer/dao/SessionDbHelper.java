/*
 * Creates and versions the SQLite table of recorded sessions, each row holding a text type plus
 * start and end times stored as integers; the helper opens a writable database as soon as it is
 * constructed, so the table is created on first use.
 */
package fi.landalor.sittingbreaktimer.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SessionDbHelper extends SQLiteOpenHelper {
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE session (" +
                    "sessionId INTEGER PRIMARY KEY," +
                    "type" + General.TEXT_TYPE + General.COMMA_SEP +
                    "startTime" + General.LONG_TYPE + General.COMMA_SEP +
                    "endTime" + General.LONG_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS session";

    SQLiteDatabase database;

    public SessionDbHelper(Context parent) {
        super(parent, General.DATABASE_NAME, null, General.DATABASE_VERSION);
        this.database = this.getWritableDatabase();
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Any version change drops the table and recreates it empty, so every stored session is lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
