/*
 * Runs an e-mail sign-up screen inside an ActionBarSherlock fragment. The register button triggers
 * validateInput, and only if it passes does submitSignup build an attribute map, serialize it to
 * XML and post it. The response is classified by substring: success replaces the stored user and
 * then finishes, opens referral, saves a pending clip or calls fetchHomePage, which downloads and
 * parses the home page and hands it to openHome. Failures re-enable the form through
 * setFormEnabled/hideProgress and record an analytics event via logSignupError. The host activity
 * must implement AccountListener, and it receives a callback when the server reports an existing
 * account.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.ReferActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.AvpMap;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.HomePage;
import com.obbeno.primeapp.xmlmodels.LoginResponse;
import com.obbeno.primeapp.xmlmodels.LoginSignUpRequest;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class SignUpFragment extends SherlockFragment implements View.OnClickListener {

    private static final String TAG = SignUpFragment.class.getSimpleName();

    private ImageView blurBackground;

    private Button registerButton;

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText verifyPasswordEdit;

    private EditText phoneEdit;


    private TextView passwordGuidelines;

    /**
     * Set in onAttach and never null afterwards, because attaching to a host that lacks the
     * interface throws.
     */
    private AccountListener accountListener;

    /**
     * Nothing in this class reads or changes this counter.
     */
    private int pendingCount = 0;

    /**
     * A clip that is saved through the application's image cache after a successful sign-up, as
     * long as neither finishAfterSignup nor openReferral takes precedence.
     */
    private Clip pendingClip = null;



    private String presetEmail;

    /**
     * When true, a successful sign-up ends in the billing branch (resume pending purchase or start
     * a session counter) and finishes the activity instead of opening referral or home.
     */
    private boolean finishAfterSignup = false;

    /**
     * Optional status callback; stays null when the host does not implement StatusListener, so
     * every use is null-checked.
     */
    private StatusListener activityCallbacks;

    private String referrer = null;
    private String campaign = null;
    private String contentId;

    private ActionBar actionBar;

    /**
     * Only chooses the origin tag written by logSignupError: SIGNIN when true, SIGNUP when false.
     */
    private boolean useAltOrigin;

    /**
     * When true and finishAfterSignup is false, a successful sign-up finishes this activity and
     * starts ReferActivity instead of loading the home page.
     */
    private boolean openReferral = false;

    /**
     * Implemented by the host activity; called with the typed e-mail when the server answer
     * contains "accountexists", whether it arrives as success or failure.
     */
    public interface AccountListener {
        public void onAccountExists(String email,
                                    String textStringWithEmail);
    }

    public SignUpFragment() {
    }

    /**
     * A null presetEmail leaves the field null, so bindViews does not prefill the e-mail box; the
     * other arguments are stored unchanged.
     */
    public SignUpFragment(String presetEmail, boolean finishAfterSignup, String contentId,
                          boolean useAltOrigin, String referrer, String campaign, boolean openReferral) {
        if (presetEmail != null) {
            this.presetEmail = presetEmail;
        }

        this.finishAfterSignup = finishAfterSignup;
        this.contentId = contentId;
        this.referrer = referrer;
        this.campaign = campaign;
        this.useAltOrigin = useAltOrigin;
        this.openReferral = openReferral;
    }



    /**
     * Same as the seven-argument constructor but also stores a clip to save after sign-up.
     */
    public SignUpFragment(String presetEmail, boolean finishAfterSignup, String contentId,
                          boolean useAltOrigin, String referrer, String campaign,
                          boolean openReferral, Clip clip) {
        if (presetEmail != null) {
            this.presetEmail = presetEmail;
        }

        this.finishAfterSignup = finishAfterSignup;
        this.contentId = contentId;
        this.referrer = referrer;
        this.campaign = campaign;
        this.useAltOrigin = useAltOrigin;
        this.openReferral = openReferral;
        this.pendingClip = clip;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing fast here means accountListener can be used later without a null check.
        if (!(activity instanceof AccountListener)) {
            throw new RuntimeException("activity must implement "+AccountListener.class.getSimpleName());
        }

        accountListener = (AccountListener)activity;

        if (activity instanceof StatusListener) {
            activityCallbacks = (StatusListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onOptionsItemSelected to receive the action bar home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Styles the host's action bar here, before the layout is inflated, so the back icon and
        // white title appear as the screen is created.
        actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_back_normal);
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'> Signup</font>"));
        actionBar.show();

        View baseView = inflater.inflate(
                R.layout.sign_up_fragment_layout, container, false);
        return baseView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        // Clears any indeterminate progress left visible on the activity by an earlier screen.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a page view tagged with the campaign, referrer and content id when a content id
        // was given, otherwise a plain sign-up page view; any exception from the tracker is
        // swallowed so analytics cannot stop the screen from resuming.
        try {
            if(contentId != null) {
                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.EMAIL, campaign,
                        TrackingConstants.DEFAULT_ALT, referrer, contentId, -1, 0, 0);
            } else {
                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.EMAIL, TrackingConstants.SIGNUP,
                        TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
            }
        } catch(Exception e) {

        }

        if (activityCallbacks != null) {
            activityCallbacks.onStatus("Register");
        }
        // Listeners are attached on every resume and the click listener is cleared in onPause, so
        // taps are ignored while the fragment is paused.
        attachListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        detachListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after inflation (from onViewCreated) because every later method dereferences these
     * view fields.
     */
    private void bindViews(View rootView) {
        emailEdit = (EditText) rootView
                .findViewById(R.id.email_id_text);
        phoneEdit = (EditText) rootView.findViewById(R.id.phone_text);

        passwordEdit = (EditText) rootView
                .findViewById(R.id.password_edit_text);
        verifyPasswordEdit = (EditText) rootView
                .findViewById(R.id.verify_password_edit_text);
        passwordGuidelines = (TextView) rootView.findViewById(R.id.password_guidelines);
        registerButton = (Button) rootView.findViewById(R.id.register_button);

        blurBackground = (ImageView) rootView.findViewById(R.id.blur_background);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes the splash image at a quarter of its width and height, one
        // sixteenth of the pixels, which keeps the blur cheap.
        options.inSampleSize = 4;

        Bitmap background = BlurUtil.blurBitmap(BitmapFactoryInstrumentation.decodeResource(getResources(),
                R.drawable.splash_screen, options), 2);
        blurBackground.setImageBitmap(background);

        if (presetEmail != null) {
            emailEdit.setText(presetEmail);
        }

        // The phone field is shown only in appliance mode; validateInput checks it only in that
        // mode as well.
        if(ApplianceManager.getInstance().isApplianceEnabled()) {
            phoneEdit.setVisibility(View.VISIBLE);
        }

    }

    private void attachListeners() {
        // One shared watcher clears the error markers on all four fields whenever any of them
        // changes, so an old error does not remain while the user corrects input.
        TextWatcher w = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailEdit.setError(null);
                phoneEdit.setError(null);
                passwordEdit.setError(null);
                verifyPasswordEdit.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        emailEdit.addTextChangedListener(w);
        phoneEdit.addTextChangedListener(w);
        passwordEdit.addTextChangedListener(w);
        verifyPasswordEdit.addTextChangedListener(w);


        registerButton.setOnClickListener(this);
    }

    private void detachListeners() {
        registerButton.setOnClickListener(null);
    }

    /**
     * Checks the fields in order (e-mail, then phone in appliance mode, then password, then
     * confirmation), stops at the first failure, sets that field's error and focuses it, and
     * returns true only when every check passes.
     */
    private boolean validateInput() {
        // validate input fields
        boolean areFieldsValid = false;
        Resources resources = ObbenoPrime.getInstance().getResources();

        String emailAddress = emailEdit.getText().toString();
        if (TextUtils.isEmpty(emailAddress)) {
            emailEdit.setError(resources.getString(R.string.invalid_email));
            emailEdit.requestFocus();
        } else {
            int prevIndex = emailAddress.indexOf('@');
            int currentIndex = emailAddress.indexOf('.', prevIndex);
            if (prevIndex == -1 || currentIndex == -1 || currentIndex < prevIndex + 2 || currentIndex == emailAddress.length() - 1 ||
                    prevIndex == 0 || emailAddress.length() < 5 || emailAddress.indexOf('@', prevIndex + 1) != -1) {
                emailEdit.setError(resources.getString(R.string.invalid_email));
                emailEdit.requestFocus();
            } else {

                if(ApplianceManager.getInstance().isApplianceEnabled()) {
                    // Concatenating with "" turns the Editable into a String before the emptiness
                    // test.
                    if(StringUtils.isEmpty(phoneEdit.getText()+"")) {
                        phoneEdit.setError("Mobile number cannot be blank");
                        phoneEdit.requestFocus();
                        return areFieldsValid;
                    } else {
                        String phone = phoneEdit.getText().toString();
                        // The phone must consist of digits only and be exactly 10 characters long;
                        // for example "98765 43210" fails the digit test, and "987654321" fails as
                        // too short.
                        if(!TextUtils.isDigitsOnly(phone)) {
                            phoneEdit.setError("Something other than numbers?.");
                            phoneEdit.requestFocus();
                            return areFieldsValid;
                        } else if(phone.length() < 10) {
                            phoneEdit.setError("Looks Incomplete!");
                            phoneEdit.requestFocus();
                            return areFieldsValid;
                        } else if(phone.length() > 10) {
                            phoneEdit.setError("Note more than 10 digits.");
                            phoneEdit.requestFocus();
                            return areFieldsValid;
                        }
                    }
                }


                String password = passwordEdit.getText().toString();
                String verifyPassword = verifyPasswordEdit.getText().toString();

                // An empty password and a password shorter than 6 characters are rejected before
                // any strict rules run.
                if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError(resources
                            .getString(R.string.empty_password));
                    passwordEdit.requestFocus();
                } else if (password.length() < 6) {
                    passwordEdit.setError(resources
                            .getString(R.string.incorrect_password_length));
                    passwordEdit.requestFocus();
                } else {

                    // Unless the configuration turns strict passwords off, the password needs at
                    // least one digit, one letter and one other character, and must not contain a
                    // space character. For example "abc12!" passes, while "abc123" fails with the
                    // special-character message.
                    if(!ObbenoPrime.getInstance().getConfiguration().isStrictPasswordDisabled()) {
                        try {
                            char[] pwdChrArray = password.toCharArray();
                            boolean digitPresence = false;
                            boolean alphabetPresence = false;
                            boolean whiteSpacePresence = false;
                            boolean restPresence = false;
                            // Each character falls into one class: digit, letter, space, or
                            // anything else. The loop stops once a digit, a letter and an other
                            // character have all been seen.
                            for (int i = 0; i < pwdChrArray.length; i++) {
                                if (Character.isDigit(pwdChrArray[i])) {
                                    digitPresence = true;
                                } else if (Character.isLetter(pwdChrArray[i])) {
                                    alphabetPresence = true;
                                } else if (Character.isSpaceChar(pwdChrArray[i])) {
                                    whiteSpacePresence = true;
                                } else {
                                    restPresence = true;
                                }

                                if (digitPresence && alphabetPresence && restPresence) {
                                    break;
                                }
                            }

                            if (!digitPresence) {
                                passwordEdit.setError(resources
                                        .getString(R.string.password_req_digit));
                                passwordEdit.requestFocus();
                                return areFieldsValid;
                            }

                            if (!alphabetPresence) {
                                passwordEdit.setError(resources
                                        .getString(R.string.password_req_alpha));
                                passwordEdit.requestFocus();
                                return areFieldsValid;
                            }

                            if (whiteSpacePresence) {
                                passwordEdit.setError(resources
                                        .getString(R.string.password_contains_space));
                                passwordEdit.requestFocus();
                                return areFieldsValid;
                            }

                            if (!restPresence) {
                                passwordEdit.setError(resources
                                        .getString(R.string.password_req_specialchar));
                                passwordEdit.requestFocus();
                                return areFieldsValid;
                            }
                        }catch(Exception e) {

                        }
                    }


                    // A missing confirmation is reported as a mismatch as well.
                    if (TextUtils.isEmpty(verifyPassword)
                            || !(password.equals(verifyPassword))) {
                        verifyPasswordEdit.setError(resources
                                .getString(R.string.password_mismatch));
                        verifyPasswordEdit.requestFocus();

                    } else {
                        // success!
                        passwordGuidelines.setVisibility(View.GONE);
                        areFieldsValid = true;
                    }
                }
            }
        }

        return areFieldsValid;
    }

    private void setFormEnabled(boolean enabled) {
        emailEdit.setEnabled(enabled);
        passwordEdit.setEnabled(enabled);
        verifyPasswordEdit.setEnabled(enabled);
        registerButton.setEnabled(enabled);
    }

    private void showProgress() {
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgress() {
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Builds the sign-up request as an attribute map (e-mail, MD5 hex of the password,
     * verified=false, phone, id type, optional referrer and previous-user details). It serializes
     * that map to XML with a UTF-8 declaration and sends it as a "signup" user request; the form
     * stays disabled until a response arrives.
     */
    private void submitSignup() {
        // Create Login request
        LoginSignUpRequest signUpRequest = new LoginSignUpRequest();
        AvpMap avp = new AvpMap();

        avp.put("userid", emailEdit.getText().toString());
        avp.put("passwd", ObbenoUtils.md5Hex(passwordEdit.getText().toString()));
        avp.put("verified", Boolean.FALSE);

        // Sent whenever the Editable exists, so the phone value goes out even when the field is
        // hidden and empty.
        if(phoneEdit.getText() != null) {
            avp.put("usermsisdn", phoneEdit.getText().toString());
        }

        avp.put("useridtype", "email");

        // A campaign parameter holding a Base64 referrer id. The text "null" or "NULL" is treated
        // as absent, and a decode failure only prints a stack trace, so the sign-up still goes
        // ahead without the referrer.
        String referredUserId = ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_af_sub1");

        byte[] refferredIdByte;

        try {
            if(!StringUtils.isEmpty(referredUserId) && !"null".equals(referredUserId)
                    && !"NULL".equals(referredUserId)) {

                refferredIdByte = Base64Codec.decode(referredUserId);

                avp.put("referreruserid", new String(refferredIdByte));
            }
        } catch (AppException e) {
            e.printStackTrace();
        }

        // A second campaign source for the referrer, decoded the same way and put under the same
        // "referreruserid" key after the first one.
        String referredFriend = ObbenoPrime.getInstance().getCampaignParam("ref_frnd");
        try {
            if(!StringUtils.isEmpty(referredFriend) && !"null".equals(referredFriend)
                    && !"NULL".equals(referredFriend)) {

                refferredIdByte = Base64Codec.decode(referredFriend);

                avp.put("referreruserid", new String(refferredIdByte));
            }
        } catch (AppException e) {
            e.printStackTrace();
        }


        // If a user is already stored (for example an earlier account), its id, positive billing
        // expiry and msisdn are sent under the "old" keys so the server can relate the new account
        // to it.
        if(ObbenoPrime.getInstance().getCurrentUser() != null) {
            User oldUser = ObbenoPrime.getInstance().getCurrentUser();

            if(!StringUtils.isEmpty(oldUser.getUserId())) {
                avp.put("useridold", oldUser.getUserId());
            }

            if(oldUser.getBillingExpiry() > 0L) {
                avp.put("billing_expiry_old", oldUser.getBillingExpiry());
            }

            if(!StringUtils.isEmpty(oldUser.getUserMsisdn())) {
                avp.put("msisdn", oldUser.getUserMsisdn());
            }

        }

        signUpRequest.setAvpMap(avp);

        // get xml of an sign-up request
        Serializer serializer = new Persister(new Format(
                "<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
        StringWriter out = new StringWriter();

        try {
            serializer.write(signUpRequest, out);
            Log.d(TAG, "sign-up request serialized");
        } catch (Exception e) {
            Log.e(TAG, "failed to serialize sign-up request", e);
            // If serialization fails, the method returns before the form is disabled or progress
            // is shown, so the user can tap again.
            return;
        }


        setFormEnabled(false);
        showProgress();
        AppApiRequests.sendUserRequest(
                getActivity(), "signup",
                AppApiRequests.createDefaultAccountParams(),
                out.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        DebugLog.logWarningTag(TAG,
                                "Signup response, status=" + i + "response=" + (bytes != null ? new String(bytes) : "")
                        );
                        String responseString = "";
                        if (bytes != null) {
                            responseString = new String(bytes);
                        }

                        // Success is detected by substring: any body containing "verifying",
                        // "verified" or "success" is handled as a registered account, whatever the
                        // HTTP status was.
                        if (responseString.contains("verifying") ||
                                responseString.contains("verified") ||
                                responseString.contains("success")) {

                            LoginResponse loginResponse;
                            Intent resultData;

                            //Signup/SignIn Successful
                            resultData = null;
                            User user = null;

                            try{
                                // Result code 55 with no data is set on the host activity; any
                                // exception from the host is ignored.
                                getActivity().setResult(55, resultData);
                            }catch(Exception e)
                            {

                            }

                            try {
                                try {
                                    // All stored users are deleted before the new user is saved,
                                    // so the local user table holds only this account afterward; a
                                    // SQL error here is ignored.
                                    List<User> userList = DatabaseHelperHolder.getInstance().getHelper()
                                            .getUserDao().queryForAll();
                                    DatabaseHelperHolder.getInstance().getHelper().getUserDao().delete(userList);
                                } catch (SQLException e) {
                                }


                                Serializer serializer = new Persister();
                                loginResponse = serializer.read(LoginResponse.class,
                                        responseString);

                                // The user is built from the parsed response and then overwritten
                                // with the local e-mail, a Base64 copy of the typed password and
                                // the "email" type.
                                user = UserHelper.getInstance().buildUser(loginResponse);
                                user.setUserId(emailEdit.getText().toString());
                                user.setPwd64(CryptoUtil.encodeBase64(passwordEdit.getText().toString()));
                                user.setUserType("email");

                                if(phoneEdit.getText() != null) {
                                    user.setUserEnteredMsisdn(phoneEdit.getText().toString());
                                    try {
                                        SharedPreferenceHelper.putString("userenteredmsisdn", phoneEdit.getText().toString());
                                    } catch (Exception e) {

                                    }
                                }


                                // The response headers are passed to CryptoUtil so it can keep
                                // values needed by later requests.
                                CryptoUtil.storeRandomHeaders(headers);


                                try {
                                    DatabaseHelperHolder.getInstance().getHelper().getUserDao()
                                            .createOrUpdate(user);
                                } catch (SQLException e) {
                                }

                                ObbenoPrime.getInstance().setCurrentUser(user);
                                UserHelper.getInstance().trackRegisteredUser(user);

                                SubscribePageActivity subscribePageActivity = BillingManager.getInstance().getSubscribePage();


                                // A user that is not expired no longer needs the subscribe page,
                                // so it is finished and the pager is reset before refresh.
                                if (!user.isExpired()) {
                                    subscribePageActivity.finish();
                                    PagerController.getInstance().reset();
                                }

                                PagerController.getInstance().refresh();

                                // The branches are exclusive and checked in order:
                                // finishAfterSignup, then openReferral, then pendingClip, and only
                                // when none applies does fetchHomePage run. An exception anywhere
                                // in this block is logged, and the form stays disabled.
                                if(finishAfterSignup) {
                                    if (!user.isExpired()) {
                                        subscribePageActivity.finish();
                                        BillingManager.getInstance().resumePending();
                                    } else {
                                        if(subscribePageActivity != null) {
                                            subscribePageActivity.startSessionCounter();
                                        }
                                    }

                                    // The billing manager gets an empty result before the activity
                                    // finishes, whichever expiry branch ran.
                                    BillingManager.getInstance().sendEmptyResult();
                                    getActivity().finish();
                                } else {
                                    if (openReferral) {
                                        getActivity().finish();
                                        Intent referIntent = new Intent(getActivity(), ReferActivity.class);
                                        startActivity(referIntent);
                                        return;
                                    } else  if(pendingClip != null) {
                                        ((ObbenoPrime) getActivity().getApplicationContext())
                                                .getImageCache().saveClip(pendingClip);
                                        Toast.makeText(getActivity(),
                                                getActivity().getString(R.string.clip_added_to_favorite), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                        return;

                                    }


                                    // The form stays disabled and progress stays visible;
                                    // fetchHomePage re-enables the form only on failure.
                                    fetchHomePage();
                                }

                            } catch (Exception e) {
                                DebugLog.logWarningTagWithError(TAG, e.toString(), e);
                                e.printStackTrace();
                            }
                        } else if (responseString.contains("accountexists")) {
                            Toast.makeText(getSherlockActivity(),
                                    "Failed to register. Account Exists", Toast.LENGTH_SHORT).show();

                            accountListener.onAccountExists(emailEdit.getText().toString(),
                                    "#############");
                            hideProgress();
                            setFormEnabled(true);
                        } else {
                            Toast.makeText(getActivity(),
                                    "Failed to register. Please try again later", Toast.LENGTH_SHORT).show();
                            hideProgress();
                            setFormEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.e(TAG, "Signup error, status= " + i, error);
                        String responseString = "";

                        if (responseBody != null) {
                            responseString = new String(responseBody);
                            Log.e(TAG, "Signup error response=" + responseString);
                        }

                        if (responseString.contains("accountexists")) {
                            Toast.makeText(getSherlockActivity(), "Failed to register. Account Exists", Toast.LENGTH_SHORT).show();

                            accountListener.onAccountExists(emailEdit.getText().toString(), "#############");
                        } else {
                            Toast.makeText(getActivity(), "Failed to register. Please try again later", Toast.LENGTH_SHORT).show();
                        }

                        hideProgress();
                        setFormEnabled(true);

                        if (error != null ) {
                            logSignupError(Integer.toString(i), error.getMessage());
                        } else {
                            logSignupError(Integer.toString(i), null);
                        }
                    }
                }
        );
    }


    /**
     * Returns null when the XML does not match HomePage; callers treat null as nothing to open.
     */
    private HomePage parseHomePage(String src) {
        HomePage homePage = null;
        Serializer serializer = new Persister();
        try
        {
            homePage = serializer.read(HomePage.class, src);
            return homePage;
        }
        catch (Exception e)
        {
            DebugLog.logWarningTagWithError(TAG, "Failed to map homePage xml", e);
        }
        return homePage;
    }

    /**
     * Downloads the configured home-page XML with a 30-second timeout and up to 3 retries, and
     * records the load time in milliseconds either way. On success, a non-empty body that parses
     * opens the home screen; an empty or unparseable body leaves progress showing with the form
     * disabled, and only a failed request restores it.
     */
    private void fetchHomePage() {

        setFormEnabled(false);
        showProgress();

        final long startTime = System.currentTimeMillis();
        String homeApiUrl = ObbenoPrime.getInstance().getConfiguration().getHomepageXml();


        // The arguments are: no relaxed-SSL fix, port 80 for HTTP and port 443 for HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, 30000);
        client.setTimeout(30000);
        try {
            client.setUserAgent(ObbenoUtils.getUserAgent());
        } catch (Exception e) {

        }
        client.addHeader("Referer", "SECRET_KEY_PLACEHOLDER/");

        // Created on the calling thread, so the success work is posted back to that thread's
        // looper.
        final Handler handler = new Handler();

        client.get(homeApiUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, final byte[] bytes) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        EventQueue.logEvent("home_page_api_load_time",
                                System.currentTimeMillis() - startTime );



                        if (bytes != null) {
                            String xml = new String(bytes);
                            if(!TextUtils.isEmpty(xml)) {
                                final HomePage homePage = parseHomePage(xml);
                                if(homePage != null) {
                                    openHome(homePage);
                                }
                            }
                        }

                    }
                });
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                EventQueue.logEvent("home_page_api_load_time",
                        System.currentTimeMillis() - startTime );
                hideProgress();
                setFormEnabled(true);
            }

        });


    }

    /**
     * Starts HomeActivity with the parsed page as a serializable extra. NEW_TASK together with
     * CLEAR_TASK makes it the only activity in a new task, and this activity is finished
     * afterwards.
     */
    private void openHome(final HomePage homePage) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                ObbenoPrime.getInstance().setNetworkUnavailable(false);
                Intent intent = new Intent(getActivity(), HomeActivity.class);


                Bundle bundle = new Bundle();
                bundle.putSerializable("homepage",homePage);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_button:
                // Submission happens only after every validation check passes; otherwise
                // validateInput has already marked the failing field.
                if (validateInput()) {
                    submitSignup();
                }
                break;
        }
    }

    /**
     * Builds a colon-separated record such as
     * ":origin:<SIGNUP>:cid:<id>:errorstatus:500:error:<msg>:<common info>", with the content id
     * and message URL-encoded, and queues it as a LOGIN_FAILED event under a new UUID.
     */
    private void logSignupError(String status, String errorMsg) {

        StringBuilder info = new StringBuilder();

        if (useAltOrigin) {
            info.append(":origin:" + TrackingConstants.SIGNIN);
        } else {
            info.append(":origin:" + TrackingConstants.SIGNUP);
        }
        if (contentId != null) {
            info.append(":cid:" + ObbenoUtils.urlEncode(contentId));
        }

        info.append(":errorstatus:" + ObbenoUtils.urlEncode(status));
        if (errorMsg != null) {
            info.append(":error:" + ObbenoUtils.urlEncode(errorMsg));
        }
        info.append(":" + ObbenoUtils.buildCommonInfo());
        Events events = new Events(
                ObbenoUtils.generateUuid(),
                TrackingConstants.LOGIN_FAILED,
                info.toString()
        );
        AnalyticsTracker.getInstance().addEvent(events, true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home/back icon is consumed without any action here, so it does nothing unless
            // the host activity handles it.
            case android.R.id.home:
                return  true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
