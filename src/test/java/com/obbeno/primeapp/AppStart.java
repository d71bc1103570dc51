package com.obbeno.primeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import com.obbeno.primeapp.activities.AppTutorialActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import replacement.ReplacementServer;
import unnamed.DatabaseHelperHolder;

/**
 * The app's start as Android does it, for tests (the Application, ObbenoPrime, comes from the manifest
 * through Robolectric's runner): the replacement server, the launcher activity, and every activity the app
 * starts after it, followed like a one-task back stack (a result goes back to the activity that asked for it). The
 * main looper runs in virtual time; loopj's replies arrive from its own threads, so waiting idles the looper in
 * short steps of real time.
 *
 * <pre>
 * try (AppStart app = AppStart.start()) {
 *     HomeActivity home = app.home();
 *     app.tapTile(home, "101");
 *     VideoNewActivity player = app.reach(VideoNewActivity.class);
 * }
 * </pre>
 */
public final class AppStart implements AutoCloseable {

    public static final long TIMEOUT_MS = 20_000;

    public final ReplacementServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> reached = new ArrayList<>();
    /** The request code of each activity on the stack that the one below started for a result. */
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();

    private AppStart(ReplacementServer server) {
        this.server = server;
    }

    /** Starts the replacement server; {@link #launch()} then starts the app's launcher. */
    public static AppStart start() throws Exception {
        return new AppStart(ReplacementServer.start());
    }

    /** Starts the launcher activity of the manifest, as the home screen of the device does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        return open(intent);
    }

    /** Starts an activity with this intent on top of the stack. */
    public Activity open(Intent intent) {
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            reached.add(type.getSimpleName());
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the app started a missing class: " + intent, e);
        }
        if (top != null && !top.get().isFinishing()) {
            top.stop();
        }
        return current();
    }

    /** The user leaves the app (home button): the top activity is paused and stopped. */
    public void background() {
        top().pause().stop();
    }

    /** The user comes back to the app: the top activity is restarted and resumed. */
    public void foreground() {
        top().restart().resume();
    }

    /** The activity on top, or null once the last one has finished. */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** Simple names of the activities started so far, in order. */
    public List<String> reached() {
        return new ArrayList<>(reached);
    }

    /**
     * Runs the app (looper, loopj replies, started and finished activities) until an activity of this type
     * is on top, or fails after {@link #TIMEOUT_MS}.
     */
    public <T extends Activity> T reach(Class<T> type) {
        boolean ok = runUntil(() -> current() != null && current().getClass() == type && !current().isFinishing(),
                TIMEOUT_MS);
        if (!ok) {
            throw new AssertionError("did not reach " + type.getName() + "; reached " + reached + ", on top: " + current());
        }
        return type.cast(current());
    }

    /** From the launcher to the home screen, past the tutorial of a first run (each test's server knows no install). */
    public HomeActivity home() {
        launch();
        reach(AppTutorialActivity.class).onBackPressed();
        return reach(HomeActivity.class);
    }

    /** Opens the home screen's drawer and taps its entry with this label. */
    public static void openDrawerItem(HomeActivity home, String label) {
        home.navButton.performClick();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(((Map.Entry<?, ?>) drawer.getAdapter().getItem(i)).getKey())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /**
     * Runs the app until the screen is on top and one of its rows shows the clip's tile (the row's item that carries
     * the clip under R.id.clip_tag); the tile.
     */
    public View tile(Activity screen, String clipId) {
        View[] tile = new View[1];
        if (!runUntil(() -> current() == screen && (tile[0] = rowTile(screen.getWindow().getDecorView(), clipId)) != null,
                TIMEOUT_MS)) {
            throw new AssertionError("no tile of clip " + clipId + " on " + screen);
        }
        return tile[0];
    }

    /** Taps the clip's tile in a row of the screen, as the user does. */
    public void tapTile(Activity screen, String clipId) {
        View tile = tile(screen, clipId);
        AdapterView<?> row = (AdapterView<?>) tile.getParent();
        row.performItemClick(tile, row.indexOfChild(tile), 0);
    }

    private static View rowTile(View view, String clipId) {
        Object clip = view.getTag(R.id.clip_tag);
        if (view.getParent() instanceof AdapterView && clip instanceof Clip && ((Clip) clip).getId().equals(clipId)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowTile(((ViewGroup) view).getChildAt(i), clipId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shows the grid's last tile and lets the grid come to rest there, as a fling to the end does. */
    public void scrollToEnd(GridView grid) {
        grid.setSelection(grid.getAdapter().getCount() - 1);
        runUntil(() -> grid.getLastVisiblePosition() == grid.getAdapter().getCount() - 1, TIMEOUT_MS);
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The device's network: Wi-Fi or mobile data, connected or not (downloads run on Wi-Fi only by default). */
    public static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(type, info);
    }

    /** A user who signed in on this device before: stored as a login leaves it, and the app's current user. */
    public static User signIn(String email, String userType) throws SQLException {
        User user = new User();
        user.setUserId(email);
        user.setUserType(userType);
        DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
        ObbenoPrime.getInstance().setCurrentUser(user);
        return user;
    }

    /** Runs the app until the condition holds or the time is up; true if it holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep();
        }
    }

    /** One step: the looper's due work (100 ms of virtual time), then the activities started or finished. */
    private void step() {
        idle();
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Activity from = current();
                ShadowActivity.IntentForResult forResult = from == null ? null
                        : shadowOf(from).peekNextStartedActivityForResult();
                open(next);
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(from).getNextStartedActivityForResult();
                    requestCodes.put(top(), forResult.requestCode);
                }
                idle();
            }
        }
        ActivityController<? extends Activity> top = top();
        if (top != null && top.get().isFinishing()) {
            stack.remove(stack.size() - 1);
            top.pause().stop().destroy();
            Integer requestCode = requestCodes.remove(top);
            ActivityController<? extends Activity> below = top();
            if (below != null && !below.get().isFinishing()) {
                if (requestCode != null) { // its result, as Android hands it back before the caller resumes
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                }
                below.restart().resume();
            }
        }
    }

    private Intent nextStarted() {
        Activity a = current();
        return a != null ? shadowOf(a).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the main looper's tasks due in the next 100 ms of virtual time. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Waits for a loopj callback (or anything else set from another thread): idles the main looper in short
     * steps until the condition holds; true if it did within the time.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            idle();
            sleep();
        }
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Saves the activity's window as target/screenshots/{name}.png (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Saves a window's view (e.g. a dialog's decor view) as target/screenshots/{name}.png. */
    public static File screenshot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** Closes the activities and the server, and drops the app's singletons for the next test. */
    @Override
    public void close() throws Exception {
        try {
            for (int i = stack.size() - 1; i >= 0; i--) {
                try {
                    stack.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // already past that state
                }
            }
            stack.clear();
        } finally {
            server.close();
            AppReset.singletons();
        }
    }
}
