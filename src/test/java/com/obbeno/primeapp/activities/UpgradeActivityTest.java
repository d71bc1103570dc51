/*
 * Simulates a database written by a newer app. The file's version is raised directly, then the
 * application's onCreate runs again and must start the upgrade prompt, whose button opens the
 * store page. tearDown resets singletons so the altered database state does not leak into other
 * tests.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A database left by a newer version of the app makes the next start open the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @After
    public void tearDown() throws Exception {
        AppReset.singletons();
    }

    @Test
    public void newerDatabaseOpensUpgradePromptThatLeadsToTheStore() throws Exception {
        ObbenoPrime app = ObbenoPrime.getInstance();
        String path = app.getDatabasePath("obbeno.sqlite").getPath();
        // Singletons are reset before the file is reopened by hand, so the next onCreate opens the
        // database afresh and sees the raised version.
        AppReset.singletons();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // This raised version is what the next onCreate must find in the file.
        db.setVersion(6);
        db.close();

        app.onCreate();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK; the mask checks that bit alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, prompt).setup().get();
        assertEquals("A newer version is available",
                ((TextView) upgrade.findViewById(R.id.upgradeMessage)).getText().toString());
        upgrade.findViewById(R.id.buttonUpgrade).performClick();
        // The upgrade button starts a market: intent for this app's own package.
        assertEquals("market://details?id=com.obbeno.primeapp",
                shadowOf(upgrade).getNextStartedActivity().getData().toString());
    }
}
