/*
 * Stores favorite clips in the my_favorites table of the same database file that AnalyticsDbHelper
 * opens, because this class inherits its constructor, name and version. The CREATE statement is
 * kept here as public static strings, but AnalyticsDbHelper.onCreate is what runs it. saveClip
 * maps a Clip onto the table's columns and inserts it, or updates the row when its clip_id already
 * exists. getClips maps every row back into Clip objects by column name, while isClipPresent and
 * deleteClip each act on a single clip_id. Each method catches its own exceptions and, when it
 * succeeds, closes the database before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the "obbenoDB" file and version with AnalyticsDbHelper. Its table is created in
 * AnalyticsDbHelper.onCreate, not here.
 */
public class FavoritesDbHelper extends AnalyticsDbHelper {

    /**
     * Table name used by every query in this class and by the creation log line in
     * AnalyticsDbHelper.onCreate.
     */
    public static String FAVORITES_TABLE = "my_favorites";
    /**
     * clip_id is the primary key, which saveClip relies on to detect an existing favorite. Some
     * column names differ from recentlyWatched (prefix_for_whole, profile_whole, des), so a Clip
     * mapping for one table does not fit the other.
     */
    public static String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS "+ FAVORITES_TABLE
            +" (clip_id TEXT PRIMARY KEY, partner TEXT, title TEXT, tver TEXT, tdur INTEGER, complete TEXT, url_path TEXT, paid TEXT, type TEXT, args TEXT, hlsfile TEXT, " +
            "tdirforwhole TEXT, prefix_for_whole TEXT, tcid TEXT, profile_whole TEXT, tur TEXT, duration INTEGER, profile_count INTEGER, " +
            "variation TEXT, is_episodic INTEGER, content_length INTEGER, download_progress INTEGER, quality INTEGER, des TEXT, category_id TEXT, " +
            "size_vp1 TEXT, size_vp2 TEXT, size_vp3 TEXT, size_vp4 TEXT, size_vp5 TEXT, clip_meta TEXT)";

    /**
     * Full class name used as the log tag, unlike the parent's simple-name LOG_TAG.
     */
    private String tag = FavoritesDbHelper.class.getName();

    public FavoritesDbHelper(Context context) {
        super(context);
    }

    /**
     * Upserts one Clip keyed by clip.getId(); a null clip does nothing beyond a log line, and
     * failures are printed and logged at debug level instead of being thrown.
     */
    public void saveClip(Clip clip) {
        try {
            DebugLog.logWarningTag(tag, "Saving  "+clip);
            if (clip != null) {
                ContentValues values = new ContentValues();
                values.put("clip_id", clip.getId());
                values.put("partner", clip.getPartner());
                values.put("tver", clip.getTver());
                values.put("complete", clip.getComplete());
                values.put("url_path", clip.getUrlPath());
                values.put("paid", clip.getPaid());
                values.put("args", clip.getArgs());
                values.put("hlsfile", clip.getHlsFile());
                values.put("tdirforwhole", clip.gettDirForWhole());
                values.put("prefix_for_whole", clip.getPrefixForWhole());
                values.put("profile_whole", clip.getProfileForWhole());
                values.put("tur", clip.getTur());
                values.put("duration", clip.getDuration());
                values.put("profile_count", clip.getProfileCount());

                // Stored as 0 or 1 because SQLite has no boolean type; getClips turns 1 back into
                // true and any other value into false.
                values.put("is_episodic", 0);
                if(clip.getIsEpisodic())
                    values.put("is_episodic", 1);

                values.put("content_length", clip.getContentLength());
                values.put("download_progress", clip.getDownloadProgress());
                values.put("quality", clip.getQuality());
                values.put("des", clip.getDes());
                values.put("category_id", clip.getCategoryId());
                values.put("clip_meta", clip.getClipMeta());

                values.put("title", clip.getTitle());
                // Sizes for indexes 1 to 5 go into size_vp1 to size_vp5, and getClips reads them
                // back with the same indexes.
                values.put("size_vp1", clip.getSize(1));
                values.put("size_vp2", clip.getSize(2));
                values.put("size_vp3", clip.getSize(3));
                values.put("size_vp4", clip.getSize(4));
                values.put("size_vp5", clip.getSize(5));
                values.put("type", clip.getType());
                values.put("tcid", clip.getTcid());
                values.put("variation", clip.getVariation());
                SQLiteDatabase db = getWritableDatabase();
                // an existing row makes the insert fail; it is then updated instead
                if ((int) (!(db instanceof SQLiteDatabase) ? db.insertWithOnConflict(FAVORITES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) : SQLiteInstrumentation.insertWithOnConflict(db, FAVORITES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)) == -1) {
                    String whereClause = "clip_id=?";
                    String[] whereArgs = new String[] { clip.getId() };
                    if (!(db instanceof SQLiteDatabase)){
                        db.update(FAVORITES_TABLE, values, whereClause, whereArgs);
                    }else {
                        SQLiteInstrumentation.update(db, FAVORITES_TABLE, values, whereClause, whereArgs);
                    }
                }
                db.close();
                DebugLog.logWarningTag(tag, "saved - " + values);
            }
        }catch(Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(tag, e.getMessage());
        }
    }

    /**
     * Returns true when at least one row has this clip_id; any failure leaves the result false. A
     * null clipid becomes the text "null" through String.valueOf, so it matches only a row stored
     * under that id.
     */
    public boolean isClipPresent(String clipid) {
        boolean result = false;
        try {
            DebugLog.logWarningTag(tag, "checking is_present " + result);
            String selectQuery = "SELECT * FROM " + FAVORITES_TABLE + " WHERE clip_id = ?";
            String[] selectionArgs = new String[] { String.valueOf(clipid) };
            Cursor cursor;
            SQLiteDatabase db = getReadableDatabase();

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(selectQuery, selectionArgs);
            } else {

                cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, selectionArgs);
            }
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
            db.close();
            DebugLog.logWarningTag(tag, "checked is_present " + result);
        }catch(Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(tag, e.getMessage());
        }

        return result;
    }

    /**
     * Reads every favorite into a new Clip, looking up columns by name so the result does not
     * depend on column order. An empty table gives an empty list, and an exception part-way
     * returns the clips collected up to that point.
     */
    public List<Clip> getClips() {
        List<Clip> myClips = new ArrayList<Clip>();
        try {
            String selectQuery = "SELECT  * FROM " + FAVORITES_TABLE;
            Cursor cursor;
            SQLiteDatabase db = this.getWritableDatabase();
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(selectQuery, null);
            } else {

                cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, null);
            }

            if (cursor.moveToFirst()) {
                do {
                    Clip clip = new Clip();
                    clip.setId(cursor.getString(cursor.getColumnIndex("clip_id")));
                    clip.setPartner(cursor.getString(cursor.getColumnIndex("partner")));
                    clip.setTver(cursor.getString(cursor.getColumnIndex("tver")));
                    clip.setComplete(cursor.getString(cursor.getColumnIndex("complete")));
                    clip.setUrlPath(cursor.getString(cursor.getColumnIndex("url_path")));
                    clip.setPaid(cursor.getString(cursor.getColumnIndex("paid")));
                    clip.setArgs(cursor.getString(cursor.getColumnIndex("args")));
                    clip.setHlsFile(cursor.getString(cursor.getColumnIndex("hlsfile")));
                    clip.settDirForWhole(cursor.getString(cursor.getColumnIndex("tdirforwhole")));
                    clip.setPrefixForWhole(cursor.getString(cursor.getColumnIndex("prefix_for_whole")));
                    clip.setProfileForWhole(cursor.getString(cursor.getColumnIndex("profile_whole")));
                    clip.setTur(cursor.getString(cursor.getColumnIndex("tur")));

                    // download_progress alone is read with getLong; the other numeric columns use
                    // getInt.
                    clip.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                    clip .setProfileCount(cursor.getInt(cursor.getColumnIndex("profile_count")));
                    clip.setIsEpisodic(false);
                    if(cursor.getInt(cursor.getColumnIndex("is_episodic")) == 1)
                        clip.setIsEpisodic(true);
                    clip.setContentLength(cursor.getInt(cursor.getColumnIndex("content_length")));
                    clip.setDownloadProgress(cursor.getLong(cursor.getColumnIndex("download_progress")));
                    clip .setQuality(cursor.getInt(cursor.getColumnIndex("quality")));
                    clip.setDes(cursor.getString(cursor.getColumnIndex("des")));
                    clip.setCategoryId(cursor.getString(cursor.getColumnIndex("category_id")));
                    clip.setClipMeta(cursor.getString(cursor.getColumnIndex("clip_meta")));

                    clip.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    clip.setSize(1, cursor.getString(cursor.getColumnIndex("size_vp1")));
                    clip.setSize(2, cursor.getString(cursor.getColumnIndex("size_vp2")));
                    clip.setSize(3, cursor.getString(cursor.getColumnIndex("size_vp3")));
                    clip.setSize(4, cursor.getString(cursor.getColumnIndex("size_vp4")));
                    clip.setSize(5, cursor.getString(cursor.getColumnIndex("size_vp5")));
                    clip.setType(cursor.getString(cursor.getColumnIndex("type")));
                    clip.setTcid(cursor.getString(cursor.getColumnIndex("tcid")));
                    clip.setVariation(cursor.getString(cursor.getColumnIndex("variation")));

                    myClips.add(clip);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch(Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(tag, e.getMessage());
        }
        return myClips;
    }

    /**
     * Deletes the favorite row with this clip_id; ids that StringUtils.isEmpty reports as empty
     * are skipped, and an id with no row deletes nothing without raising an error.
     */
    public void deleteClip(String clipid) {
        DebugLog.logWarningTag(tag, "deleting.." + clipid);
        try {
            if (!StringUtils.isEmpty(clipid)) {
                SQLiteDatabase db = this.getWritableDatabase();
                // It's a good practice to use parameter ?, instead of concatenate string
                if (!(db instanceof SQLiteDatabase)) {
                    db.delete(FAVORITES_TABLE, "clip_id = ?",
                        new String[]{clipid});
                } else {
                    SQLiteInstrumentation.delete(db, FAVORITES_TABLE, "clip_id = ?",
                        new String[]{clipid});
                }
                db.close(); // Closing database connection
                DebugLog.logWarningTag(tag, "deleted - " + clipid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(tag, "unable to delete " + clipid);
    }

    }
}
