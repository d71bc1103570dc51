/*
 * Opens the shared SQLite database through SQLiteOpenHelper and stores analytics events as rows of
 * four text columns. onCreate builds the analytics table, the favorites table whose SQL is kept in
 * FavoritesDbHelper, and a recentlyWatched table, each with IF NOT EXISTS, and onUpgrade simply
 * reruns it. saveEvent inserts one Events row, deleteEvent removes rows by event_id, and getEvents
 * reads every row back in column order. For any non-null handle, each statement runs through the
 * SQLiteInstrumentation wrapper. saveEvent and deleteEvent close the database after writing, so
 * the next call reopens it through getWritableDatabase.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.obbeno.primeapp.ormmodels.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the "obbenoDB" file at schema version 2 and creates all three tables in it: analytics, the
 * favorites table defined in FavoritesDbHelper, and recentlyWatched.
 */
public class AnalyticsDbHelper extends SQLiteOpenHelper {

    public static final String LOG_TAG = AnalyticsDbHelper.class.getSimpleName();
    /**
     * Created on the first getInstance call and then returned by every later call, whatever
     * Context is passed afterwards.
     */
    public static AnalyticsDbHelper mInstance;
    static final private String recentlyWatchedTable = "recentlyWatched";

    public AnalyticsDbHelper(Context context) {
        // The file name and version 2 also apply to FavoritesDbHelper, which calls this
        // constructor; raising the version makes SQLiteOpenHelper call onUpgrade on existing
        // installs.
        super(context, "obbenoDB", null, 2);
    }


    public static AnalyticsDbHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsDbHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        final String eventsTable = "CREATE TABLE IF NOT EXISTS analytics(event_id TEXT,event_name TEXT,event_properties TEXT,event_time TEXT)";
        // db is typed SQLiteDatabase, so for any non-null handle this test is false and the
        // instrumented call executes the statement.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(eventsTable);
        } else {
            SQLiteInstrumentation.execSQL(db, eventsTable);
        }

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(FavoritesDbHelper.CREATE_FAVORITES_TABLE);
        } else {
            SQLiteInstrumentation.execSQL(db, FavoritesDbHelper.CREATE_FAVORITES_TABLE);
        }

        // clip_id is the primary key, so a second row with the same clip_id is rejected; no method
        // in this file reads or writes this table.
        final String RECENTLY_WATCHED_TABLE = "CREATE TABLE IF NOT EXISTS " + recentlyWatchedTable +
                " (clip_id TEXT PRIMARY KEY, timestamp LONG , durationWatched LONG, tcid TEXT, paid TEXT, title TEXT, desc TEXT, tver TEXT, "
                + "tdur INTEGER, category_id TEXT, partner TEXT, complete TEXT, genre TEXT, subgenre TEXT, subsubgenre TEXT, url_path TEXT, "
                + "args TEXT, hlsfile TEXT, tdirforwhole TEXT, prefixforwhole TEXT, profileforwhole TEXT, tur TEXT, "
                + "size_vp1 TEXT, size_vp2 TEXT, size_vp3 TEXT, size_vp4 TEXT, size_vp5 TEXT, duration INTEGER );";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(RECENTLY_WATCHED_TABLE);
        } else {
            SQLiteInstrumentation.execSQL(db, RECENTLY_WATCHED_TABLE);
        }
        DebugLog.logWarningTag(LOG_TAG, "table: " + recentlyWatchedTable + " created.");

        DebugLog.logWarningTag(LOG_TAG, "table: " + FavoritesDbHelper.FAVORITES_TABLE + " created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every CREATE uses IF NOT EXISTS, so an upgrade only adds tables that are missing;
        // existing tables keep their columns and data.
        onCreate(db);
    }

    /**
     * Overriding with an empty body stops SQLiteOpenHelper's default downgrade exception, so a
     * file with a higher version still opens with its schema untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the four string fields of one Events as a new row; a null pojo only logs, and any
     * exception is printed and logged instead of reaching the caller.
     */
    public void saveEvent(Events pojo) {
        try {
            DebugLog.logWarningTag(LOG_TAG, "saving.." + pojo);
            if (pojo != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("event_id", pojo.getEventId());
                values.put("event_name", pojo.getEventName());
                values.put("event_properties", pojo.getEventProperties());
                values.put("event_time", pojo.getEventTime());

                // Inserting Row
                if (!(db instanceof SQLiteDatabase)) {
                    db.insert("analytics", null, values);
                } else {
                    SQLiteInstrumentation.insert(db, "analytics", null, values);
                }
                // Closing here means the next helper call reopens the file through
                // getWritableDatabase.
                db.close();
                DebugLog.logWarningTag(LOG_TAG, "saved - " + values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(LOG_TAG, "unable to add");
        }
    }

    /**
     * Removes every analytics row whose event_id equals eventid, bound as a parameter; ids that
     * StringUtils.isEmpty reports as empty leave the table untouched.
     */
    public void deleteEvent(String eventid) {
        DebugLog.logWarningTag(LOG_TAG, "deleting.." + eventid);
        try {
            if (!StringUtils.isEmpty(eventid)) {
                SQLiteDatabase db = this.getWritableDatabase();
                // It's a good practice to use parameter ?, instead of concatenate string
                if (!(db instanceof SQLiteDatabase)) {
                    db.delete("analytics", "event_id = ?",
                        new String[]{eventid});
                } else {
                    SQLiteInstrumentation.delete(db, "analytics", "event_id = ?",
                        new String[]{eventid});
                }
                db.close(); // Closing database connection
                DebugLog.logWarningTag(LOG_TAG, "deleted - " + eventid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(LOG_TAG, "unable to delete " + eventid);
        }
    }

    /**
     * Returns all analytics rows as new Events objects, or an empty list when the table has no
     * rows; unlike saveEvent, exceptions here are not caught.
     */
    public List<Events> getEvents() {
        List<Events> eventsList = new ArrayList<Events>();
        String selectQuery = "SELECT  * FROM analytics";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(selectQuery, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, null);
        }

        if (cursor.moveToFirst()) {
            do {
                Events pojo = new Events();
                // Indexes 0 to 3 follow the column order of the analytics CREATE statement, which
                // SELECT * keeps; reordering those columns would swap these fields.
                pojo.setEventId(cursor.getString(0));
                pojo.setEventName(cursor.getString(1));
                pojo.setEventProperties(cursor.getString(2));
                pojo.setEventTime(cursor.getString(3));
                eventsList.add(pojo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return eventsList;
    }

}
