package com.obbeno.primeapp.playback;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import unnamed.DownloadManager;
import unnamed.DownloadState;
import unnamed.DownloadTileAdapter;
import unnamed.ObbenoUtils;

/** What the playback tests share: the network, a signed-up user, the home screen, downloads, My Videos and the players. */
public final class Playback {

    /**
     * A user who signed up on this device earlier: the server's sign-up, and the user the app keeps (the login
     * token is the session id the server gave).
     */
    public static User signedIn(AppStart app, String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/apps/signup").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<request><avp a=\"userid\">" + email + "</avp><avp a=\"passwd\">"
                + ObbenoUtils.md5Hex("secret") + "</avp></request>").getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher sid = Pattern.compile("<avp a=\"sid\">([^<]+)</avp>").matcher(reply);
        if (!sid.find()) {
            throw new AssertionError("sign-up failed: " + reply);
        }
        User user = AppStart.signIn(email, "email");
        user.setSessionId(sid.group(1));
        return user;
    }

    /** From the launcher to the home screen (past the first run's tutorial), on Wi-Fi. */
    static HomeActivity home(AppStart app) {
        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        return app.home();
    }

    /** Taps the clip's download button on the home screen and answers the quality dialog with DONE; the clip. */
    static Clip download(AppStart app, HomeActivity home, String clipId) {
        View button = app.tile(home, clipId).findViewById(R.id.tile_download_button);
        qualityDialog(app, button, clipId).findViewById(R.id.positiveButton).performClick();
        return (Clip) button.getTag();
    }

    /** Taps a clip's download button; the quality dialog it opens. */
    static Dialog qualityDialog(AppStart app, View button, String clipId) {
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        if (!app.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(),
                AppStart.TIMEOUT_MS)) {
            throw new AssertionError("no quality dialog for clip " + clipId);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The My Videos grid (a download tile adapter's) that lists the clip, and the clip's position in it. */
    public static GridView downloadGrid(View root, String clipId, int[] position) {
        if (root instanceof GridView && ((GridView) root).getAdapter() instanceof DownloadTileAdapter) {
            GridView grid = (GridView) root;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((Clip) grid.getAdapter().getItem(i)).getId().equals(clipId)) {
                    position[0] = i;
                    return grid;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView found = downloadGrid(((ViewGroup) root).getChildAt(i), clipId, position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The My Videos tile that shows the clip, or null while its grid does not show it. */
    public static View downloadTile(View root, String clipId) {
        int[] at = new int[1];
        GridView grid = downloadGrid(root, clipId, at);
        return grid == null ? null : grid.getChildAt(at[0] - grid.getFirstVisiblePosition());
    }

    /** Holds the next activity of this type that the app creates (a player may finish before a test looks). */
    static <T extends Activity> AtomicReference<T> created(Class<T> type) {
        AtomicReference<T> created = new AtomicReference<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (type.isInstance(activity) && created.get() == null) {
                    created.set(type.cast(activity));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return created;
    }

    /** Runs the app until the clip's download is in this state. */
    public static boolean reaches(AppStart app, Clip clip, DownloadState state) {
        return app.runUntil(() -> DownloadManager.getInstance().getStatus(clip) == state, 60_000);
    }
}
