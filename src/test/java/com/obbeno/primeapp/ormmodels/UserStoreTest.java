/*
 * Saves one User with id, password, billing expiry and user type through the ORM helper's user DAO
 * and reads every row back. Exactly one user must come back, each getter must return the value
 * that was set, and the raw userId field must differ from the plain id. Singletons are reset after
 * the test.
 */
package com.obbeno.primeapp.ormmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import com.obbeno.primeapp.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DatabaseHelperHolder;

/** A user saved through the app's ORM helper keeps its encrypted fields readable. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    @After
    public void tearDown() throws Exception {
        AppReset.singletons();
    }

    @Test
    public void userSurvivesTheDatabase() throws Exception {
        User user = new User();
        user.setUserId("9876543210");
        user.setPwd64("s3cret");
        // The expiry is set as a string but read back as the long 1900000000000L.
        user.setBillingExpiry("1900000000000");
        user.setUserType("email");

        Dao<User, String> dao = DatabaseHelperHolder.getInstance().getHelper().getUserDao();
        // ORMLite's createOrUpdate inserts when no row has this id, so on the fresh database one
        // save yields exactly one row.
        dao.createOrUpdate(user);
        List<User> stored = dao.queryForAll();

        assertEquals(1, stored.size());
        User back = stored.get(0);
        assertEquals("9876543210", back.getUserId());
        assertEquals("s3cret", back.getPwd64());
        assertEquals(1900000000000L, back.getBillingExpiry());
        assertEquals("email", back.getUserType());
        // what the table holds is not the plain id
        assertNotEquals("9876543210", back.userId);
    }
}
