package com.obbeno.primeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.demach.konotor.Konotor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A GCM broadcast goes through the manifest's GCM receiver to GCMIntentService, which hands it to Konotor. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @After
    public void tearDown() throws Exception {
        AppReset.singletons();
    }

    @Test
    public void gcmMessageReachesKonotor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Konotor konotor = Konotor.getInstance(app);
        int before = konotor.getMessages().size();

        deliver(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("source", "konotor").putExtra("message", "hello"));
        // a push that is not Konotor's is not handed over
        deliver(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "other"));
        deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));

        assertEquals(before + 1, konotor.getMessages().size());
        assertEquals("hello", konotor.getMessages().get(before).getStringExtra("message"));
        assertEquals("reg-1", konotor.getRegistrationId());
        deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        assertEquals("ACCOUNT_MISSING", konotor.getGcmError());

        deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.obbeno.primeapp"));
        assertEquals(null, konotor.getRegistrationId());
    }

    /** Sends the broadcast as GCM does, then runs the service the receiver started on the intent it was given. */
    private static void deliver(Application app, Intent gcm) throws Exception {
        app.sendBroadcast(gcm.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue("the GCM receiver started no service", started != null);
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // IntentService handles the intent on its own thread
        assertTrue(AppStart.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }
}
