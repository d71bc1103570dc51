package com.obbeno.primeapp;

import android.app.Activity;
import android.app.Dialog;
import com.obbeno.primeapp.activities.AppTutorialActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): the replacement server, then the app as Android starts it, the Application
 * from the manifest and the launcher activity, run until the splash hands over, through the tutorial of a
 * first run to the home screen and its drawer. Each screen reached is saved under target/screenshots/.
 * Run alone: {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.launch();
            AppStart.idle();
            Dialog splash = ShadowDialog.getLatestDialog();
            if (splash != null && splash.isShowing()) {
                saved(AppStart.screenshot(splash.getWindow().getDecorView(), "1-splash"));
            }
            if (!app.runUntil(() -> app.current() instanceof AppTutorialActivity || app.current() instanceof HomeActivity,
                    AppStart.TIMEOUT_MS)) {
                throw new AssertionError("the start stopped at " + app.current() + "; reached " + app.reached());
            }
            if (app.current() instanceof AppTutorialActivity) {
                Activity tutorial = app.current();
                saved(AppStart.screenshot(tutorial, "2-tutorial"));
                while (app.current() == tutorial) { // Next to the last page, then Done
                    tutorial.findViewById(R.id.tutorial_next).performClick();
                    app.runUntil(() -> app.current() != tutorial, 200);
                }
            }
            HomeActivity home = app.reach(HomeActivity.class);
            app.runUntil(() -> false, 2000); // the tabs load their content
            saved(AppStart.screenshot(home, "3-home"));
            home.navButton.performClick();
            app.runUntil(() -> false, 500);
            saved(AppStart.screenshot(home, "4-drawer"));
            System.out.println("Screens reached: " + app.reached());
        }
    }

    private static void saved(File png) {
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
