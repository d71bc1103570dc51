/*
 * Opens the app's SQLite database through ORMLite, creates its tables on first run, applies schema
 * changes step by step when the version rises, and hands out DAOs that are created once and then
 * cached. The short constructor fixes the file name and schema version 5, and the ORMLite
 * open-helper base class decides whether onCreate or onUpgrade runs when the database is opened.
 * onCreate builds the tables and then fills every DAO field through initAllDaos. A failed DAO
 * lookup is logged and returns null instead of throwing, so callers have to handle null.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.obbeno.primeapp.activities.UpgradeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.Peer;
import com.obbeno.primeapp.ormmodels.PlaybackHistory;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.ormmodels.Video;
import com.obbeno.primeapp.ormmodels.VideoSession;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.sql.SQLException;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = AppDatabaseHelper.class.getSimpleName();

    /**
     * Each DAO field starts null and is filled by its getter on the first successful call. A
     * failed call leaves the field null, so a later call tries again.
     */
    private Dao<User, String> userDao;
    private Dao<Clip, String> clipDao;
    private Dao<Configuration, String> configurationDao;
    private Dao<Video, String> videoDao;
    private Dao<Events, Long> eventsDao;
    private Dao<Peer, String> peerDao;
    private Dao<PlaybackHistory, String> playbackHistoryDao;
    private Dao<VideoSession, String> videoSessionDao;

    public AppDatabaseHelper(Context context) {
        // Version 5 is compared with the version stored in the database file. Raising it makes the
        // base helper call onUpgrade, whose switch has steps only for versions 4 and 5.
        this(context,"obbeno.sqlite",null,5);
        DebugLog.logWarningTag(TAG, "databsepath:obbeno.sqlite");
    }

    public AppDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        DebugLog.logWarningTag(TAG, "onCreate");
        try {
            // The tables are created in this order. If any createTable throws, the tables after it
            // are skipped, initAllDaos does not run, and the error is only logged.
            TableUtils.createTable(connectionSource, Clip.class);
            TableUtils.createTable(connectionSource, Configuration.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Peer.class);
            TableUtils.createTable(connectionSource, Events.class);
            TableUtils.createTable(connectionSource, PlaybackHistory.class);
            TableUtils.createTable(connectionSource, VideoSession.class);
            // Filling the DAOs here means later getter calls return the cached instances.
            initAllDaos();
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "unable to create tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        DebugLog.logWarningTag(TAG, "onUpgrade: oldVersion:"+oldVersion+" newVersion:"+newVersion);
        // When the stored version is newer than the code's version, which is also how onDowngrade
        // arrives here, no table is changed. Instead UpgradeActivity is started from the
        // application context. That context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        if(newVersion < oldVersion) {
            Intent intent = new Intent(ObbenoPrime.getInstance(), UpgradeActivity.class);
            intent.putExtra("UPGRADE_MESSAGE", "A newer version is available");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ObbenoPrime.getInstance().startActivity(intent);
        }
        else {
            // Each step after the stored version runs in order up to the new version, so a skipped
            // release still gets every earlier change. For example, oldVersion 3 and newVersion 5
            // run case 4 and then case 5. oldVersion 4 runs only case 5. A version with no case
            // adds nothing.
            for(int i = oldVersion+1; i<=newVersion; ++i ){
                switch (i) {
                    case 4:
                        if(!(database instanceof SQLiteDatabase)) {
                            // Version 4 adds two TEXT columns to Configuration. ALTER TABLE ADD
                            // COLUMN leaves NULL in both columns for rows that already exist.
                            database.execSQL("ALTER TABLE Configuration ADD COLUMN user_location_latitude TEXT");
                        } else {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE Configuration ADD COLUMN user_location_latitude TEXT");
                        }
                        if(!(database instanceof SQLiteDatabase)) {
                            database.execSQL("ALTER TABLE Configuration ADD COLUMN user_location_longitude TEXT");
                        } else {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE Configuration ADD COLUMN user_location_longitude TEXT");
                        }
                        DebugLog.logWarningTag(TAG, "DB upgraded from " + oldVersion + " to " + i);
                        break;
                    case 5:
                        if(!(database instanceof SQLiteDatabase)) {
                            // Version 5 adds the category_id and clip_meta TEXT columns to Clip,
                            // each through the same instrumented-or-direct execSQL choice used in
                            // case 4.
                            database.execSQL("ALTER TABLE Clip ADD COLUMN category_id TEXT");
                        } else {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE Clip ADD COLUMN category_id TEXT");
                        }
                        if(!(database instanceof SQLiteDatabase)) {
                            database.execSQL("ALTER TABLE Clip ADD COLUMN clip_meta TEXT");
                        } else {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE Clip ADD COLUMN clip_meta TEXT");
                        }
                        // After the Clip columns exist, a db version value is recorded on the
                        // application singleton. Unlike case 4, this step writes no log line.
                        ObbenoPrime.getInstance().setDbVersion(1);
                        break;
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Calls the base class's three-argument onUpgrade, which adds the connection source and
        // reaches the override above with newVersion lower than oldVersion. As a result, a
        // downgrade shows the upgrade screen and leaves the tables unchanged.
        onUpgrade(database, oldVersion, newVersion);
    }

    /**
     * getDao is the base helper's DAO lookup. Caching its result in the field means repeated calls
     * skip the lookup.
     */
    public Dao<PlaybackHistory, String> getPlaybackHistoryDao() {
        try {
            if(playbackHistoryDao == null) {
                playbackHistoryDao = (getDao(PlaybackHistory.class));
            }
            return playbackHistoryDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Video dao", e);
            return null;
        }
    }

    public Dao<Video, String> getVideoDao() {
        try {
            if(videoDao == null) {
                videoDao = (getDao(Video.class));
            }
            return videoDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Video dao", e);
            return null;
        }
    }

    public Dao<Configuration, String> getConfigurationDao() {
        try {
            if (configurationDao == null) {
                configurationDao = (getDao(Configuration.class));
            }
            return configurationDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Configuration dao", e);
            return null;
        }
    }
    public Dao<User, String> getUserDao() {
        try {
            if (userDao == null) {
                userDao = (getDao(User.class));
            }
            return userDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get User dao", e);
            return null;
        }
    }

    public Dao<Peer, String> getPeerDao() {
        try {
            if (peerDao == null) {
                peerDao = (getDao(Peer.class));
            }
            return peerDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Peer dao", e);
            return null;
        }
    }

    public Dao<Events, Long> getEventsDao() {
        try {
            if (eventsDao == null) {
                eventsDao = (getDao(Events.class));
            }
            return eventsDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Events dao", e);
            return null;
        }
    }

    public Dao<Clip, String> getClipDao() {
        try {
            if (clipDao == null) {
                // Unlike the other getters, this one casts the Clip DAO to BaseDaoImpl and calls
                // initialize() before caching it. An SQLException from initialize is handled like
                // a failed lookup and leaves clipDao null.
                Dao<Clip, String> tempClipDao = getDao(Clip.class);
                BaseDaoImpl clipDaoImpl = (BaseDaoImpl) tempClipDao;
                clipDaoImpl.initialize();
                clipDao = clipDaoImpl;
            }
            return clipDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get Clip dao", e);
            return null;
        }
    }

    /**
     * Calls every getter once so all eight DAO fields are created and cached. Each getter catches
     * its own SQLException, so one failure does not stop the getters that follow.
     */
    public void initAllDaos() {
        getVideoDao();
        getClipDao();
        getConfigurationDao();
        getUserDao();
        getEventsDao();
        getPeerDao();
        getPlaybackHistoryDao();
        getVideoSessionDao();
    }

    public Dao<VideoSession, String> getVideoSessionDao() {
        try {
            if (videoSessionDao == null) {
                videoSessionDao = (getDao(VideoSession.class));
            }
            return videoSessionDao;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "failed to get VideoSession dao", e);
            return null;
        }
    }
}
