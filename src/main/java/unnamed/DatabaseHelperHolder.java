/*
 * Keeps one app database helper for the whole process. init must run first with a context, and
 * later init calls are ignored; until then getInstance throws a RuntimeException.
 */
package unnamed;

import android.content.Context;

public class DatabaseHelperHolder {
    private static final String logTag = DatabaseHelperHolder.class.getSimpleName();

    private static DatabaseHelperHolder instance = null;

    private AppDatabaseHelper helper;

    private DatabaseHelperHolder(Context appContext) {
        helper = new AppDatabaseHelper(appContext);
    }

    public static void init(Context applicationContext) {
        if (instance == null) {
            instance = new DatabaseHelperHolder(applicationContext);
        }
    }

    public static DatabaseHelperHolder getInstance() {
        if (instance == null) {
            throw new RuntimeException("Init not called.");
        }
        return instance;
    }

    /**
     * Lets callers check before calling getInstance, which would otherwise throw.
     */
    public static boolean isInitialized() {
        return (instance != null);
    }

    public AppDatabaseHelper getHelper() {
        return helper;
    }
}
