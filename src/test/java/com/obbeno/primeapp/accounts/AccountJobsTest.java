/*
 * Drives the app's account flows end to end through AppStart, from a guest on the home screen to
 * the sign-in chooser and then login, sign-up, Facebook or Google sign-in, password reset, profile
 * edits and invites. Each test opens AppStart in try-with-resources, so the replacement server
 * starts first, the app runs from its launcher, and close tears down the activities, the server
 * and the app's singletons. Accounts that must already exist are made by serverSignUp posting
 * straight to the server's signup endpoint, not through the app. Checks read the app's current
 * user, the stored User row, toasts, dialog fields and the server's AccountArea records, polling
 * with runUntil wherever a server reply must first be handled on the looper.
 */
package com.obbeno.primeapp.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.EarningActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.LoginActivity;
import com.obbeno.primeapp.activities.MyFavoritesActivity;
import com.obbeno.primeapp.activities.MyProfileActivity;
import com.obbeno.primeapp.activities.ReferActivity;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.engineering.EngineeringActivity;
import com.obbeno.primeapp.ormmodels.User;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.AccountArea;
import unnamed.DatabaseHelperHolder;
import unnamed.Dialog2;
import unnamed.EnggStatsFragment;
import unnamed.ObbenoUtils;

/** The account jobs from the app's start, through their screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * AppStart.close resets the app's singletons but not the static Facebook access token, so it
     * is cleared here after every test.
     */
    @After
    public void tearDown() {
        // Clearing it stops a token handed in by one test from signing in the chooser of the next.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signInChooserOpensLoginSignUpAndFacebook() throws Exception {
        try (AppStart app = AppStart.start()) {
            // openChooser leaves the app signed in as a guest, which the Facebook and Google steps
            // below rely on.
            SignUpActivity chooser = openChooser(app);
            // a guest's heart keeps nothing
            assertTrue(ObbenoPrime.getInstance().getImageCache().getClips().isEmpty());
            // The login button opens LoginActivity without show_sign_up; reading the extra with a
            // false default treats a missing extra as login mode.
            chooser.findViewById(R.id.login_button).performClick();
            assertFalse(app.reach(LoginActivity.class).getIntent().getBooleanExtra("show_sign_up", false));
            // Finishing the form lets AppStart's step pop it and resume the chooser below, which
            // the next reach waits for.
            app.current().finish();
            app.reach(SignUpActivity.class).findViewById(R.id.sign_up_button).performClick();
            // The sign-up button opens the same LoginActivity, told apart only by show_sign_up
            // being true.
            assertTrue(app.reach(LoginActivity.class).getIntent().getBooleanExtra("show_sign_up", false));
            app.current().finish();

            // no Facebook account on the device: nothing is sent; then the test hands one in
            app.reach(SignUpActivity.class).findViewById(R.id.fb_login_button).performClick();
            // With no current access token the tap sends nothing, so the current user is still the
            // guest.
            assertEquals("guest", ObbenoPrime.getInstance().getCurrentUser().getUserType());
            // The token carries the profile fields the app forwards to the server; the chooser
            // instance is still on the stack, so it is tapped again directly.
            AccessToken.setCurrentAccessToken(new AccessToken("fb-77",
                    new JSONObject().put("email", "ravi@fb.example").put("name", "Ravi").put("gender", "male")));
            chooser.findViewById(R.id.fb_login_button).performClick();
            // The session id is set only once the server's reply is handled on the looper, so this
            // polls until it is non-empty instead of checking at once.
            assertTrue(app.runUntil(() -> ObbenoPrime.getInstance().getCurrentUser() != null
                    && !ObbenoPrime.getInstance().getCurrentUser().getSessionId().isEmpty(), AppStart.TIMEOUT_MS));
            User user = ObbenoPrime.getInstance().getCurrentUser();
            assertEquals("ravi@fb.example", user.getUserId());
            assertEquals("facebook", user.getUserType());
            // The Facebook name arrives on the server as the account's username attribute.
            assertEquals("Ravi", AccountArea.of(app.server).user("ravi@fb.example").avps.get("username"));
            // reach returns only when the chooser has finished and HomeActivity is back on top.
            app.reach(HomeActivity.class); // signed in, the chooser closes
        }
    }

    @Test
    public void googleAccountOnTheDeviceSignsInThroughTheChooser() throws Exception {
        // Plus keeps the device account in static state set before the app starts, so the finally
        // block clears it even when an assertion fails.
        Plus.setDeviceAccount("gita@gmail.example", new Person("Gita", "1990-02-03", "http://i.cdn.media.example/g.png", 1));
        try (AppStart app = AppStart.start()) {
            openChooser(app).findViewById(R.id.sign_up_google_button).performClick();
            // Backing out of the picker cancels the Google sign-in; the idle after reaching the
            // chooser lets it handle that before the guest check.
            app.reach(Plus.AccountPicker.class).onBackPressed(); // cancelled: still a guest
            SignUpActivity chooser = app.reach(SignUpActivity.class);
            AppStart.idle();
            assertEquals("guest", ObbenoPrime.getInstance().getCurrentUser().getUserType());
            chooser.findViewById(R.id.sign_up_google_button).performClick();
            pickGoogleAccount(app);
            assertEquals("gita@gmail.example", ObbenoPrime.getInstance().getCurrentUser().getUserId());
            // The Person's last argument, 1, arrives on the server as usergender "female".
            assertEquals("female", AccountArea.of(app.server).user("gita@gmail.example").avps.get("usergender"));
            // the app signs out of Google once it has the profile: the pick is forgotten, the account stays
            assertFalse(Plus.isSignedIn());
            assertTrue(Plus.hasDeviceAccount());
            app.reach(HomeActivity.class);
            // signed out, the Google button opens the picker again for the same account
            app.open(new Intent(app.reach(HomeActivity.class), EngineeringActivity.class)).findViewById(R.id.sign_out).performClick();
            app.tile(app.reach(HomeActivity.class), "101").findViewById(R.id.tile_favorites).performClick();
            app.reach(SignUpActivity.class).findViewById(R.id.sign_up_google_button).performClick();
            pickGoogleAccount(app);
            app.reach(HomeActivity.class);
        } finally {
            // Leaves no device account behind for the next test.
            Plus.setDeviceAccount(null, null);
        }
    }

    @Test
    public void emailSignUpChecksInputAndLandsHomeSignedIn() throws Exception {
        try (AppStart app = AppStart.start()) {
            openChooser(app).findViewById(R.id.sign_up_button).performClick();
            LoginActivity form = app.reach(LoginActivity.class);
            AppStart.idle();
            // The first password, secret12, lacks a special character, so the first tap puts the
            // special-character error on the password field.
            EditText password = fill(form, R.id.email_id_text, "asha@mail.example");
            fill(form, R.id.password_edit_text, "secret12");
            fill(form, R.id.verify_password_edit_text, "secret12");
            form.findViewById(R.id.register_button).performClick();
            assertEquals(form.getString(R.string.password_req_specialchar), error(form, R.id.password_edit_text));
            // With secret#12 the password passes, but the verify field still holds secret12, so
            // the mismatch error moves to the verify field.
            fill(form, R.id.password_edit_text, "secret#12");
            form.findViewById(R.id.register_button).performClick();
            assertEquals(form.getString(R.string.password_mismatch), error(form, R.id.verify_password_edit_text));
            // Neither refused attempt reached the server's signup endpoint.
            assertFalse(app.server.requests().contains("POST /api/apps/signup"));

            fill(form, R.id.verify_password_edit_text, "secret#12");
            form.findViewById(R.id.register_button).performClick();
            app.reach(HomeActivity.class);
            User user = storedUser();
            assertEquals("asha@mail.example", user.getUserId());
            assertEquals("email", user.getUserType());
            // A fresh email account is stored as expired, and the server records its billing
            // status as DEACTIVATED.
            assertTrue(user.isExpired());
            AccountArea.Account account = AccountArea.of(app.server).user("asha@mail.example");
            // The server keeps the md5 hex of the password, so this checks that the app sent the
            // hash of the final password, secret#12.
            assertEquals(ObbenoUtils.md5Hex("secret#12"), account.passwd);
            assertEquals("DEACTIVATED", account.avps.get("billing_status"));
        }
    }

    @Test
    public void signUpWithATakenEmailOffersTheResetAndLogin() throws Exception {
        try (AppStart app = AppStart.start()) {
            // The account exists on the server before the app's form is submitted with a different
            // password.
            serverSignUp("taken@mail.example", "pass#word1", null);
            openChooser(app).findViewById(R.id.sign_up_button).performClick();
            LoginActivity form = app.reach(LoginActivity.class);
            AppStart.idle();
            fill(form, R.id.email_id_text, "taken@mail.example");
            fill(form, R.id.password_edit_text, "other#pw2");
            fill(form, R.id.verify_password_edit_text, "other#pw2");
            form.findViewById(R.id.register_button).performClick();
            // The failure shows as a toast only after the server's reply, so this polls for its
            // text.
            assertTrue(app.runUntil(() -> "Failed to register. Account Exists".equals(ShadowToast.getTextOfLatestToast()),
                    AppStart.TIMEOUT_MS));
            // Idling lets the reset dialog open; it and the login field are both prefilled with
            // the taken email.
            AppStart.idle();
            AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("taken@mail.example", ((EditText) reset.findViewById(R.id.emailid_resetpassword)).getText().toString());
            assertEquals("taken@mail.example", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
            // The stored hash is still that of the first password, so the refused sign-up changed
            // nothing.
            assertEquals(ObbenoUtils.md5Hex("pass#word1"), AccountArea.of(app.server).user("taken@mail.example").passwd);
        }
    }

    @Test
    public void emailLoginRefusesWrongPasswordThenSignsIn() throws Exception {
        try (AppStart app = AppStart.start()) {
            serverSignUp("meena@mail.example", "pass#word1", null);
            LoginActivity login = openLogin(app);
            // Before any login the fourth stats line reads not captured; after the refused login
            // it holds the measured round trip as digits.
            assertEquals("remote Login: not captured", EnggStatsFragment.getStatsLines().get(3));
            logIn(login, "meena@mail.example", "pass#word2");
            assertTrue(app.runUntil(() -> "Invalid user id or password. Try again".equals(ShadowToast.getTextOfLatestToast()),
                    AppStart.TIMEOUT_MS));
            // A wrong password leaves the guest as the current user.
            assertEquals("guest", ObbenoPrime.getInstance().getCurrentUser().getUserType());
            // the round trip is timed for the engineering stats
            String timed = EnggStatsFragment.getStatsLines().get(3);
            assertTrue(timed, timed.matches("remote Login: \\d+"));

            logIn(login, "meena@mail.example", "pass#word1");
            app.reach(HomeActivity.class);
            // storedUser reads the first row of the user table, which now holds the signed-in
            // account.
            assertEquals("meena@mail.example", storedUser().getUserId());
            assertEquals("meena@mail.example", ObbenoPrime.getInstance().getCurrentUser().getUserId());
            // the drawer follows the sign-in, and Engineering's sign-out
            AppStart.openDrawerItem(app.reach(HomeActivity.class), "My Profile");
            app.reach(MyProfileActivity.class).finish();
            AppStart.openDrawerItem(app.reach(HomeActivity.class), "Watch-List");
            app.reach(MyFavoritesActivity.class).finish();
            app.open(new Intent(app.reach(HomeActivity.class), EngineeringActivity.class)).findViewById(R.id.sign_out).performClick();
            // After Engineering's sign-out, the home screen's drawer holds 6 entries.
            assertEquals(6, ((ListView) app.reach(HomeActivity.class).findViewById(R.id.left_drawer)).getCount());
        }
    }

    @Test
    public void passwordResetSendsTheMail() throws Exception {
        try (AppStart app = AppStart.start()) {
            serverSignUp("lata@mail.example", "pass#word1", null);
            LoginActivity login = openLogin(app);
            // The email typed on the login form prefills the reset dialog's email field.
            fill(login, R.id.phone_number, "lata@mail.example");
            login.findViewById(R.id.forgot_pwd_textview).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("lata@mail.example", ((EditText) dialog.findViewById(R.id.emailid_resetpassword)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(() -> "We just sent you an email, please check.".equals(ShadowToast.getTextOfLatestToast()),
                    AppStart.TIMEOUT_MS));
            // The server's outbox holds exactly one mail, and its entry begins with the recipient
            // and a colon.
            assertEquals(1, AccountArea.of(app.server).outbox().size());
            assertTrue(AccountArea.of(app.server).outbox().get(0).startsWith("lata@mail.example:"));
        }
    }

    @Test
    public void profileEditAndPasswordChange() throws Exception {
        try (AppStart app = AppStart.start()) {
            serverSignUp("kiran@mail.example", "pass#word1", null);
            logIn(openLogin(app), "kiran@mail.example", "pass#word1");
            app.open(new Intent(app.reach(HomeActivity.class), MyProfileActivity.class));
            MyProfileActivity profile = app.reach(MyProfileActivity.class);
            // account is the server's live record, so later polls on its fields see each change as
            // its request lands.
            AccountArea.Account account = AccountArea.of(app.server).user("kiran@mail.example");

            profile.findViewById(R.id.change_password_button).performClick();
            // The change-password dialog is a Dialog2, whose positive button comes from
            // getPositiveButton.
            Dialog2 dialog = (Dialog2) ShadowDialog.getLatestDialog();
            fill(dialog, R.id.profile_password_old, "wrong#1");
            fill(dialog, R.id.profile_password_new, "newpass#2");
            fill(dialog, R.id.profile_password_confirm, "newpass#2");
            dialog.getPositiveButton().performClick();
            // A wrong old password is reported as the old-password field's error.
            assertEquals("Password mismatch", ((EditText) dialog.findViewById(R.id.profile_password_old)).getError().toString());
            fill(dialog, R.id.profile_password_old, "pass#word1");
            dialog.getPositiveButton().performClick();
            // Once the right old password is given, the server's stored hash changes to that of
            // newpass#2.
            assertTrue(app.runUntil(() -> ObbenoUtils.md5Hex("newpass#2").equals(account.passwd), AppStart.TIMEOUT_MS));

            fill(profile, R.id.profile_name, "Kiran K");
            fill(profile, R.id.profile_phone_number_text, "9876543210");
            // The profile's nav button sends the edits; name and phone reach the server, and the
            // name also reaches the stored User row.
            profile.navButton.performClick();
            assertTrue(app.runUntil(() -> "Kiran K".equals(account.avps.get("username")), AppStart.TIMEOUT_MS));
            assertEquals("9876543210", account.avps.get("userphone"));
            assertEquals("Kiran K", storedUser().getUserName());
        }
    }

    @Test
    public void inviteFriendsCopiesTheShortenedLink() throws Exception {
        try (AppStart app = AppStart.start()) {
            serverSignUp("dev@mail.example", "pass#word1", null);
            logIn(openLogin(app), "dev@mail.example", "pass#word1");
            AppStart.openDrawerItem(app.reach(HomeActivity.class), "Invite Friends");
            ReferActivity refer = app.reach(ReferActivity.class);
            // The refer screen fetches its short link from the server's /y path; the extra half
            // second lets that reply be handled before Invite is tapped.
            assertTrue(app.runUntil(() -> app.server.requests().contains("GET /y"), AppStart.TIMEOUT_MS));
            app.runUntil(() -> false, 500);

            refer.findViewById(R.id.buttonInvite).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonCopyLink).performClick();
            String shared = ((ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString();
            // The copied link points at the short-link host with a y query.
            assertTrue(shared, shared.startsWith("http://m.shortlink.example/y?y="));
            HttpURLConnection back = (HttpURLConnection) new URL(shared).openConnection();
            // Redirects are turned off so the 302 and its Location header can be read here instead
            // of being followed.
            back.setInstanceFollowRedirects(false);
            assertEquals(302, back.getResponseCode());
            // The redirect target ends with the inviter's email in standard Base64.
            assertEquals("https://apphost.example/invite/"
                    + Base64.getEncoder().encodeToString("dev@mail.example".getBytes(StandardCharsets.UTF_8)),
                    back.getHeaderField("Location"));
        }
    }

    @Test
    public void earningsShowTheInviteCounters() throws Exception {
        try (AppStart app = AppStart.start()) {
            serverSignUp("uma@mail.example", "pass#word1", null);
            // The second account names the first as its referrer, giving the first one accepted
            // invite.
            serverSignUp("friend@mail.example", "pass#word1", "uma@mail.example");
            logIn(openLogin(app), "uma@mail.example", "pass#word1");
            AppStart.openDrawerItem(app.reach(HomeActivity.class), "Invite Friends");
            app.reach(ReferActivity.class).findViewById(R.id.check_your_earnings).performClick();
            EarningActivity earnings = app.reach(EarningActivity.class);
            // One accepted invite shows as 1, with 7 free days earned and 7 still remaining.
            assertEquals("1", text(earnings, R.id.invitesAccepted));
            assertEquals("7", text(earnings, R.id.freeDaysEarned));
            assertEquals("7", text(earnings, R.id.freeDaysRemaining));
            assertEquals("uma@mail.example", text(earnings, R.id.email));
        }
    }

    /** The app's start to the home screen, then the sign-in chooser as a guest's favourite on a tile opens it. */
    private static SignUpActivity openChooser(AppStart app) {
        // home passes the first-run tutorial, since each test's server knows no earlier install.
        HomeActivity home = app.home();
        // A guest tapping the favourite on clip 101's tile is sent to the sign-in chooser.
        app.tile(home, "101").findViewById(R.id.tile_favorites).performClick();
        return app.reach(SignUpActivity.class);
    }

    /** Taps the device's account in the picker; the app signs in with Google. */
    private static void pickGoogleAccount(AppStart app) {
        // button1 is the picker's positive button; the wait ends once the user type is gplus and a
        // session id is set.
        app.reach(Plus.AccountPicker.class).findViewById(android.R.id.button1).performClick();
        assertTrue(app.runUntil(() -> "gplus".equals(ObbenoPrime.getInstance().getCurrentUser().getUserType())
                && !ObbenoPrime.getInstance().getCurrentUser().getSessionId().isEmpty(), AppStart.TIMEOUT_MS));
    }

    private static LoginActivity openLogin(AppStart app) {
        openChooser(app).findViewById(R.id.login_button).performClick();
        LoginActivity login = app.reach(LoginActivity.class);
        // Idling lets the form finish its setup work on the looper before fields are filled.
        AppStart.idle();
        return login;
    }

    private static void logIn(LoginActivity login, String email, String password) {
        // The login form takes the email in its phone_number field.
        fill(login, R.id.phone_number, email);
        fill(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static User storedUser() throws Exception {
        // Takes the first row of the user table; with no stored user, get(0) throws.
        return DatabaseHelperHolder.getInstance().getHelper().getUserDao().queryForAll().get(0);
    }

    /**
     * Returns the field so a caller can keep it for later checks.
     */
    private static EditText fill(Activity a, int id, String s) {
        EditText e = (EditText) a.findViewById(id);
        e.setText(s);
        return e;
    }

    /**
     * Dialogs are not Activities, so this overload finds the field in the dialog's own views.
     */
    private static void fill(android.app.Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // A field without an error gives null, not an empty string.
        return e == null ? null : e.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** An account made on the server directly, as another device's sign-up would. */
    private static void serverSignUp(String email, String password, String referrer) throws Exception {
        // The password is sent as its md5 hex, as the app sends it, and referreruserid is added
        // only when a referrer is given.
        String body = "<request><avp a=\"userid\">" + email + "</avp><avp a=\"passwd\">" + ObbenoUtils.md5Hex(password)
                + "</avp>" + (referrer == null ? "" : "<avp a=\"referreruserid\">" + referrer + "</avp>") + "</request>";
        // Posts to the same signup path the app uses, the one the email sign-up test checks was
        // never requested.
        HttpURLConnection c = (HttpURLConnection) new URL("https://apphost.example/api/apps/signup").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Anything other than 200 fails the test; the body is then read to the end to complete the
        // exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }
}
