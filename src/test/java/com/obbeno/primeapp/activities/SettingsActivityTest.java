/*
 * Opens Settings from the drawer, checks its storage labels and tutorial row, then flips switches
 * and reads back both the stored Configuration row and the Urban Airship push setting. The storage
 * figures come from a registered StatFs shadow, so they must be registered before the harness
 * starts. Leaving by Back and leaving by the title both save, and the second visit shows that the
 * first visit's switches persisted.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.widget.dialog.SwitchButton;
import com.urbanairship.UAirship;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.DatabaseHelperHolder;

/**
 * Settings from the home screen's drawer: the storage bar, the tutorial row (it just closes), and the switches saved
 * with the configuration and applied to push.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void savesSwitchesFromTheDrawer() throws Exception {
        // 4000 KB of external storage, 3000 KB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 750, 750);
        try (AppStart app = AppStart.start()) {
            AppStart.openDrawerItem(app.home(), "Settings");
            SettingsActivity settings = app.reach(SettingsActivity.class);
            // a fresh install's push is on, and stays on when Settings is left untouched
            assertTrue(((SwitchButton) settings.findViewById(R.id.switchReceiveNotification)).isChecked());
            // 1000 KB in use gives 1000 / 1024 ≈ 0.98, shown to one decimal as 1.0MB. 3000 KB free
            // gives 3000 / 1024 ≈ 2.93, shown as 2.9MB.
            assertEquals("1.0MB In use", ((TextView) settings.findViewById(R.id.usedMemoryText)).getText().toString());
            assertEquals("2.9MB Free", ((TextView) settings.findViewById(R.id.freeMemoryText)).getText().toString());
            // the tutorial from Settings just closes, back to the same Settings
            settings.findViewById(R.id.rowAppVideoTutorial).performClick();
            app.reach(AppTutorialActivity.class).onBackPressed();
            // assertSame proves that the tutorial returned to the existing Settings instance
            // rather than to a new one.
            assertSame(settings, app.reach(SettingsActivity.class));
            List<String> reached = app.reached();
            // The tutorial is the last screen reached, so no second Settings was started on
            // return.
            assertEquals("AppTutorialActivity", reached.get(reached.size() - 1));
            ((SwitchButton) settings.findViewById(R.id.syncWIFI)).setChecked(true);
            ((SwitchButton) settings.findViewById(R.id.switchRememberVideoQuality)).setChecked(true);
            // The Back key goes through onKeyDown, the path that saves the switches before
            // returning home.
            settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            app.reach(HomeActivity.class);

            // The configuration table is read directly through the database helper, and its first
            // row holds the saved switches.
            Configuration stored = DatabaseHelperHolder.getInstance().getHelper().getConfigurationDao().queryForAll().get(0);
            assertEquals(0, stored.getReceiveNotification());
            assertEquals(0, stored.getSyncONWiFi());
            assertEquals(1, stored.showVideoQualityOption());
            assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

            AppStart.openDrawerItem(app.reach(HomeActivity.class), "Settings");
            settings = app.reach(SettingsActivity.class);
            assertTrue(((SwitchButton) settings.findViewById(R.id.syncWIFI)).isChecked());
            ((SwitchButton) settings.findViewById(R.id.switchReceiveNotification)).setChecked(false);
            // Tapping the title also leaves Settings and applies the unticked push switch, which
            // turns user notifications off.
            settings.findViewById(R.id.title_text).performClick();
            app.reach(HomeActivity.class);
            assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        }
    }
}
