/*
 * Copies the stub server's data tree to a temporary directory, turns appliance=false into
 * appliance=true in its bootstrap properties and points the replacement.data system property at
 * the copy. The app started in the test then reads an appliance-enabled bootstrap. The test signs
 * in, reaches home and checks the appliance manager's flag, base URL and id. It then runs the
 * first queued registration task by hand through reflection and expects a registration request and
 * a free-access alarm about an hour ahead. tearDown clears the property and resets the manager
 * when the test got as far as fetching it.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import com.obbeno.primeapp.AppStart;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import unnamed.ApplianceManager;

/**
 * A bootstrap reply naming an appliance turns appliance mode on; the registration timer registers the
 * device and user through the appliance's API, and the free-access alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplianceModeTest {
    /** The app's appliance manager, whose timers the test stops. */
    private ApplianceManager appliance;

    @Before
    public void setUp() throws Exception {
        // the server's data, with an appliance in its bootstrap
        Path data = Files.createTempDirectory("appliance-data");
        // Files.walk visits a directory before its contents, and copying a directory creates it
        // empty, so each directory exists before its files are copied; the root itself maps onto
        // data.
        Path from = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(from.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path bootstrap = data.resolve("bootstrap/vplus_android.properties");
        // The whole file is read, the text replaced and the result written back as UTF-8; if the
        // file has no appliance=false, it stays unchanged and the appliance assertions fail.
        Files.write(bootstrap, new String(Files.readAllBytes(bootstrap), "UTF-8").replace("appliance=false", "appliance=true").getBytes("UTF-8"));
        System.setProperty("replacement.data", data.toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("replacement.data");
        // appliance is null when the test fails before getInstance, and then reset is skipped.
        if (appliance != null) {
            appliance.reset();
        }
    }

    @Test
    public void registersOnTheApplianceAndSetsTheFreeAccessAlarm() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            Playback.home(app);
            appliance = ApplianceManager.getInstance();
            assertTrue(appliance.isApplianceEnabled());
            assertEquals("http://appliance.example/", appliance.getBaseUrl());
            assertEquals("local-1", appliance.getApplianceId());

            // the registration timer's time comes
            Field timer = ApplianceManager.class.getDeclaredField("registrationTimer");
            timer.setAccessible(true);
            // peek returns the head of the executor's delay queue, the task due first, without
            // removing it; the cast gives access to run and getDelay.
            RunnableScheduledFuture<?> registration = (RunnableScheduledFuture<?>) ((ScheduledThreadPoolExecutor) timer.get(appliance)).getQueue().peek();
            registration.run();
            // the next registration comes registrationtimeinterval (3) minutes after the first (15)
            assertEquals(18, registration.getDelay(TimeUnit.SECONDS) / 60.0, 0.1);
            ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            // Polls until the shadow alarm manager holds any alarm, since it may be set only after
            // the registration work.
            assertTrue(app.runUntil(() -> alarms.peekNextScheduledAlarm() != null, AppStart.TIMEOUT_MS));
            assertTrue(app.server.requests().contains("GET /cgi-bin/StoreMacIPAndUserID.py"));
            // 60 * 60000 ms is one hour, and the trigger must fall within 60000 ms, one minute, of
            // now plus an hour.
            long inAnHour = System.currentTimeMillis() + 60 * 60000L;
            assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - inAnHour) < 60000);
        }
    }
}
