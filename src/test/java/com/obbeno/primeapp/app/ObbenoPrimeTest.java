/*
 * Checks that the Application Robolectric builds from the manifest is the same object the
 * singleton accessor returns. It starts with a configuration and no signed-in user. After a
 * configuration and a user are written through the shared database helper's DAOs, a second
 * onCreate on that same instance loads both and gives it a session id.
 */
package com.obbeno.primeapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;

import com.obbeno.primeapp.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppDatabaseHelper;
import unnamed.DatabaseHelperHolder;

/** The Application named in the manifest starts with a configuration, and loads the stored one and the user. */
@RunWith(RobolectricTestRunner.class)
public class ObbenoPrimeTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test so whatever the app's singletons hold at the end of this one,
        // including the rows written below, does not carry into the next test.
        AppReset.singletons();
    }

    @Test
    public void startsFromManifestWithStoredConfigurationAndUser() throws Exception {
        ObbenoPrime app = (ObbenoPrime) RuntimeEnvironment.getApplication();
        assertSame(app, ObbenoPrime.getInstance());
        assertNotNull(app.getConfiguration());
        // No user exists before the rows are written, so the non-null user after onCreate can only
        // come from what this test stores.
        assertNull(app.getCurrentUser());

        Configuration configuration = new Configuration();
        configuration.setUid("u-7");
        User user = new User();
        user.setUserId("user@example.com");
        AppDatabaseHelper helper = DatabaseHelperHolder.getInstance().getHelper();
        helper.getConfigurationDao().createOrUpdate(configuration);
        helper.getUserDao().createOrUpdate(user);

        // the next start of the app finds them
        app.onCreate();
        // onCreate runs again on the same instance, so the uid "u-7" and the e-mail user id must
        // be read back from the rows just written by the helper.
        assertEquals("u-7", app.getConfiguration().getUid());
        assertEquals("user@example.com", app.getCurrentUser().getUserId());
        assertNotNull(app.getSessionId());
    }
}
