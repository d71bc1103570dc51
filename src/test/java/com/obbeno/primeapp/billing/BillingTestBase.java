package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import replacement.BillingArea;
import unnamed.BillingManager;
import unnamed.BillingStatusPoller;
import unnamed.DatabaseHelperHolder;
import unnamed.InAppBillingManager;

/**
 * The app from its start with a signed-in, unsubscribed e-mail user (as a login left it), up to the home
 * screen; helpers to tap the home screen's tiles, read the dialog on top, and count the server's requests.
 */
public abstract class BillingTestBase {
    static final String USER = "asha@mail.example";
    static final String FREE_CLIP = "103";
    static final String PAID_CLIP = "104";

    AppStart app;
    HomeActivity home;

    @Before
    public void startApp() throws Exception {
        app = AppStart.start();
        User user = new User();
        user.setUserId(USER);
        user.setUserType(userType());
        user.setBillingStatus("DEACTIVATED");
        user.setBillingExpiry("0");
        DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
        ObbenoPrime.getInstance().setUser(user);
        app.launch();
        app.reach("com.obbeno.primeapp.activities.AppTutorialActivity").onBackPressed();
        home = app.reach(HomeActivity.class);
    }

    String userType() {
        return "email";
    }

    @After
    public void closeApp() throws Exception {
        app.close();
        // the singletons outlive the test's Application
        for (Class<?> c : new Class<?>[] {BillingManager.class, BillingStatusPoller.class, InAppBillingManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    BillingArea billing() {
        return BillingArea.of(app.server);
    }

    static User user() {
        return ObbenoPrime.getInstance().getCurrentUser();
    }

    /** Taps the home screen's tile of this clip (once the home screen shows it). */
    void tapTile(String clipId) {
        tapTile(clipId, 0);
    }

    /** Taps the view {@code buttonId} (0: the tile itself) of the home screen's tile of this clip. */
    void tapTile(String clipId, int buttonId) {
        tileClip(clipId);
        View tile = tile(clipId);
        if (buttonId == 0) {
            AdapterView<?> list = (AdapterView<?>) tile.getParent();
            list.performItemClick(tile, list.indexOfChild(tile), 0);
        } else {
            tile.findViewById(buttonId).performClick();
        }
    }

    /** The clip of the home screen's tile of this clip. */
    Clip tileClip(String clipId) {
        assertTrue(app.runUntil(() -> app.current() == home && tile(clipId) != null, AppStart.TIMEOUT_MS));
        return (Clip) tile(clipId).getTag(R.id.clip_tag);
    }

    private View tile(String clipId) {
        List<AdapterView<?>> lists = new ArrayList<>();
        collect(home.getWindow().getDecorView(), lists);
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object clip = list.getChildAt(i).getTag(R.id.clip_tag);
                if (clip instanceof Clip && clipId.equals(((Clip) clip).getId())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<AdapterView<?>> lists) {
        if (v instanceof AdapterView) {
            lists.add((AdapterView<?>) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), lists);
            }
        }
    }

    /** Runs the app until a dialog other than {@code previous} shows, and returns it. */
    Dialog nextDialog(Dialog previous) {
        assertTrue("no dialog came", app.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing();
        }, AppStart.TIMEOUT_MS));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until a message dialog other than {@code previous} shows, and returns it. */
    Dialog nextMessage(Dialog previous) {
        assertTrue("no message came", app.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && d.findViewById(R.id.userMessageText) != null;
        }, AppStart.TIMEOUT_MS));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of a BillingManager or HomeActivity message dialog. */
    static String message(Dialog dialog) {
        TextView text = (TextView) dialog.findViewById(R.id.userMessageText);
        assertNotNull("not a message dialog", text);
        return text.getText().toString();
    }

    int requests(String path) {
        int n = 0;
        for (String r : app.server.requests()) {
            if (r.endsWith(" " + path)) {
                n++;
            }
        }
        return n;
    }

    <T extends Activity> T reach(Class<T> type) {
        return app.reach(type);
    }
}
