/*
 * A process-wide singleton, created lazily by getInstance, that holds the mode, start state,
 * collaborators and user identity. The static accessors all go through that one instance. Its
 * constructor builds the log dispatcher, event tracker, experiment store, notifier and view
 * colorizer, and hands each of them the instance. log writes to Logcat and, in preview mode with a
 * ready socket, also sends each line over the socket. sendMessage uses the same socket and goes
 * back to normal mode and calls stop when the socket reports a closed state.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Optimizely {
    static Optimizely instance = null;
    private Context context;
    String projectToken;
    SocketSender socketSender;
    boolean loggingEnabled;
    ActivityTracker viewTracker;
    DataFlusher flusher;
    EventDispatcher logDispatcher;
    private LogBuffer logBuffer;
    OkHttpClient httpClient;
    SessionInfo sessionInfo;
    SharedPreferences prefs;
    String userIdCache;
    Handler handler;
    private ExperimentSyncer syncer;
    private NotificationCanceller collector;
    private long sessionTimeoutMillis;
    private int pollIntervalMillis;
    boolean dispatchEnabled;
    boolean autoStart;
    boolean previewMode;
    private boolean syncEnabled;
    private boolean flushEnabled;
    private boolean trackingEnabled;
    private Runnable periodicTask;
    private Handler uiHandler;
    Mode mode;
    State state;
    EventTracker eventTracker;
    ExperimentStore experimentStore;
    ExperimentNotifier sessionStore;
    VariationMap experimentMap;
    ViewColorizer sampler;

    private Optimizely() {
        // Two minutes and two seconds, both in milliseconds.
        this.sessionTimeoutMillis = 120000L;
        this.pollIntervalMillis = 2000;
        this.dispatchEnabled = true;
        this.autoStart = true;
        this.previewMode = false;
        this.syncEnabled = true;
        this.flushEnabled = true;
        this.trackingEnabled = true;
        // The task reads logBuffer, syncer and flusher without null checks, so all three must be
        // set before it runs. In normal mode it also flushes data and, unless previewing or with
        // autoStart off, dispatches logs.
        this.periodicTask = new Runnable() {
            public void run() {
                Optimizely.this.logBuffer.flush();
                Optimizely.this.syncer.sync();
                if(Optimizely.getMode() == Mode.NORMAL) {
                    Optimizely.this.flusher.flush();
                    if(!Optimizely.this.previewMode && Optimizely.this.autoStart) {
                        Optimizely.flushLogs();
                    }
                }

            }
        };
        // Handler() binds to the current thread's Looper, so the first getInstance call must come
        // from a thread that has one.
        this.uiHandler = new Handler();
        // Mode and state are set before the collaborators below are built, so any collaborator
        // that reads them during construction sees NORMAL and NOT_STARTED.
        this.mode = Mode.NORMAL;
        this.state = State.NOT_STARTED;
        this.logDispatcher = new EventDispatcher(this, new ViewListener(this));
        this.eventTracker = new EventTracker(this);
        this.experimentStore = new ExperimentStore(this);
        this.sessionStore = new ExperimentNotifier(this);
        this.sampler = new ViewColorizer(this);
    }

    public static Mode getMode() {
        return getInstance().mode;
    }

    /**
     * Synchronized so that two threads calling first cannot build two instances.
     */
    private static synchronized Optimizely getInstance() {
        if(instance != null) {
            return instance;
        } else {
            instance = new Optimizely();
            return instance;
        }
    }

    public static ConfigValue<String> getStringValue(String key, String defaultValue) {
        return getInstance().experimentStore.get(key, defaultValue);
    }

    public static ConfigValue<Boolean> getBooleanValue(String key, Boolean defaultValue) {
        return getInstance().experimentStore.get(key, defaultValue);
    }

    public static void flushLogs() {
        Optimizely optimizely = getInstance();
        if(optimizely.logDispatcher != null) {
            optimizely.logDispatcher.flush();
        }

    }

    /**
     * Returns false when the socket is missing or the send fails with an IOException or
     * NullPointerException, and true after a successful send.
     */
    public boolean sendMessage(@NonNull Map<String, Object> message) {
        if(this.socketSender == null) {
            this.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.", new Object[0]);
        } else {
            try {
                this.socketSender.send(message);
            } catch (IOException e) {
                this.log(true, "Optimizely Logging", "Could not serialize message " + e.getLocalizedMessage(), new Object[0]);
                return false;
            } catch (NullPointerException e) {
                this.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.", new Object[0]);
                return false;
            } catch (IllegalStateException e) {
                this.log(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app andre-enter edit mode when you\'re ready to continue editing.", new Object[0]);
                if(this.collector != null) {
                    this.collector.cancelNotification();
                }
                this.mode = Mode.NORMAL;
                this.stop();
            }

            return true;
        }

        return false;
    }

    public VariationMap getExperimentMap() {
        return this.experimentMap;
    }

    public void logInfo(@NonNull String tag, @NonNull String format, Object... args) {
        this.log(false, tag, format, args);
    }

    /**
     * Nothing is written when loggingEnabled is false. For example, log(false, "Net", "Got %1$s",
     * "ok") writes [Net] Got ok at debug level.
     */
    public void log(boolean isError, @NonNull String tag, @NonNull String format, Object... args) {
        if(this.loggingEnabled) {
            String line = String.format("[%1$s] %2$s", new Object[]{tag, String.format(format, args)});
            if(isError) {
                Log.e("Optimizely Logging", line);
            } else {
                Log.d("Optimizely Logging", line);
            }

            // A send failure here goes to Logcat directly rather than back through log, which
            // would try the socket again.
            if(this.mode == Mode.PREVIEW && this.socketSender != null && this.socketSender.isReady()) {
                HashMap payload = new HashMap(2);
                payload.put("action", "debugLog");
                payload.put("log", line);

                try {
                    this.socketSender.send(payload);
                } catch (IOException e) {
                    Log.e("Optimizely Logging", "Could not log message " + line, e);
                }
            }

        }
    }

    /**
     * State is set first, so isStarted is false even if teardown throws. The three steps share one
     * try, so an exception from unregister, such as a null viewTracker, skips clearing both
     * handlers.
     */
    public void stop() {
        this.state = State.NOT_STARTED;

        try {
            this.viewTracker.unregister();
            // A null token removes every pending callback and message, including any periodic task
            // posted to these handlers.
            this.uiHandler.removeCallbacksAndMessages(null);
            this.handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            this.log(true, "Stop Optimizely", "Failed to stop with error %s", new Object[]{e.getLocalizedMessage()});
        }

    }

    public String getProjectToken() {
        return this.projectToken;
    }

    public EventDispatcher getLogDispatcher() {
        return this.logDispatcher;
    }

    public LogBuffer getLogBuffer() {
        return this.logBuffer;
    }

    public DataFlusher getFlusher() {
        return this.flusher;
    }

    public ExperimentNotifier getSessionStore() {
        return this.sessionStore;
    }

    /**
     * A stored PPID wins over the generated id. Whichever id is found is cached, so later
     * preference changes go unseen for the life of the instance. Before start it logs an error and
     * returns null.
     */
    public String getUserId() {
        String userId;
        if(!this.isStarted()) {
            this.log(true, "User ID", "Optimizely must be started before accessing the user ID.", new Object[0]);
            userId = null;
        } else if(this.userIdCache != null) {
            userId = this.userIdCache;
        } else {
            String id = this.getStoredPpid();
            if(id == null) {
                id = this.createUserId();
            }

            this.userIdCache = id;
            userId = this.userIdCache;
        }

        return userId;
    }

    public String getStoredPpid() {
        return this.getPrefs(this.context).getString("OptimizelyPPID", null);
    }

    /**
     * Reuses the persisted random UUID, or creates one and commits it synchronously, so the id
     * survives restarts as long as the preferences are kept.
     */
    public String createUserId() {
        SharedPreferences preferences = this.getPrefs(this.context);
        String userId = preferences.getString("OptimizelyUserId", null);
        if(userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("OptimizelyUserId", userId).commit();
        }

        return userId;
    }

    /**
     * The preferences are loaded once and cached, so later calls ignore their context argument;
     * mode 0 makes them private to the app.
     */
    public SharedPreferences getPrefs(Context context) {
        if(this.prefs == null) {
            this.prefs = context.getSharedPreferences("OptimizelyUserData", 0);
        }

        return this.prefs;
    }

    public Context getContext() {
        return this.context;
    }

    public Boolean isEditing() {
        return Boolean.valueOf(this.mode == Mode.EDIT);
    }

    public static String getUserIdStatic() {
        return getInstance().getUserId();
    }

    /**
     * STARTING counts as started, so only NOT_STARTED fails this check.
     */
    public boolean isStarted() {
        return this.state != Optimizely.State.NOT_STARTED;
    }

    public SessionInfo getSessionInfo() {
        return this.sessionInfo;
    }

    public OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * toString gives the display label, so EDIT prints as Edit.
     */
    public static enum Mode {
        NORMAL("Normal"),
        EDIT("Edit"),
        PREVIEW("Preview");

        private String label;

        private Mode(String label) {
            this.label = label;
        }

        public String toString() {
            return this.label;
        }
    }

    public static enum State {
        NOT_STARTED,
        STARTING,
        STARTED;

        private State() {
        }
    }
}
