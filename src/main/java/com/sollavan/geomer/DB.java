/*
 * Wraps one SQLite database with two tables: one of timed position records with a distance, and
 * one of named alarms with coordinates, a radius and on, sound and vibra flags stored as 0 or 1.
 * The inner helper creates both tables and a first default alarm when the database file is new.
 * open must be called before any data method, since each one uses the mDB handle it sets. Cursors
 * returned to callers are theirs to close. The methods with an extra A in their names (AdelRec,
 * getAAllData and the like) work on the alarm table.
 */
package com.sollavan.geomer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB {

    private static final String DB_NAME = "mydb";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases created with the
     * old one.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_TABLE = "mytab";
    private static final String DB_TABLE2 = "myalarm";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME = "Time";
    public static final String COLUMN_LATITUDE = "Latitude";
    public static final String COLUMN_LONGITUDE = "Longitude";
    public static final String COLUMN_DISTANCE = "Distance";
    public static final String COLUMN_START = "Start";
    public static final String COLUMN_RADIUS = "aRadius";
    public static final String COLUMN_SOUND = "aSound";
    public static final String COLUMN_VIBRA = "aVibra";
    public static final String COLUMN_ON = "aOn";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_TXT="txt";
    public static final String COLUMN_IMG="img";

    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // создаем таблицу
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file is new, or from onUpgrade; the default alarm gets a name
            // plus sound and vibra set to 1, leaving coordinates, radius and aOn NULL.
            db.execSQL(DB_CREATE);
            db.execSQL(DB_CREATE2);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NAME, "Будильник №1");
            cv.put(COLUMN_SOUND, 1);
            cv.put(COLUMN_VIBRA, 1);
            db.insert(DB_TABLE2, null, cv);

        }

        // пересоздаем таблицу
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion);
            // Only the timed-record table is dropped before onCreate runs both CREATE statements
            // again.
            db.execSQL("DROP TABLE " + DB_TABLE);
            onCreate(db);
        }
    }

    // создаем таблицу
    private static final String DB_CREATE = "create table " + DB_TABLE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TIME + " integer" + " ," + COLUMN_LATITUDE + " real"
            + "," + COLUMN_LONGITUDE + " real" + "," + COLUMN_DISTANCE + " real" + ");";
    // создаем таблицу2
    private static final String DB_CREATE2 = "create table " + DB_TABLE2 + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_NAME + " text" + " , " + COLUMN_LATITUDE + " real"
            + " , " + COLUMN_LONGITUDE + " real " + ", " + COLUMN_RADIUS + " real " + ", " + COLUMN_ON + " integer "
            + ", " + COLUMN_SOUND + " integer " + ", " + COLUMN_VIBRA + " integer" + ");";

    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    private final Context mCtx;

    public DB(Context ctx) {
        mCtx = ctx;
    }

    // открыть подключение
    public void open() {
        // Each call builds a new helper; getWritableDatabase creates or upgrades the file on first
        // use.
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }

    // закрыть подключение
    public void close() {
        // Guards against close before open; closing the helper also closes mDB, so data methods
        // need another open afterwards.
        if (mDBHelper != null)
            mDBHelper.close();
    }

    // получить все данные из таблицы DB_TABLE. выбираем таблицу
    public Cursor getAllData() {
        // Columns come back in the order listed; the caller must close the cursor.
        return mDB.query(DB_TABLE, new String[] { COLUMN_ID, COLUMN_TIME, COLUMN_LATITUDE, COLUMN_LONGITUDE,
                COLUMN_DISTANCE }, null, null, null, null, null);
    }

    // возвращает кол-во записей из таблицы DB_TABLE. выбираем таблицу
    public int countRec() {
        // Fetches every row only to count them, then closes the cursor before returning.
        Cursor cursor = mDB.query(DB_TABLE, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // добавить запись в БД.
    public void addRec(double lat, double lon, long time, double dist) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_LATITUDE, lat);
        cv.put(COLUMN_LONGITUDE, lon);
        cv.put(COLUMN_TIME, time);
        cv.put(COLUMN_DISTANCE, dist);
        mDB.insert(DB_TABLE, null, cv);
    }

    // удалить запись из БД
    public void delRec(long id) {
        mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
    }

    // удалить все записи из БД
    public void delAllRec() {
        // _id >= 0 matches every row, because autoincrement ids start at 1.
        mDB.delete(DB_TABLE, COLUMN_ID + ">=0", null);
    }

    //***********************ДЛЯ ЗАДАЧИ "БУДИЛЬНИКИ"****************************************
    // удалить запись из БД
    public void AdelRec(int id) {
        mDB.delete(DB_TABLE2, COLUMN_ID + " = " + id, null);
    }

    // Редактируем запись posintion в БД
    public void ARecEdit(long id, String alarm_name, double alarm_lat, double alarm_lon, double alarm_radius,
            boolean alarm_sound, boolean alarm_vibra, boolean alarm_on) {
        // The flag columns are integers, so true is stored as 1 and false as 0.
        int _sound = alarm_sound ? 1 : 0;
        int _vibra = alarm_vibra ? 1 : 0;
        int _alarm_on = alarm_on ? 1 : 0;
        // The name is quoted and escaped by sqlEscapeString, while numbers are joined in as text,
        // so a radius of 150.0 becomes aRadius=150.0; a null name turns into the text null through
        // String.valueOf.
        String sql = "UPDATE " + DB_TABLE2 + " SET " + COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(alarm_name)) + ","
                + COLUMN_SOUND + "=" + _sound + "," + COLUMN_LATITUDE + "=" + alarm_lat + "," + COLUMN_LONGITUDE
                + "=" + alarm_lon + "," + COLUMN_RADIUS + "=" + alarm_radius + "," + COLUMN_VIBRA
                + "=" + _vibra + ", " + COLUMN_ON + "=" + _alarm_on + " WHERE " + COLUMN_ID + "=" + id + ";";
        mDB.execSQL(sql);

    }

    // Редактируем запись posintion в БД
    public void ARecEditNoData(long id, String alarm_name, boolean alarm_sound, boolean alarm_vibra,
            boolean alarm_on) {
        int _sound = alarm_sound ? 1 : 0;
        int _vibra = alarm_vibra ? 1 : 0;
        int _alarm_on = alarm_on ? 1 : 0;
        // Same as ARecEdit, but Latitude, Longitude and aRadius keep their stored values.
        String sql = "UPDATE " + DB_TABLE2 + " SET " + COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(alarm_name)) + ","
                + COLUMN_SOUND + "=" + _sound + "," + COLUMN_VIBRA + "=" + _vibra + ", " + COLUMN_ON
                + "=" + _alarm_on + " WHERE " + COLUMN_ID + "=" + id + ";";
        mDB.execSQL(sql);

    }

    // добавляем в базу новый будильник с указанными координатами
    public int AaddRec(String name, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_LATITUDE, lat);
        cv.put(COLUMN_LONGITUDE, lon);
        cv.put(COLUMN_NAME, name);
        // New alarms start with sound and vibra on, while aRadius and aOn stay NULL until ARecEdit
        // sets them.
        cv.put(COLUMN_SOUND, 1);
        cv.put(COLUMN_VIBRA, 1);
        mDB.insert(DB_TABLE2, null, cv);

        int x = 0;

        // The new row's id is read back as the largest _id, which works because autoincrement ids
        // only grow; if the highest id ever used was 5, the insert gets 6 and 6 is returned.
        String selectQuery = "SELECT MAX(" + COLUMN_ID + ") AS " + COLUMN_ID + " FROM " + DB_TABLE2;
        Cursor mCursor = mDB.rawQuery(selectQuery, null);
        // x stays 0 if the query returns no row.
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            x = mCursor.getInt(mCursor.getColumnIndex(COLUMN_ID));
        }
        mCursor.close();
        return x;
    }

    // получить все данные из таблицы DB_TABLE2.
    public Cursor getAAllData() {
        // Returns every alarm, including those with aOn 0, so any filtering by aOn is up to the
        // caller.
        return mDB.query(DB_TABLE2, new String[] { COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_NAME,
                COLUMN_RADIUS, COLUMN_ON, COLUMN_SOUND, COLUMN_VIBRA }, null, null, null, null, null);
    }

    public Cursor getAidData(int _id) {

        // _id is the primary key, so the cursor holds one row or none, and the caller must move to
        // the first row before reading.
        return mDB.query(DB_TABLE2, new String[] { COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_NAME,
                COLUMN_RADIUS, COLUMN_ON, COLUMN_SOUND, COLUMN_VIBRA }, COLUMN_ID + "=" + _id, null, null, null, null);
    }

}
