/*
 * Shared constants for the SQLite database: its file name, schema version, separator and
 * column-type fragments used in table SQL.
 */
package fi.landalor.sittingbreaktimer.dao;

public class General {
    public static final String DATABASE_NAME = "SittingTimer.db";
    public static final int DATABASE_VERSION = 1;
    public static final String COMMA_SEP = ",";
    public static final String TEXT_TYPE = " TEXT";
    public static final String LONG_TYPE = " INTEGER";
}
