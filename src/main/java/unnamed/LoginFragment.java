/*
 * Drives an email-and-password sign-in screen: it binds the form, checks that both fields are
 * filled, sends an XML login request built from an attribute-value map, and reacts to the XML
 * reply. On success the parsed reply becomes the only locally stored user and the app-wide current
 * user. Constructor flags then choose the next step: the subscribe flow, the refer screen, DRM or
 * demo playback, saving a favourite clip, or loading the home page XML and opening the home
 * activity. Failures show a toast and queue a login-failed analytics event. The host activity must
 * implement LoginListener, and the loading dialog created in onViewCreated is shared by the
 * request, the reply handling and onStop.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.ReferActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.AvpMap;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.HomePage;
import com.obbeno.primeapp.xmlmodels.LoginResponse;
import com.obbeno.primeapp.xmlmodels.LoginSignUpRequest;
import com.obbeno.primeapp.xmlmodels.Peer;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Handles clicks for the login button and both text links itself, and registers itself as the
 * loading dialog's listener; view fields are filled by bindViews, option fields by the
 * constructors.
 */
public class LoginFragment extends SherlockFragment implements LoadingDialogListener,View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Holds the user id: validation calls it email, and its text becomes both the request's userid
     * and the stored user id.
     */
    private EditText phoneField;
    private EditText passwordField;
    private Button loginButton;
    private TextView forgotPasswordView;
    private TextView signUpView;
    private ImageView backgroundImage;
    /**
     * Set in onAttach from the host activity, which must implement LoginListener; used by the
     * forgot-password and sign-up links.
     */
    private LoginListener listener;
    /**
     * Optional, set only when the host also implements StatusListener, so its use is guarded by a
     * null check.
     */
    private StatusListener homeListener;
    /**
     * userId and password only prefill the form in bindViews; the login reads the fields, so the
     * user's edits win.
     */
    private String userId;
    private String password;
    private SplashDialog loadingDialog;
    /**
     * clipId, sessionReferrer and originPage feed analytics: the page view in onResume and, for
     * clipId, the login-failed event.
     */
    private String clipId;
    private String sessionReferrer = null;
    private String originPage = null;
    /**
     * redirectToSubscribe, openRefer and vmxMode pick the exit after a successful login and are
     * checked in that order, so with more than one set only the first true flag takes effect.
     */
    private boolean redirectToSubscribe = false;
    private boolean openRefer = false;
    private boolean vmxMode = false;
    /**
     * When set and none of the flags above is true, a successful login saves this clip through the
     * image cache and closes the activity instead of loading the home page.
     */
    private Clip favoriteClip = null;

    /**
     * Copies each argument into its field and leaves the favourite clip null; the values live only
     * in fields, not in fragment arguments or saved state.
     */
    public LoginFragment(String userId, String password,boolean redirectToSubscribe,
                         String clipId,String sessionReferrer, String originPage,boolean  openRefer ,boolean vmxMode) {
        this.redirectToSubscribe = redirectToSubscribe;
        this.userId = userId;
        this.password = password;
        this.clipId = clipId;
        this.sessionReferrer = sessionReferrer;
        this.originPage = originPage;
        this.openRefer = openRefer;
        this.vmxMode = vmxMode;
    }


 /**
  * Same as the constructor above, plus the clip to save as a favourite after login.
  */
 public LoginFragment(String userId, String password,boolean redirectToSubscribe,
                         String clipId,String sessionReferrer, String originPage,boolean  openRefer ,boolean vmxMode,Clip favoriteClip) {
        this.redirectToSubscribe = redirectToSubscribe;
        this.userId = userId;
        this.password = password;
        this.clipId = clipId;
        this.sessionReferrer = sessionReferrer;
        this.originPage = originPage;
        this.openRefer = openRefer;
        this.vmxMode = vmxMode;
     this.favoriteClip = favoriteClip;
    }

    /**
     * The framework uses this when it recreates the fragment; every option then keeps its default,
     * so the form starts empty and a successful login goes to the home page.
     */
    public LoginFragment() {
    }

    /**
     * Callbacks the host activity must provide; onClick routes the two link clicks here.
     */
    public interface LoginListener {

        public void onForgotPassword(String email);

        public void startSessionCounter();
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time lets onClick call the listener without a null check.
        if (!(activity instanceof LoginListener)) {
            throw new RuntimeException("Activity must implement " +
                    LoginListener.class.getSimpleName());
        }
        this.listener = (LoginListener) activity;
        if (activity instanceof StatusListener) {
            this.homeListener = (StatusListener) activity;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.login_fragment_layout,container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before bindViews so the dialog exists even if binding throws; performLogin and
        // handleLoginResponse change its status text later.
        loadingDialog = new SplashDialog(getActivity(),R.style.custom_loading_dialog, R.layout.activity_signing_in_screen);
        loadingDialog.setListener(this);

        // Binding errors are printed and swallowed; a view left null makes attachListeners throw
        // inside its own try in onResume.
        try {
            bindViews(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears any indeterminate progress left showing on the activity's title bar.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Swallowing all exceptions keeps an analytics failure from stopping the listener setup
        // below.
        try {
            // With a clip id the page view carries the origin page, referrer and clip; otherwise
            // it is reported as the plain sign-in page with neither.
            if(clipId!=null){
                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.EMAIL,
                        originPage,
                        TrackingConstants.DEFAULT_ALT,
                        sessionReferrer,
                        clipId, -1, 0, 0);


            } else {

                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.EMAIL, TrackingConstants.SIGNIN, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
            }
        } catch (Exception e) {
        }

        // Tells the host which screen is showing, when the host listens for status.
        if(homeListener !=null)
            homeListener.onStatus("Login");
        try {
            // Click listeners are set on each resume and cleared on each pause, so taps are
            // ignored while the fragment is not in the foreground.
            attachListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Only the click listeners are cleared; the text watchers added in attachListeners
            // stay on the fields.
            detachListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the dialog from outliving the screen, for example after showFetchError or
        // openHomePage finishes the activity.
        dismissLoadingDialog();
    }

    /**
     * Looks up the form views, fills them from the constructor values and sets the background
     * image.
     */
    private void bindViews(final View view) {
        phoneField = (EditText) view.findViewById(R.id.phone_number);
        passwordField = (EditText) view.findViewById(R.id.password);
        loginButton = (Button) view.findViewById(R.id.login_button);
        forgotPasswordView = (TextView)view.findViewById(R.id.forgot_pwd_textview);
        signUpView = (TextView)view.findViewById(R.id.sign_up_textview);
        // Renders the sign-up link with Sign Up in bold.
        Spanned signUpHtml = Html.fromHtml("Don't have an account? <b>Sign Up</b>");
        signUpView.setText(signUpHtml);
        phoneField.setText(userId);
        passwordField.setText(password);

        backgroundImage = (ImageView)view.findViewById(R.id.blur_background);

        // Prefers the bitmap cached by the application; the splash drawable is decoded and blurred
        // here only when that bitmap is null.
        Bitmap appIcon = ObbenoPrime.getInstance().getAppIcon();
        if (appIcon == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, so a 1080 by 1920
            // image becomes 270 by 480 and takes one sixteenth of the memory before blurring.
            options.inSampleSize = 4;
            Bitmap backgroundBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.splash_screen, options);

            //blur the image
            appIcon = BlurUtil.blurBitmap(backgroundBitmap, 2);
        }
        backgroundImage.setImageBitmap(appIcon);

    }


    private void attachListeners() {
        // One watcher is shared by both fields; any edit in either field clears the error marks
        // that validateInput sets on both.
        final TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // remove any errors
                passwordField.setError(null);
                phoneField.setError(null);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        phoneField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        // All three clicks come back to this fragment, and onClick tells them apart by view id.
        loginButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        signUpView.setOnClickListener(this);
    }

    private void detachListeners() {
        loginButton.setOnClickListener(null);
        forgotPasswordView.setOnClickListener(null);
        signUpView.setOnClickListener(null);
    }

    /**
     * Checks the user id first and stops at the first empty field, so at most one error shows:
     * with both empty, only the id field is marked and focused. Only emptiness is tested, so
     * whitespace counts as input.
     */
    private boolean validateInput() {
        boolean valid = false;

        if (TextUtils.isEmpty(phoneField.getText().toString())) {
            phoneField.setError("Email cannot be empty");
            phoneField.requestFocus();
        } else if (TextUtils.isEmpty(passwordField.getText().toString())) {
            passwordField.setError("Password cannot be empty");
            passwordField.requestFocus();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Disabled while the login request is in flight, so the form cannot be edited or submitted
     * twice; both response callbacks enable it again.
     */
    private void setFieldsEnabled(final boolean enabled) {
        phoneField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loginButton.setEnabled(enabled);
        forgotPasswordView.setEnabled(enabled);
        signUpView.setEnabled(enabled);
    }

    private void showProgress() {
        // Shows the activity's indeterminate title-bar progress; hideProgress clears it.
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgress() {
        // getActivity() returns null once the fragment is detached; the try turns that into a
        // logged message instead of a crash when a late callback arrives.
        try{
            getActivity().setProgressBarIndeterminateVisibility(false);
        }catch(Exception e){
            e.printStackTrace();
            DebugLog.logDebugTag(TAG,"hideActionBarProgress "+e.getMessage());
        }
    }

    /**
     * Parses the login reply XML and, on success, stores the user and picks the next screen. An
     * empty reply is only logged.
     */
    private void handleLoginResponse(final String responseXml) {

        if (TextUtils.isEmpty(responseXml)) {
            DebugLog.logWarningTag(TAG, "login response empty");
        } else {

            // The handler binds to the calling thread's looper, so the parsing and all later work
            // run as a separate message on that thread rather than inside the HTTP callback.
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Serializer serializer = new Persister();
                    try {
                        final LoginResponse loginResponse = serializer.read(LoginResponse.class, responseXml);
                        DebugLog.logWarningTag(TAG, "status:" + loginResponse.getStatus() + " reason:" + loginResponse.getReason());
                        // Status is compared as an exact string; a reply whose status is neither
                        // failure nor success is parsed and logged but otherwise ignored.
                        if (loginResponse.getStatus().equals("failure")) {
                            final String reason = loginResponse.getReason();

                            // Every failure is reported whatever its reason; only the three known
                            // reasons below also get a toast and close the dialog.
                            reportLoginError(loginResponse.getStatus(), reason);

                            // Reasons are matched against the enum constant names, so a reason of
                            // authfailure shows the invalid-credentials toast.
                            if (reason.equals(LoginResponse.FailReason.authfailure.toString())) {
                                DebugLog.logWarningTag(TAG, "authfailure");
                                showToast("Invalid user id or password. Try again", Toast.LENGTH_SHORT);
                                dismissLoadingDialog();
                            } else if (reason.equals(LoginResponse.FailReason.serverbusy.toString())) {
                                DebugLog.logWarningTag(TAG, "server busy");
                                showToast("Our servers are busy at the moment. Please try again later", Toast.LENGTH_LONG);
                                dismissLoadingDialog();
                            } else if (reason.equals(LoginResponse.FailReason.serverfailure.toString())) {
                                DebugLog.logWarningTag(TAG, "Server failure");
                                showToast("Our servers are busy at the moment. Please try again later.", Toast.LENGTH_SHORT);
                                dismissLoadingDialog();
                            }
                        } else if (loginResponse.getStatus().equals("success")) {
                            DebugLog.logWarningTag(TAG, "login successful");
                            try {
                                // Result code 55 is set before any exit branch, so the starting
                                // activity receives it whichever path finishes this one; a missing
                                // activity is ignored.
                                getActivity().setResult(55, null);
                            } catch (Exception e) {
                            }
                            try {
                                // All local users are deleted before the new one is saved, so the
                                // table ends up holding only the signed-in user; a failed delete
                                // is ignored and the save still runs.
                                List<User> localUsers = DatabaseHelperHolder.getInstance().getHelper().getUserDao().queryForAll();
                                DatabaseHelperHolder.getInstance().getHelper().getUserDao().delete(localUsers);
                            } catch (SQLException e) {
                            }
                            // buildUser takes the user id and password from the form fields, not
                            // from the reply.
                            final User user = buildUser(loginResponse);
                            final Dao.CreateOrUpdateStatus status = DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);

                            // Replaces the app-wide current user; performLogin reads this value as
                            // the old user on the next login.
                            ObbenoPrime.getInstance().setCurrentUser(user);
                            DebugLog.logWarningTag(TAG, "user:" + user.getUserId() + " created" + status.isCreated() + " updated:" + status.isUpdated());
                            UserHelper.getInstance().trackRegisteredUser(user);
                            PagerController.getInstance().refresh();
                            final SubscribePageActivity subscribePageActivity = BillingManager.getInstance().getSubscribePage();
                            // With redirectToSubscribe, an expired user goes back to the subscribe
                            // page with its session counter restarted. An active user instead
                            // closes the subscribe page, resets the pager and resumes pending
                            // billing. Both cases then send an empty billing result.
                            if (redirectToSubscribe) {
                                getActivity().finish();
                                dismissLoadingDialog();
                                    if (user.isExpired() && redirectToSubscribe) {
                                        if (subscribePageActivity != null)
                                            subscribePageActivity.startSessionCounter();
                                    } else {
                                        if (subscribePageActivity != null)
                                            subscribePageActivity.finish();
                                        PagerController.getInstance().reset();
                                        BillingManager.getInstance().resumePending();
                                    }
                                BillingManager.getInstance().sendEmptyResult();
                            } else if (openRefer) {
                                getActivity().finish();
                                dismissLoadingDialog();
                                Intent intent = new Intent(getActivity(), ReferActivity.class);
                                startActivity(intent);
                            } else if (vmxMode) {
                                // A non-null vmxdevid attribute switches demo mode on, starts
                                // playback and closes the activity; without it, demo mode is
                                // switched off and DRM provisioning starts while the activity
                                // stays open.
                                if (loginResponse.getAvpMap().get("vmxdevid") != null) {
                                    ObbenoPrime.getInstance().setDemoMode(true);
                                    BillingManager.getInstance().playNow();
                                    getActivity().finish();
                                } else {
                                    ObbenoPrime.getInstance().setDemoMode(false);
                                    DrmProvisioner.getInstance().provision(getActivity());
                                }
                            } else {
                                // A pending favourite clip is saved and confirmed in a toast, and
                                // the activity closes without loading the home page.
                                if(favoriteClip!=null) {
                                    ((ObbenoPrime)getActivity().getApplicationContext()).getImageCache().saveClip(favoriteClip);
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.clip_added_to_favorite),Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                } else {
                                    
                                    // Otherwise the dialog text changes and the home page XML is
                                    // fetched; the activity closes only when that fetch ends.
                                    if (loadingDialog != null)
                                        loadingDialog.setStatus(getString(R.string.user_signing_in_loading_content));
                                    loadHomePage();
                                }
                            }
                        }
                    } catch (Exception e) {

                        // Any parse or processing error, including a missing field or a null
                        // activity, is logged and swallowed.
                        DebugLog.logWarningTagWithError(TAG, "failed to parse login response", e);
                    }

                }
            });

        }
    }

    /**
     * Maps the reply's attribute-value pairs onto a new User. Absent attributes leave their field
     * unset, except name, phone, gender and date of birth, which fall back to an empty string.
     */
    private User buildUser(final LoginResponse loginResponse) {
        final User user = new User();
        final Object sid = loginResponse.getAvpMap().get("sid");
        final Object billingStatus = loginResponse.getAvpMap().get("billing_status");
        final Object billingExpiry = loginResponse.getAvpMap().get("billing_expiry");
        final Object statusInfo = loginResponse.getAvpMap().get("statusinfo");
        final Object billingGateway = loginResponse.getAvpMap().get("billing_gateway");

        final Object freeDaysEarned = loginResponse.getAvpMap().get("freedaysearned");
        // The free-day and invite counts are stored as strings by concatenating with an empty
        // string, so a value of 3 becomes "3".
        if (freeDaysEarned != null)
            user.setFreeDaysEarned("" + freeDaysEarned);

        final Object freeDaysRemaining = loginResponse.getAvpMap().get("freedaysremaining");
        if (freeDaysRemaining != null)
            user.setFreeDaysRemaining("" + freeDaysRemaining);

        final Object invitesAccepted = loginResponse.getAvpMap().get("invitesaccepted");
        if (invitesAccepted != null)
            user.setInvitesAccepted("" + invitesAccepted);

        final Object offerDescription = loginResponse.getAvpMap().get("offer_description");
        if (offerDescription != null)
            user.setUserOfferText(offerDescription.toString());

        final Object offerTitle = loginResponse.getAvpMap().get("offer_title");
        if (offerTitle != null)
            user.setUserOfferTitle(offerTitle.toString());

        final List<Peer> peers = loginResponse.getPeers();

        // The user id and password come from the form, not from the reply. The stored password is
        // the Base64 of the untrimmed text, while performLogin sends the MD5 of the trimmed text.
        user.setUserId(phoneField.getText().toString());
        user.setPwd64(CryptoUtil.encodeBase64(passwordField.getText().toString()));
        if (sid != null) {
            user.setSessionId(loginResponse.getAvpMap().get("sid").toString());
        }
        if (peers != null) {
            try {
                // The peers collection must be assigned an empty foreign collection before
                // getPeers() can take additions; if that fails, the user is kept with no peers and
                // the error is logged.
                DatabaseHelperHolder.getInstance().getHelper().getUserDao().assignEmptyForeignCollection(user, "peers");
                for (Peer xmlPeer : peers) {
                    final com.obbeno.primeapp.ormmodels.Peer ormPeer = com.obbeno.primeapp.ormmodels.Peer.buildPeerFromXmlModel(xmlPeer);
                    user.getPeers().add(ormPeer);
                }
            } catch (SQLException e) {
                DebugLog.logDebugTag(TAG, "failed to build orm peers from login response");
            }
        }

        final Object message = loginResponse.getAvpMap().get("message");
        if (message != null)
            user.setUserMessage("" + message);

        final Object messageTitle = loginResponse.getAvpMap().get("message_title");
        if (messageTitle != null)
            user.setUserMessageTitle("" + messageTitle);

        final Object userName = loginResponse.getAvpMap().get("username");
        if (userName != null)
            user.setUserName(userName.toString());
        else
            user.setUserName("");

        final Object userPhone = loginResponse.getAvpMap().get("userphone");
        if (userPhone != null)
            user.setUserPhone(userPhone.toString());
        else
            user.setUserPhone("");

        final Object userGender = loginResponse.getAvpMap().get("usergender");
        if (userGender != null)
            user.setUserGender(userGender.toString());
        else
            user.setUserGender("");

        final Object userDOB = loginResponse.getAvpMap().get("userdob");
        if (userDOB != null)
            user.setUserDOB(userDOB.toString());
        else
            user.setUserDOB("");


        if (billingStatus != null) {
            user.setBillingStatus(billingStatus.toString());
            // A billing status of ACT_INIT or DCT_INIT also starts the billing status poller, a
            // side effect of building the user.
            if ("ACT_INIT".equals(billingStatus) ||
                    "DCT_INIT".equals(billingStatus)) {
                BillingStatusPoller.getInstance().startPolling(getActivity(), 3, null);
            }
        }
        if (billingExpiry != null)
            user.setBillingExpiry(billingExpiry.toString());
        // Every user built here is typed as an email user.
        user.setUserType("email");
        if (statusInfo != null)
            user.setUserStatusInfo(statusInfo.toString());

        // A gateway whose string form is the literal null is skipped, so the field stays unset.
        if (billingGateway != null && !"null".equals("" + billingGateway))
            user.setBillingGateway(billingGateway.toString());

        final Object partner = loginResponse.getAvpMap().get("billpartner");
        // Set only when the partner's string form is non-empty.
        if (!StringUtils.isEmpty("" + partner))
            user.setBillingPartner("" + partner);

        return user;
    }

    /**
     * Builds the XML login request from the form and app state, serializes it and posts it. The
     * reply goes to handleLoginResponse, and an HTTP failure gets a toast and an error report. It
     * must run after onViewCreated, since it uses the loading dialog.
     */
    private void performLogin() {

        loadingDialog.setStatus(getString(R.string.user_signing_in));
        final LoginSignUpRequest loginRequest = new LoginSignUpRequest();

        final AvpMap entries = new AvpMap<>();
        entries.put("userid", phoneField.getText().toString());
        // Only an MD5 hex digest of the trimmed password is sent, and billing_expiry is always 0
        // for this request.
        entries.put("passwd", ObbenoUtils.md5Hex(passwordField.getText().toString().trim()));
        entries.put("billing_expiry", 0);

        // Two campaign parameters can carry a Base64 referrer id. Both write the same key, so when
        // both are present the ref_frnd value overwrites the first. Empty values and the literal
        // null in either case are skipped, and a decode error is only printed.
        String afID = ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_af_sub1");
        try {
            if (!StringUtils.isEmpty(afID) && !"null".equals(afID) && !"NULL".equals(afID))
            entries.put("referreruserid",new String(Base64Codec.decode(afID)));
        } catch (AppException e) {
            e.printStackTrace();
        }
        String referralID = ObbenoPrime.getInstance().getCampaignParam("ref_frnd");
        try {
            if (!StringUtils.isEmpty(referralID) && !"null".equals(referralID) && !"NULL".equals(referralID))
            entries.put("referreruserid", new String(Base64Codec.decode(referralID)));
        } catch (AppException e) {
            e.printStackTrace();
        }

        // When someone is already signed in, their id, a billing expiry above 0 and their msisdn
        // are sent as the old-user fields; an expiry of 0 or less is left out.
        if (ObbenoPrime.getInstance().getCurrentUser() != null) {
            User oldUser = ObbenoPrime.getInstance().getCurrentUser();
            if (!StringUtils.isEmpty(oldUser.getUserId())) {
                entries.put("useridold", oldUser.getUserId());
            }
            if (oldUser.getBillingExpiry() > 0) {
                entries.put("billing_expiry_old", oldUser.getBillingExpiry());
            }
            if (!StringUtils.isEmpty(oldUser.getUserMsisdn())) {
                entries.put("msisdn", oldUser.getUserMsisdn());
            }
        }

        loginRequest.setAvpMap(entries);

        // The format puts an explicit XML declaration with UTF-8 encoding ahead of the request
        // element.
        final Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
        final StringWriter writer = new StringWriter();


        // On a serialization error the method returns before the fields are disabled or anything
        // is sent.
        try {
            serializer.write(loginRequest, writer);
            // the request carries the password hash, so its content is not logged
            DebugLog.logWarningTag(TAG, "xml: login request serialized");
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "failed to serialize login request", e);
            return;
        }
        setFieldsEnabled(false);
        showProgress();

        // Start time for the remote_login_time event, logged as elapsed milliseconds in both
        // callbacks: a start at 1000 and a reply at 1750 logs 750.
        final long requestStart = System.currentTimeMillis();
        final RequestParams params = AppApiRequests.createDefaultParams();

        // Device make and model are URL-encoded and added only when non-empty.
        final String make = DeviceInfo.getMake();
        if (!TextUtils.isEmpty(make))
            params.put("make", ObbenoUtils.urlEncode(make));
        final String model = DeviceInfo.getModel();
        if (!TextUtils.isEmpty(model))
            params.put("model", ObbenoUtils.urlEncode(model));

        AppApiRequests.sendAppRequest(getActivity(), "login", params,
                                      writer.toString(), new AsyncHttpResponseHandler() {
                                          @Override
                                          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                              EventQueue.logEvent("remote_login_time",(System.currentTimeMillis()-requestStart));
                                              DebugLog.logWarningTag(TAG, "statusCode:" + statusCode + "response:" + new String(responseBody));
                                              // The reply headers are stored before the body is
                                              // handled.
                                              CryptoUtil.storeRandomHeaders(headers);
                                              hideProgress();
                                              // The form is re-enabled before parsing, so it
                                              // becomes usable again whatever the reply says.
                                              setFieldsEnabled(true);
                                              handleLoginResponse(new String(responseBody));
                                          }

                                          @Override
                                          public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                              // On HTTP failure the dialog closes, a toast shows
                                              // and the form is re-enabled. The error report
                                              // carries the status code as text, plus the
                                              // exception message when there is one.
                                              DebugLog.logWarningTagWithError(TAG, "statusCode:" + statusCode, error);
                                              EventQueue.logEvent("remote_login_time",(System.currentTimeMillis()-requestStart));
                                              if (responseBody != null) {
                                                  final String response = new String(responseBody);
                                                  DebugLog.logDebugTag(TAG, "response:" + response);
                                              }

                                              dismissLoadingDialog();
                                              Toast.makeText(getActivity(), "Failed to login. Try again Later.", Toast.LENGTH_SHORT).show();
                                              hideProgress();
                                              setFieldsEnabled(true);
                                              if (error != null) {
                                                  reportLoginError(Integer.toString(statusCode), error.getMessage());
                                              } else {
                                                  reportLoginError(Integer.toString(statusCode), null);
                                              }
                                          }
                                      }
        );
    }

    /**
     * Fetches the home page XML from the configured URL and hands the parsed HomePage to
     * openHomePage; any failure shows a toast and closes the activity.
     */
    private void loadHomePage() {

        final long startTime = System.currentTimeMillis();
        showProgress();

        final String urlPrefix = ObbenoPrime.getInstance().getConfiguration().getHomepageXml();
        // No workaround for NoHttpResponseException, standard ports 80 and 443, then up to 3
        // retries with a 30000 ms timeout, so each attempt waits at most 30 seconds.
        final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.setMaxRetriesAndTimeout(3, 30000);
        client.setResponseTimeout(30000);
        try {
            client.setUserAgent(ObbenoUtils.getUserAgent());
        } catch (Exception e) {
        }
        client.addHeader("Referer", "REFERER_KEY_PLACEHOLDER/");

        // Created on the calling thread so onSuccess can post its work back to it.
        final Handler handler = new Handler();
        client.get(urlPrefix, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        EventQueue.logEvent("home_page_api_load_time", System.currentTimeMillis() - startTime);
                        // A null body, an empty string and unparseable XML are handled alike: the
                        // dialog is dismissed and showFetchError finishes the activity.
                        if (responseBody == null) {
                            dismissLoadingDialog();
                            showFetchError();
                            return;
                        }
                        final String responseStr = new String(responseBody);
                        if (TextUtils.isEmpty(responseStr)) {
                            dismissLoadingDialog();
                            showFetchError();
                            return;
                        }
                        final HomePage homePage = parseHomePage(responseStr);
                        if (homePage == null) {
                            dismissLoadingDialog();
                            showFetchError();
                            return;
                        }

                        if (loadingDialog != null)
                            loadingDialog.setStatus(getString(R.string.user_signing_in_loading_content_done));
                        openHomePage(homePage);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On HTTP failure the dialog is left to onStop, which dismisses it once
                // showFetchError finishes the activity.
                EventQueue.logEvent("home_page_api_load_time", System.currentTimeMillis() - startTime);
                showFetchError();
            }
        });

    }

    /**
     * Runs on the UI thread so HTTP callbacks can call it. It also finishes the activity, which
     * ends the login screen.
     */
    private void showFetchError() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getActivity(),
                                        "Failed to fetch content. Try again later",
                                        Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
    }

    /**
     * Returns null on any mapping error instead of throwing; loadHomePage checks for that.
     */
    private HomePage parseHomePage(final String responseStr) {

        final Serializer serializer = new Persister();
        HomePage homePage = null;
        try {
            homePage = serializer.read(HomePage.class, responseStr);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "Failed to map homePage xml", e);
        }
        return homePage;

    }

    /**
     * Posts the toast to the UI thread so callers on any thread can use it.
     */
    private void showToast(final String msg, final int time) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(getActivity(), msg, time).show();

            }
        });
    }

    /**
     * Passes the parsed page to HomeActivity as a serializable extra, then finishes this activity.
     */
    private void openHomePage(final HomePage homePage) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgress();
                ObbenoPrime.getInstance().setNetworkUnavailable(false);
                final Intent intent = new Intent(getActivity(), HomeActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putSerializable("homepage", homePage);
                intent.putExtras(bundle);
                // NEW_TASK together with CLEAR_TASK clears the existing task, so HomeActivity
                // becomes its root and Back does not return to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

                getActivity().finish();
            }
        });

    }



    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_button:

                // The splash dialog shows only after validation passes; an empty field just gets
                // its error mark.
                if (validateInput()) {

                    loadingDialog.showSplash();
                    performLogin();
                }

                break;
            case R.id.forgot_pwd_textview:
                // Passes whatever is in the id field, possibly empty, to the host's
                // forgot-password flow.
                final String userId = "" + phoneField.getText();
                listener.onForgotPassword(userId);
                break;
            case R.id.sign_up_textview:
                listener.startSessionCounter();
                break;
        }
    }

    

    /**
     * Builds a colon-delimited detail string and queues a login-failed analytics event with a
     * fresh UUID. With no clip, status "500" and a null reason, the text is ":origin:" plus the
     * sign-in constant, then ":errorstatus:500", then ":" and the common info. A clip id or a
     * reason adds a URL-encoded ":cid:" or ":error:" part.
     */
    private void reportLoginError(final String status, final String reason) {

        final StringBuilder builder = new StringBuilder();
        builder.append(":origin:" + TrackingConstants.SIGNIN);

        if (clipId != null) {
            builder.append(":cid:" + ObbenoUtils.urlEncode(clipId));
        }
        builder.append(":errorstatus:" + ObbenoUtils.urlEncode(status));
        if (reason != null)
            builder.append(":error:" + ObbenoUtils.urlEncode(reason));

        builder.append(":" + ObbenoUtils.buildCommonInfo());
        final Events events = new Events(ObbenoUtils.generateUuid(),
                                         TrackingConstants.LOGIN_FAILED,
                                         builder.toString());
        AnalyticsTracker.getInstance().addEvent(events, true);
    }



    /**
     * Null-safe, so onStop and the response callbacks can call it whether or not the dialog was
     * created.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.cancel();
    }

}
