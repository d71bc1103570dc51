/*
 * Sign-in screen that offers email login, sign-up, Facebook and Google+ sign-in, then logs the
 * chosen user in with the backend. The social paths build a User from profile data, store it as
 * the app's current user and call sendLoginRequest, which turns the user into an attribute map,
 * serializes it to XML and posts it. handleLoginResponse parses the XML reply, saves the merged
 * user as the only stored user, and then opens the refer screen, saves a favourite or updates
 * billing before closing. Email login and sign-up go to LoginActivity, and a result code of 55
 * closes this screen too. Google state is kept in flags shared by onStart, the connection
 * callbacks and onActivityResult.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Status;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.AvpMap;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.LoginResponse;
import com.obbeno.primeapp.xmlmodels.LoginSignUpRequest;
import com.obbeno.primeapp.xmlmodels.Peer;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import com.loopj.android.http.RequestParams;
import unnamed.AppApiRequests;
import unnamed.ApplianceManager;
import unnamed.DatabaseHelperHolder;
import unnamed.AnalyticsTracker;
import unnamed.DataHolder;
import unnamed.TrackingConstants;
import unnamed.UserHelper;
import unnamed.Base64Codec;
import unnamed.AppException;
import unnamed.InboxListener;
import unnamed.BillingStatusPoller;
import unnamed.PagerController;
import unnamed.DeviceInfo;
import unnamed.CryptoUtil;
import unnamed.StorageUtil;
import unnamed.StringUtils;
import unnamed.BillingManager;
import unnamed.DebugLog;
import unnamed.ObbenoUtils;
import unnamed.SplashDialog;
import unnamed.LoadingDialogListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Acts as its own Google API client listener, so the client built in onCreate reports connect,
 * suspend and failure to the callbacks below.
 */
public class SignUpActivity extends BaseActivity implements InboxListener, LoadingDialogListener,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = SignUpActivity.class.getSimpleName();
    private ImageView obbenoLogo;
    private Button loginButton;
    private Button signUpButton;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked by both HTTP callbacks in sendLoginRequest; a reply is handled only while this is
     * false.
     */
    private boolean activityFinishing = false;
    public EasyTracker appSessionTracker = null;
    /**
     * The recommendations, page id and clip id come from intent extras, feed analytics page views
     * and are passed on to LoginActivity.
     */
    private String recommendations = null;
    private String pageId = null;
    /**
     * After a successful login with an expired user, this decides whether the subscribe page
     * restarts its session counter.
     */
    private boolean purchaseFlow;
    private boolean drmFlow;
    private String clipId;
    /**
     * Optional clip from the launching intent; after a successful login it is saved as a favourite
     * instead of going through billing.
     */
    Clip clip = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The clip extra is read only when present and cast from the extras bundle.
        if (intent.hasExtra("clip")) {
            clip = (Clip) intent.getExtras().get("clip");
        }
        this.clipId = intent.getStringExtra("clipid");
        this.recommendations = intent.getStringExtra("recommendations");
        this.pageId = intent.getStringExtra("pageid");
        // Reads straight from the extras bundle, so the launching intent is expected to carry
        // extras.
        this.purchaseFlow = intent.getExtras().getBoolean("IS_PURCHASE_FLOW");
        // The key is a string resource, and the same key is used when forwarding the flag to
        // LoginActivity.
        this.referFlow = intent.getExtras().getBoolean(getResources().getString(R.string.is_refer_flow), false);
        this.drmFlow = intent.getBooleanExtra("is_drm_flow", false);

        this.appSessionTracker = EasyTracker.getInstance(this);

        // Must run before initViews, which registers the callback manager and callback built here
        // on the Facebook button.
        initFacebook();

        // A boolean resource decides whether the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_signup_screen);

        RelativeLayout header = (RelativeLayout) findViewById(R.id.progression);
        header.setVisibility(View.GONE);

        try {
            // Loads the AsyncTask class on the main thread; any failure is ignored.
            Class.forName("android.os.AsyncTask");

        } catch (Throwable ignore) {
            // ignored
        }
        try {
            // The dialog is created before initViews and reports back to this activity through its
            // listener.
            this.loadingDialog = new SplashDialog(SignUpActivity.this,
                    R.style.custom_loading_dialog, R.layout.activity_signing_in_screen);
            this.loadingDialog.setListener(this);

            initViews();
            // The Google client is built only when Play services report success. Otherwise it is
            // null, so onStart skips connecting and startGoogleSignIn does nothing.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .build();
            } else {
                googleApiClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "Google+ init exception " + e);
        }
    }

    /**
     * Sets up the Facebook SDK, the callback manager and the login callback. On success the
     * callback passes the result to handleFacebookToken; on cancel or error it logs a sign-in
     * failure event.
     */
    private void initFacebook() {
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            this.facebookCallbackManager = CallbackManager.Factory.create();
            this.facebookCallback = new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    try {
                        // Logged in fine
                        DebugLog.logWarningTag("facebook", "Logged in!");
                        ObbenoUtils.registerActivity("Facebook login successful!", SignUpActivity.this);
                        // Starts an asynchronous Graph request whose callback sends the login
                        // request; the return value is not used here.
                        handleFacebookToken(loginResult);

                        // The page view carries the clip context when a clip id came in, and the
                        // generic sign-in page otherwise. Tracking exceptions are swallowed so
                        // they cannot stop the login.
                        if (clipId != null) {
                            try {
                                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.FACEBOOK,
                                        pageId, TrackingConstants.DEFAULT_ALT,
                                        recommendations, clipId, -1, 0, 0);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.FACEBOOK,
                                        TrackingConstants.SIGNIN, TrackingConstants.DEFAULT_ALT,
                                        null, null, -1, 0, 0);
                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception e) {
                        // Object scope context
                        DebugLog.logWarningTag(TAG, "Exception while reading user data (outer) - " + e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                    // User cancelled the process
                    DebugLog.logWarningTag("facebook", "User cancelled login process");
                    // Records a LOGIN_FAILED event with the Facebook origin through
                    // logSignInError.
                    logSignInError(TrackingConstants.FACEBOOK, "facebookinitfailed", "usercancelledloginprocess");
                }

                @Override
                public void onError(FacebookException exception) {
                    // There was an error
                    exception.printStackTrace();
                    DebugLog.logWarningTag("facebook", "Error occurred while login with facebook, e: " + exception);
                    logSignInError(TrackingConstants.FACEBOOK, "facebookinitfailed", exception.getMessage());
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "FB init exception " + e);
        }
    }

    /**
     * Reports a login page view each time the screen comes to the front, with the clip context
     * when a clip id is set, else the home page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (this.clipId != null) {
                try {
                    AnalyticsTracker.getInstance().reportPageView(TrackingConstants.LOGIN, this.pageId,
                            TrackingConstants.DEFAULT_ALT, this.recommendations, this.clipId,
                            -1, 0, 0);
                } catch (Exception e) {
                }
            } else {
                try {
                    AnalyticsTracker.getInstance().reportPageView(TrackingConstants.LOGIN,
                            TrackingConstants.HOMEPAGE, TrackingConstants.DEFAULT_ALT, null, null,
                            -1, 0, 0);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes three kinds of result: Google resolution (RC_SIGN_IN), the Facebook login
     * (FB_REQUEST_CODE), and anything else returning result code 55, which LoginActivity can use
     * to close this screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        DebugLog.logWarningTag(TAG, "on activity result, req-code: " + requestCode +
                " resp-code: " + resultCode + " data: " + intent);
        if (requestCode == RC_SIGN_IN) {
            // A result other than OK means the user left the resolution. Clearing the pending flag
            // stops later failures from reopening it, and the loading dialog is cancelled.
            if (resultCode != RESULT_OK) {
                googleConnectPending = false;
                startIdleCountDown();
            }

            // Clearing the flag lets onConnectionFailed store new results again. Reconnecting
            // makes a successful resolution end in onConnected.
            googleResolutionInProgress = false;
            // The client is not null here, because RC_SIGN_IN is only started from
            // resolveGoogleError, which runs only with a built client.
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else if (requestCode == FB_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, intent);
            // The callback manager matches the result to the Facebook login and calls
            // facebookCallback.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
        } else if (resultCode == 55) {
            finish();
        }

    }

    /**
     * Binds the buttons to this activity's onClick and fills the subscription hint text. It also
     * attaches the Facebook callback and hides the social buttons in appliance mode.
     */
    private void initViews() {
        this.obbenoLogo = (ImageView) findViewById(R.id.obbeno_logo);
        this.loginButton = (Button) findViewById(R.id.login_button);
        this.signUpButton = (Button) findViewById(R.id.sign_up_button);
        this.googleSignInButton = (SignInButton) findViewById(R.id.sign_up_google_button);

        TextView loginText = (TextView) findViewById(R.id.login_before_sub_text);
        loginText.setVisibility(View.VISIBLE);

        // With no price point the hint is formatted with an empty string; with a price such as
        // "4.99" it receives "at 4.99".
        String pricePoint = ObbenoPrime.getInstance().getBillingPricePoint();
        if (StringUtils.isEmpty(pricePoint)) {
            loginText.setText(String.format(getString(R.string.login_before_sub_text2), ""));
        } else {
            loginText.setText(String.format(getString(R.string.login_before_sub_text2), "at " + pricePoint));
        }

        this.loginButton.setOnClickListener(this);
        this.signUpButton.setOnClickListener(this);
        this.googleSignInButton.setOnClickListener(this);

        this.googleSignInButton.setEnabled(true);
        this.googleSignInButton.setSize(SignInButton.SIZE_WIDE);
        this.obbenoLogo.setVisibility(View.GONE);

        // This local Facebook button shadows the loginButton field inside this method.
        LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
        loginButton.setReadPermissions("public_profile", "email", "user_birthday");
        loginButton.registerCallback(facebookCallbackManager, facebookCallback, 9999);

        final ApplianceManager applianceManager = ApplianceManager.getInstance();
        // In appliance mode both social buttons are hidden, leaving only email login and sign-up.
        if (applianceManager.isApplianceEnabled()) {
            this.googleSignInButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        }


        hideLoadingState();
    }

    /**
     * The inbox listener callbacks do nothing on this screen.
     */
    @Override
    public void onMessageAdded(DataHolder message) {
    }

    @Override
    public void onMessageRemoved(DataHolder message) {
    }

    /**
     * Turns the server's XML login reply into screen state. On failure it cancels the dialog and
     * stays; on success it stores the merged user and leaves through the refer, favourite or
     * billing route.
     */
    private void handleLoginResponse(final String loginXml) {

        DebugLog.logWarningTag(TAG, "checkLoginResponse >> length:" + (loginXml == null ? 0 : loginXml.length()));
        // A null or empty reply cancels the dialog and leaves the user on this screen.
        if (TextUtils.isEmpty(loginXml)) {
            hideLoadingState();
            startIdleCountDown();

        } else {

            final long id = System.currentTimeMillis();
            // Parsing is posted to the current thread's looper and runs on a later turn; new
            // Handler() needs the calling thread to have a looper.
            new Handler().post(new Runnable() {
                public void run() {
                    Serializer serializer = new Persister();

                    try {
                        LoginResponse resp = null;

                        resp = serializer.read(LoginResponse.class, loginXml);
                        DebugLog.logWarningTag(TAG, "status:" + resp.getStatus() + " reason:" + resp.getReason());
                        // Each of the three known failure reasons cancels the dialog; any other
                        // reason falls through without further action.
                        if (resp.getStatus().equals("failure")) {

                            final String reason = resp.getReason();
                            if (reason.equals(LoginResponse.FailReason.authfailure.toString())) {
                                DebugLog.logWarningTag(TAG, "authfailure");
                                hideLoadingState();
                                startIdleCountDown();
                            } else if (reason.equals(LoginResponse.FailReason.serverbusy.toString())) {
                                DebugLog.logWarningTag(TAG, "server busy");
                                hideLoadingState();
                                startIdleCountDown();
                            } else if (reason.equals(LoginResponse.FailReason.serverfailure.toString())) {
                                DebugLog.logWarningTag(TAG, "Server failure");
                                hideLoadingState();
                                startIdleCountDown();
                            }
                        } else if (resp.getStatus().equals("success")) {

                            DebugLog.logWarningTag(TAG, "login successful");
                            // The new user combines server fields with billing carrier,
                            // subscription, msisdn, package, user id and password taken from the
                            // current user. The social paths set that current user just before
                            // sending, so the id and type come from there.
                            final User user = buildUserFromResponse(resp);

                            User oldUser = ObbenoPrime.getInstance().getCurrentUser();

                            user.setBillingCarrierid(oldUser.getBillingCarrierid());
                            user.setBillingSubscriptionType(oldUser.getBillingSubscriptionType());
                            user.setBillingMsisdn(oldUser.getBillingMsisdn());
                            user.setBillingPackageid(oldUser.getBillingPackageid());

                            user.setUserId(oldUser.getUserId());
                            user.setPwd64(oldUser.getPwd64());
                            // The user type is copied only when set, so a null type on the current
                            // user leaves it unset here.
                            if (oldUser.getUserType() != null) {
                                user.setUserType(oldUser.getUserType());
                            }
                            // All stored users are deleted before the save so the table then holds
                            // just this user. A SQLException during deletion is ignored and the
                            // save still runs.
                            if (oldUser != null) {
                                try {
                                    List<User> oldUsers = DatabaseHelperHolder.getInstance()
                                            .getHelper().getUserDao().queryForAll();
                                    DatabaseHelperHolder.getInstance().getHelper().getUserDao()
                                            .delete(oldUsers);
                                } catch (SQLException e) {
                                }

                            }
                            DatabaseHelperHolder.getInstance().getHelper().getUserDao()
                                    .createOrUpdate(user);
                            ObbenoPrime.getInstance().setCurrentUser(user);
                            // track if user has been registered
                            UserHelper.getInstance().trackRegisteredUser(user);

                            // The dialog is cancelled and the pager refreshed before navigating
                            // away.
                            startIdleCountDown();
                            PagerController.getInstance().refresh();

                            // The subscribe page may be null; each use below checks for that.
                            SubscribePageActivity activity =
                                    BillingManager.getInstance().getSubscribePage();

                            // The refer flow takes priority. Without it, a clip is saved as a
                            // favourite, and only when there is neither does billing get updated.
                            if (referFlow) {
                                Intent in = new Intent(SignUpActivity.this, ReferActivity.class);
                                startActivity(in);
                            } else if (clip != null) {
                                ((ObbenoPrime) getApplicationContext()).getImageCache().saveClip(clip);
                                Toast.makeText(SignUpActivity.this,
                                        getString(R.string.clip_added_to_favorite), Toast.LENGTH_SHORT).show();
                            } else {
                                // An expired user in the purchase flow keeps the subscribe page
                                // and restarts its counter. In every other case an open subscribe
                                // page is closed and pending billing is resumed, and an empty
                                // result is sent either way.
                                if (user.isExpired() && purchaseFlow) {
                                    if (activity != null) {
                                        activity.startSessionCounter();
                                    }
                                } else if (activity != null) {
                                    activity.finish();
                                    BillingManager.getInstance().resumePending();
                                }

                                BillingManager.getInstance().sendEmptyResult();
                            }

                            // Whatever the branch above, a user who has not expired closes the
                            // subscribe page and resets the pager.
                            if (!user.isExpired() && activity != null) {
                                activity.finish();
                                PagerController.getInstance().reset();
                            }
                            // The screen closes after every successful login.
                            finish();

                        }
                    } catch (Exception e) {
                        DebugLog.logWarningTagWithError(TAG, "failed to parse login response", e);
                        startIdleCountDown();
                        hideLoadingState();
                    }
                }
            });
        }

    }

    /**
     * Copies the reply's attribute map onto a new User. Each optional key is stored as a string
     * only when present, so missing keys leave fields unset. Peers are stored in the user's
     * foreign collection, and a pending billing state starts the status poller.
     */
    private User buildUserFromResponse(final LoginResponse resp) {
        final User user = new User();

        AvpMap map = resp.getAvpMap();
        Object sid = map.get("sid");
        Object billingStatus = map.get("billing_status");
        Object billingExpiry = map.get("billing_expiry");
        Object statusInfo = map.get("statusinfo");
        Object billingGateway = map.get("billing_gateway");
        Object freeDaysEarned = map.get("freedaysearned");
        if (freeDaysEarned != null) {
            user.setFreeDaysEarned(freeDaysEarned + "");
        }
        Object freeDaysRemaining = map.get("freedaysremaining");
        if (freeDaysRemaining != null) {
            user.setFreeDaysRemaining(freeDaysRemaining + "");
        }
        Object invitesAccepted = map.get("invitesaccepted");
        if (invitesAccepted != null) {
            user.setInvitesAccepted(invitesAccepted + "");
        }

        Object userName = map.get("username");
        Object userPhone = map.get("userphone");
        Object userGender = map.get("usergender");
        Object userDob = map.get("userdob");

        if (userName != null) {
            user.setUserName(userName + "");
        }
        if (userPhone != null) {
            user.setUserPhone(userPhone + "");
        }
        if (userGender != null) {
            user.setUserGender(userGender + "");
        }
        if (userDob != null) {
            user.setUserDOB(userDob + "");
        }

        Object userMessage = map.get("message");
        if (userMessage != null) {
            user.setUserMessage(userMessage + "");
        }

        Object userMessageTitle = map.get("message_title");
        if (userMessageTitle != null) {
            user.setUserMessageTitle(userMessageTitle + "");
        }

        List<Peer> peers = resp.getPeers();
        if (sid != null) {
            // Reads the same "sid" entry again from the map.
            user.setSessionId(resp.getAvpMap().get("sid").toString());
        }
        if (peers != null) {
            try {
                // The DAO must assign an empty foreign collection before peers can be added. A
                // SQLException only logs, so the peer list may then be partly filled.
                DatabaseHelperHolder.getInstance().getHelper().getUserDao().assignEmptyForeignCollection(
                        user, "peers");
                for (Peer peer : peers) {
                    com.obbeno.primeapp.ormmodels.Peer ormPeer = com.obbeno.primeapp.ormmodels.Peer
                            .buildPeerFromXmlModel(peer);
                    user.getPeers().add(ormPeer);
                }

            } catch (SQLException e) {
                DebugLog.logDebugTag(TAG, "failed to build orm peers from login response");
            }
        }

        if (billingStatus != null) {
            user.setBillingStatus(billingStatus.toString());

            // equals against the raw map value is true only when it is a String with that exact
            // text, and only then does polling start.
            if ("ACT_INIT".equals(billingStatus) || "DCT_INIT".equals(billingStatus)) {
                BillingStatusPoller.getInstance().startPolling(getBaseContext(), 3, null);
            }
        }
        if (billingExpiry != null) {
            user.setBillingExpiry(billingExpiry.toString());
        }
        if (statusInfo != null) {
            user.setUserStatusInfo(statusInfo.toString());
        }

        // A gateway whose string form is the text "null" is treated as absent.
        if (billingGateway != null && !"null".equals(billingGateway + "")) {
            user.setBillingGateway(billingGateway.toString());
        }

        return user;
    }

    private void hideLoadingState() {
    }

    /**
     * Builds the login request from the current user and posts it as XML. A user without an id
     * cancels the dialog and sends nothing, for example a Facebook profile that had neither email
     * nor id.
     */
    private void sendLoginRequest() {

        if (this.loadingDialog != null) {
            this.loadingDialog.setStatus(getString(R.string.user_signing_in));
        }

        User user = ObbenoPrime.getInstance().getCurrentUser();
        String userId = user.getUserId();

        if (userId == null) {
            hideLoadingState();
            startIdleCountDown();
        } else {

            LoginSignUpRequest request = new LoginSignUpRequest();
            AvpMap map = new AvpMap();
            map.put("userid", userId);

            String msisdn = user.getUserMsisdn();
            if (!StringUtils.isEmpty(msisdn)) {
                map.put("msisdn", msisdn);
            }
            // Billing expiry is put into the map without an emptiness check.
            map.put("billing_expiry", user.getBillingExpiry());

            // Two campaign parameters can each supply a Base64-encoded referrer id. Empty values
            // and the texts "null" or "NULL" are skipped, and a decode error only logs.
            String af_sub1 = ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_af_sub1");

            try {
                if (!StringUtils.isEmpty(af_sub1) && !"null".equals(af_sub1) && !"NULL".equals(af_sub1)) {
                    map.put("referreruserid", new String(Base64Codec.decode(af_sub1)));
                }
            } catch (AppException e) {
                e.printStackTrace();
            }

            af_sub1 = ObbenoPrime.getInstance().getCampaignParam("ref_frnd");

            try {
                if (!StringUtils.isEmpty(af_sub1) && !"null".equals(af_sub1) && !"NULL".equals(af_sub1)) {
                    // Uses the same key as the first parameter, so when both are present this one
                    // replaces it.
                    map.put("referreruserid", new String(Base64Codec.decode(af_sub1)));
                }
            } catch (AppException e) {
                e.printStackTrace();
            }

            try {
                String userType = user.getUserType();

                // Social users send an empty password together with any non-empty profile fields.
                // Msisdn and guest users send an empty password only. All other types send the MD5
                // hex of the decoded stored password.
                if (userType.equalsIgnoreCase("gplus") || userType.equalsIgnoreCase("facebook")) {
                    map.put("passwd", "");
                    map.put("useridtype", userType);

                    String name = user.getUserName();
                    if (!StringUtils.isEmpty(name)) {
                        map.put("username", name);
                    }

                    String userGender = user.getUserGender();
                    if (!StringUtils.isEmpty(userGender)) {
                        map.put("usergender", userGender);
                    }

                    String userDob = user.getUserDOB();
                    if (!StringUtils.isEmpty(userDob)) {
                        map.put("userdob", userDob);
                    }

                    String userPicture = user.getUserPicture();
                    if (!StringUtils.isEmpty(userPicture)) {
                        map.put("userpicture", userPicture);
                    }

                } else if ("msisdn".equalsIgnoreCase(userType) || "guest".equalsIgnoreCase(userType)) {
                    map.put("passwd", "");
                    map.put("useridtype", userType);
                } else {
                    map.put("passwd", ObbenoUtils.md5Hex(CryptoUtil.decodeBase64(user.getPwd64())));
                    map.put("useridtype", userType);
                }

            } catch (Exception ex) {
                // user type could not be read: fall back to an email login
                map.put("passwd", ObbenoUtils.md5Hex(CryptoUtil.decodeBase64(user.getPwd64())));
                map.put("useridtype", "email");
                startIdleCountDown();
            }

            // The old id and expiry are set only when a guest upgrades through a social sign-in.
            // They are sent only when the id is non-empty and the expiry is positive.
            if (!StringUtils.isEmpty(user.getOldUserId())) {
                map.put("useridold", user.getOldUserId());
            }

            if (user.getOldUserBillingExpiry() > 0) {
                map.put("billing_expiry_old", user.getOldUserBillingExpiry());
            }

            request.setAvpMap(map);

            // The Format gives the serialized request an XML declaration with UTF-8 encoding.
            Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
            StringWriter writer = new StringWriter();

            // A serialization failure cancels the dialog and sends nothing.
            try {
                serializer.write(request, writer);

                DebugLog.logWarningTag(TAG, "xml length:" + writer.toString().length());

            } catch (Exception e) {
                DebugLog.logWarningTagWithError(TAG, "failed to serialize login request", e);
                startIdleCountDown();
                return;
            }


            // The device make and model are URL-encoded and added to the default parameters only
            // when non-empty.
            RequestParams params = AppApiRequests.createDefaultParams();
            String make = DeviceInfo.getMake();
            if (!TextUtils.isEmpty(make)) {
                params.put("make", ObbenoUtils.urlEncode(make));
            }

            String model = DeviceInfo.getModel();
            if (!TextUtils.isEmpty(model)) {
                params.put("model", ObbenoUtils.urlEncode(model));
            }

            AppApiRequests.sendAppRequest(this, "login", params,
                    writer.toString(), new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            // overwrite random headers
                            CryptoUtil.storeRandomHeaders(headers);

                            if (responseBody != null) {
                                final String response = new String(responseBody);
                                // The raw reply is saved under "rsp.login" before parsing, even
                                // when the screen is finishing.
                                StorageUtil.saveSecure("rsp.login", response);
                                if (!activityFinishing) {
                                    handleLoginResponse(response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            // A failure that has a body is still parsed, so a failure status
                            // inside it is handled the same way as on success.
                            if (!activityFinishing) {
                                if (responseBody != null) {
                                    handleLoginResponse(new String(responseBody));
                                } else {
                                    hideLoadingState();
                                    startIdleCountDown();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Forwards the clip, flow flags and tracking context to LoginActivity. It is started for a
     * result so LoginActivity can close this screen by returning result code 55.
     */
    private void startLoginActivity() {
        final Intent intent = new Intent(this, LoginActivity.class);

        if (clip != null) {
            intent.putExtra("clip", clip);
        }
        intent.putExtra("IS_PURCHASE_FLOW", this.purchaseFlow);
        intent.putExtra("is_drm_flow", drmFlow);
        intent.putExtra(getString(R.string.is_refer_flow), referFlow);
        if (this.clipId != null) {
            intent.putExtra("clipid", this.clipId);
        }
        if (this.recommendations != null) {
            intent.putExtra("recommendations", this.recommendations);
        }
        if (this.pageId != null) {
            intent.putExtra("pageid", this.pageId);
        }
        startActivityForResult(intent, 55);

    }

    /**
     * Opens the same LoginActivity with show_sign_up set. Unlike startLoginActivity, it does not
     * forward the DRM flag.
     */
    private void startSignUpActivity() {
        final Intent intent = new Intent(this, LoginActivity.class);

        intent.putExtra("IS_PURCHASE_FLOW", this.purchaseFlow);
        intent.putExtra(getString(R.string.is_refer_flow), referFlow);
        if (clip != null) {
            intent.putExtra("clip", clip);
        }
        if (this.clipId != null) {
            intent.putExtra("clipid", this.clipId);
        }
        if (this.recommendations != null) {
            intent.putExtra("recommendations", this.recommendations);
        }
        if (this.pageId != null) {
            intent.putExtra("pageid", this.pageId);
        }
        intent.putExtra("show_sign_up", true);
        startActivityForResult(intent, 55);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sign_up_button:
                startSignUpActivity();
                break;

            case R.id.login_button:
                startLoginActivity();
                break;

            // Tracks the Google button tap the same way as the Facebook login, then starts Google
            // sign-in.
            case R.id.sign_up_google_button:
                try {
                    if (this.clipId != null) {
                        try {
                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.GOOGLE,
                                    this.pageId, TrackingConstants.DEFAULT_ALT,
                                    this.recommendations, this.clipId, -1, 0, 0);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.GOOGLE,
                                    TrackingConstants.SIGNIN, TrackingConstants.DEFAULT_ALT,
                                    null, null, -1, 0, 0);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startGoogleSignIn();
                break;


            default:
                break;
        }
    }

    /**
     * Connects the Google client on each start. A connect that succeeds goes straight to
     * onConnected and signs the user in without a tap. A resolvable failure is only stored,
     * because googleConnectPending stays false until the button is tapped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Disconnects only a connected client; a client still connecting is left as is.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Builds a colon-separated failure record and queues it as a LOGIN_FAILED event. For example,
     * origin X with no clip gives
     * ":origin:X:errorstatus:facebookinitfailed:error:usercancelledloginprocess:" followed by the
     * common info. Only the status and clip id are URL-encoded.
     */
    private void logSignInError(String origin, String errorStatus, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append(":origin:" + origin);
        if (clipId != null) {
            sb.append(":cid:" + ObbenoUtils.urlEncode(clipId));
        }
        sb.append(":errorstatus:" + ObbenoUtils.urlEncode(errorStatus)).append(":error:" + error);
        sb.append(":" + ObbenoUtils.buildCommonInfo());

        Events events = new Events(ObbenoUtils.generateUuid(), TrackingConstants.LOGIN_FAILED, sb.toString());
        AnalyticsTracker.getInstance().addEvent(events, true);
    }

    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 0;
    /**
     * Created in onCreate, shown only by startGoogleSignIn, cancelled by startIdleCountDown and
     * dismissed in onDestroy.
     */
    private SplashDialog loadingDialog;
    private boolean referFlow = false;

    /**
     * Set when the user asked for Google sign-in.
     */
    private boolean googleConnectPending;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient googleApiClient;

    /**
     * A flag indicating that a PendingIntent is in progress and prevents us
     * from starting further intents.
     */
    private boolean googleResolutionInProgress;

    /**
     * Last failed connection result, kept for resolution.
     */
    private ConnectionResult googleConnectionResult;

    /**
     * Clearing the pending flag stops any later failure from starting a resolution. The user is
     * built only if the client is really connected; otherwise it reconnects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Reaching onConnected means we consider the user signed in.
        googleConnectPending = false;

        if (googleApiClient.isConnected()) {
            createUserFromGoogle();
        } else {
            googleApiClient.connect();
        }
    }

    /* Called when we lose connection to google*/
    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection simply reconnects.
        googleApiClient.connect();
    }

    /**
     * A failure without a resolution shows the Play services error dialog, cancels the loading
     * dialog and logs the mapped status. A resolvable failure is stored only while no resolution
     * is running, and is resolved now only if the user asked for sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            try {
                // Show the localized error dialog.
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
                startIdleCountDown();

                String status;
                // Maps the error code to a status text; unlisted codes become
                // "google+servicesnotavailable".
                switch (result.getErrorCode()) {
                    case ConnectionResult.SERVICE_MISSING:
                        status = "google+servicesmissing";
                        break;

                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        status = "google+servicesneedupdate";
                        break;

                    case ConnectionResult.SERVICE_DISABLED:
                        status = "google+servicesdisabled";
                        break;
                    default:
                        status = "google+servicesnotavailable";
                        break;
                }
                logSignInError(TrackingConstants.GOOGLE, Integer.toString(result.getErrorCode()),
                        status);
            } catch (Exception ex) {
            }
            return;
        }

        if (!googleResolutionInProgress) {
            googleConnectionResult = result;
            if (googleConnectPending) {
                resolveGoogleError();
            }
        }
    }

    /**
     * With no stored failure it just connects, which is the case on a first tap. A stored failure
     * starts its resolution screen, whose result returns to onActivityResult as RC_SIGN_IN. If the
     * intent cannot be sent, the flag is reset and it reconnects.
     */
    private void resolveGoogleError() {
        if (googleConnectionResult == null) {
            googleApiClient.connect();
        } else if (googleConnectionResult.hasResolution()) {
            try {
                googleResolutionInProgress = true;
                googleConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                googleResolutionInProgress = false;
                googleApiClient.connect();
            }
        }
    }

    private SignInButton googleSignInButton;
    private CallbackManager facebookCallbackManager;
    private FacebookCallback facebookCallback;
    /**
     * Compared in onActivityResult to send Facebook login results to the callback manager.
     */
    private static final int FB_REQUEST_CODE = 64206;

    /**
     * Shows the splash and marks sign-in as pending, then resolves or connects. While a connect is
     * already running nothing more is done here and the pending flag keeps its value.
     */
    protected void startGoogleSignIn() {
        // start G auth process
        if (googleApiClient != null) {
            loadingDialog.showSplash();
            if (loadingDialog != null) {
                loadingDialog.setStatus(getString(R.string.user_signing_in_google));
            }
            if (!googleApiClient.isConnecting()) {
                googleConnectPending = true;
                resolveGoogleError();
            }
        }
    }

    /**
     * Makes the login token current and asks the Graph API for the user's profile. The callback
     * builds the user and sends the login request. The returned user is the outer variable, which
     * stays null; the built user reaches the app only through setCurrentUser.
     */
    private User handleFacebookToken(LoginResult token) {
        User user = null;
        try {
            AccessToken.setCurrentAccessToken(token.getAccessToken());
            GraphRequest request = GraphRequest.newMeRequest(token.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject userData, GraphResponse response) {
                            try {
                                // Get the User's fb Profile data
                                DebugLog.logWarningTag(TAG, "Data received - " + userData);

                                final User user = new User();
                                // The email is preferred as user id, with the Facebook id as
                                // fallback. With neither, the id stays null and sendLoginRequest
                                // sends nothing.
                                if (userData.has("email")) {
                                    user.setUserId("" + userData.getString("email"));
                                } else if (userData.has("id")) {
                                    user.setUserId("" + userData.getString("id"));
                                }

                                if (userData.has("phone")) {
                                    user.setUserPhone("" + userData.getString("phone"));
                                }

                                if (userData.has("name")) {
                                    user.setUserName("" + userData.getString("name"));
                                }
                                if (userData.has("gender")) {
                                    user.setUserGender("" + userData.getString("gender"));
                                }
                                if (userData.has("birthday")) {
                                    user.setUserDOB("" + userData.getString("birthday"));
                                }
                                if (userData.has("picture")) {
                                    user.setUserPicture("" + userData.getString("picture"));
                                }

                                user.setUserType("facebook");

                                // When a guest signs in, the guest's id, billing expiry and msisdn
                                // are carried over so the request can send them as the old
                                // account's data.
                                if (ObbenoPrime.getInstance().isGuest()) {
                                    try {
                                        User oldUser = ObbenoPrime.getInstance().getCurrentUser();
                                        user.setOldUserId(oldUser.getUserId());
                                        user.setOldUserBillingExpiry(oldUser.getBillingExpiry());
                                        user.setUserMsisdn(oldUser.getUserMsisdn());
                                    } catch (Exception e) {
                                    }
                                }

                                // sendLoginRequest reads the current user, so it must be set
                                // first.
                                ObbenoPrime.getInstance().setCurrentUser(user);
                                sendLoginRequest();
                            } catch (JSONException e) {
                                // Object scope context
                                DebugLog.logWarningTag(TAG, "Exception while reading user data - " + e);
                                e.printStackTrace();
                            }
                        }
                    });
            request.executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "Error while creating user from facebook data, e: " + e);
        }
        return user;
    }

    /**
     * Cancels the loading dialog if one exists; called on failure paths and after a successful
     * login.
     */
    protected void startIdleCountDown() {
        if (this.loadingDialog != null) {
            this.loadingDialog.cancel();
        }
    }

    /**
     * Builds a gplus user from the connected person and account name, keeping guest data as the
     * Facebook path does. It then signs out of Google, and the login request is sent once that
     * completes.
     */
    private void createUserFromGoogle() {
        // start create user from google
        try {
            if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
                final Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
                String email = Plus.AccountApi.getAccountName(googleApiClient);
                String displayName = currentPerson.getDisplayName();
                String dob = currentPerson.getBirthday();
                String imageUrl = currentPerson.getImage().getUrl();
                String gender = null;
                // Gender code 0 maps to "male", 1 to "female" and anything else to "unknown", so a
                // gender is always set.
                switch (currentPerson.getGender()) {
                    case 0:
                        gender = "male";
                        break;
                    case 1:
                        gender = "female";
                        break;
                    default:
                        gender = "unknown";
                        break;
                }
                final User user = new User();
                user.setUserId(email);
                if (!StringUtils.isEmpty(displayName)) {
                    user.setUserName(displayName);
                }
                if (!StringUtils.isEmpty(gender)) {
                    user.setUserGender(gender);
                }
                if (!StringUtils.isEmpty(dob)) {
                    user.setUserDOB(dob);
                }
                if (!StringUtils.isEmpty(imageUrl)) {
                    user.setUserPicture(imageUrl);
                }
                user.setUserType("gplus");
                if (ObbenoPrime.getInstance().isGuest()) {
                    try {
                        User oldUser = ObbenoPrime.getInstance().getCurrentUser();
                        user.setOldUserId(oldUser.getUserId());
                        user.setOldUserBillingExpiry(oldUser.getBillingExpiry());
                        user.setUserMsisdn(oldUser.getUserMsisdn());
                    } catch (Exception e) {
                    }
                }

                ObbenoPrime.getInstance().setCurrentUser(user);
                // The login request is sent from the sign-out callback, not here.
                signOutGoogle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "Error while creating user from google data, e: " + e);
            // An error while reading the profile reconnects, which can lead back to onConnected.
            googleApiClient.connect();
        }
    }

    /**
     * Clears the default account and revokes access, then sends the login request when revocation
     * reports back. If the client is not connected, nothing happens and no request is sent.
     */
    private void signOutGoogle() {
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status s) {
                    sendLoginRequest();
                }
            });
        }
    }

    /**
     * Dismissing the dialog here keeps it from outliving the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }
}
