/*
 * Shows and edits the signed-in user's profile and subscription state. resetConfiguration builds
 * the screen: it reads the current user from the app singleton, shapes the form by user type,
 * fills it, and binds the subscription views that startSessionCounter sets from billing status and
 * expiry. Leaving by back key, nav button or title compares the fields with the stored user. On a
 * change, saveProfile writes the user to the local database and sends the non-empty fields as an
 * XML request, and the activity finishes when the server answers. Password and date-of-birth edits
 * use Dialog2 popups, and unsubscribe or resume go through BillingManager, whose result refreshes
 * the subscription views.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.LoginSignUpRequest;
import com.obbeno.primeapp.xmlmodels.AvpMap;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import unnamed.AppApiRequests;
import unnamed.BillingManager;
import unnamed.CryptoUtil;
import unnamed.DebugLog;
import unnamed.Dialog2;
import unnamed.Dialog2.DialogBuilder;
import unnamed.Dialog2.DialogCallback;
import unnamed.DialogTheme.Alignment;
import unnamed.ResultListener;
import unnamed.StringUtils;
import unnamed.TrackingConstants;
import unnamed.DatabaseHelperHolder;
import unnamed.ObbenoUtils;
import unnamed.AnalyticsTracker;

/**
 * Extends BaseActivity, which supplies setupCustomActionBar and the navButton and titleText views
 * used here, since none of them is declared in this class.
 */
public class MyProfileActivity extends BaseActivity{
    
	private static final String TAG = MyProfileActivity.class.getSimpleName();	
	/**
	 * Backs the gender spinner adapter, so spinner positions equal list indexes; index 0 ("Male")
	 * is the fallback hasProfileChanges compares against when no gender was loaded.
	 */
	private ArrayList<String> genderOptions = new ArrayList<String>();
	private EditText nameInput, phoneInput, passwordInput, emailInput, dobInput;	
	private EditText newPasswordInput, confirmPasswordInput, oldPasswordInput;
	private TextView passwordLabel;
	private TextView changePasswordButton;	
	Dialog2 infoDialog;
	private Dialog2 passwordDialog, dobDialog;
	private DatePicker datePicker;	
	private Spinner genderSpinner;
	private User currentUser;
	/**
	 * Becomes true only when the user type equals "email" ignoring case, and decides whether the
	 * change-password button is wired or the password rows are hidden.
	 */
	private boolean isEmailUser = false;
	/**
	 * selectedGender holds "Male" or "Female" as loaded by populateFields, or stays null when the
	 * stored gender matched neither; userType stays null when there is no current user.
	 */
	private String selectedGender, originalPhone,originalName, originalDob, userType = null;
	private LinearLayout passwordLayout;
	private ProgressBar passwordProgressBar;
	private Dialog2 messageDialog;
	private Button subscribeButton;
	private Dialog2 processingDialog;
	private TextView billingStatusText;
	private TextView billingExpiryText;
	private RelativeLayout subscribeBlock;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view setup lives in resetConfiguration so the whole screen can be rebuilt from the
		// same code after a billing result.
		this.resetConfiguration();
	
	}

	@Override
    protected void onResume() {
        super.onResume();
        
    	// Analytics failures are swallowed so page tracking can never stop the screen from
    	// resuming.
    	try {
        		AnalyticsTracker.getInstance().reportPageView(
        				TrackingConstants.MY_PROFILE, TrackingConstants.MENU,
        				TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);

        	} catch (Exception e) {
        	}
	}
	
    private void resetConfiguration() {
        // setContentView replaces the whole view tree, so every view field below is rebound after
        // it, and later calls must follow this order.
        setContentView(R.layout.activity_my_profile);
        setupCustomActionBar("My Profile", true);	
        navButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        this.getWindow().setSoftInputMode(
    			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The user may be null; populateFields then leaves the form blank and startSessionCounter
        // hides the subscribe button.
        currentUser = ObbenoPrime.getInstance().getCurrentUser();
        if (currentUser != null && ("email").equalsIgnoreCase(currentUser.getUserType())) {
			isEmailUser = true;
		}
		if(currentUser != null) userType = currentUser.getUserType();
		
		// Order matters: setupFormFields needs isEmailUser and userType from above, and
		// populateFields needs the views bound and the spinner adapter set so setSelection has
		// items to select.
		setupGenderSpinner();
		setupFormFields();
		 populateFields();
		 
		 bindSubscriptionViews();		 
		 // The portrait lock comes from a boolean resource, so it can differ per device
		 // configuration.
		 if (getResources().getBoolean(R.bool.lock_portrait)) {
	    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
    }
    
    
    private void bindSubscriptionViews(){
    	 
    	subscribeButton = (Button)findViewById(R.id.profile_subscribe_btn);
    	subscribeBlock = (RelativeLayout)findViewById(R.id.subscribeBlock);
    	
    	billingStatusText = (TextView)findViewById(R.id.profile_billing_status);
    	billingExpiryText = (TextView)findViewById(R.id.profile_billing_expiry);
    	subscribeButton.setOnClickListener(clickListener);    
    
    	// Must run after the billing text views are bound, because it writes their text and
    	// visibility; requestUnsubscribe calls it again to refresh them.
    	startSessionCounter();
    }
    
    private void setupGenderSpinner () {
		genderOptions.add ("Male");
		genderOptions.add ("Female");
		genderSpinner = (Spinner) findViewById(R.id.profile_gender_spinner);
		// The adapter reads genderOptions in order, so populateFields can find a spinner position
		// with indexOf.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
		        this, android.R.layout.simple_spinner_item, genderOptions);
		genderSpinner.setAdapter(spinnerArrayAdapter);		
	}
  
    private void setupFormFields () {
    	nameInput = (EditText)findViewById(R.id.profile_name);
    	emailInput = (EditText)findViewById(R.id.profile_email_id_text);
    	phoneInput = (EditText)findViewById(R.id.profile_phone_number_text);
    	passwordInput = (EditText)findViewById(R.id.profile_password_edit_text);
    	changePasswordButton = (TextView)findViewById(R.id.change_password_button);
    	dobInput = (EditText)findViewById(R.id.profile_text_dob);
    	passwordLabel = (TextView)findViewById(R.id.mf_password);
    	passwordLayout = (LinearLayout)findViewById(R.id.passwordLayout);
    	
    	nameInput.addTextChangedListener(textWatcher);
    	phoneInput.addTextChangedListener(textWatcher);
    	dobInput.addTextChangedListener(textWatcher);
    	changePasswordButton.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	
    	// Email and the stored password are shown read-only; the password changes only through
    	// showChangePasswordDialog.
    	emailInput.setEnabled(false);
    	passwordInput.setEnabled(false);
    	
    	dobInput.setEnabled(true);
        dobInput.setFocusable(true);
        // TYPE_NULL keeps the keyboard closed on this field. Both a focus listener and a click
        // listener open the picker: the first tap on an unfocused field gives it focus, and only
        // later taps reach onClick.
        dobInput.setInputType(InputType.TYPE_NULL);
      
        OnFocusChangeListener dobFocusChnageListener = new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
			    			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);			
					showDobPicker();				
				} 
			}
		};
		
		dobInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getWindow().setSoftInputMode(
		    			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				showDobPicker();	
			}
		});
    	
		dobInput.setOnFocusChangeListener(dobFocusChnageListener);
    	
    	// Email users get a working change-password button. Every other user loses the password
    	// rows, and "msisdn" or "guest" users (any case) also lose the email field and the profile
    	// id row.
    	if (isEmailUser) {
    		changePasswordButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
				showChangePasswordDialog();			
				}
			});				
		}
    	else {
			passwordInput.setVisibility(View.GONE);
			changePasswordButton.setVisibility(View.GONE);	
			passwordLabel.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.GONE);
			if(("msisdn").equalsIgnoreCase(userType) || ("guest").equalsIgnoreCase(userType)){ 			
			emailInput.setVisibility(View.GONE);
			try{
				// If the layout has no such view, findViewById returns null and the resulting
				// exception is ignored.
				findViewById(R.id.profile_id_view).setVisibility(View.GONE);
			}catch(Exception e){}			
			}			 
		}
    	
    	// Reapplies ALWAYS_HIDDEN, because the date-of-birth listeners switch the mode to HIDDEN.
    	this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
    }
   
    /**
     * Copies the stored user into the form. Null fields are skipped and keep the layout's
     * defaults, and a missing user leaves everything untouched.
     */
    private void populateFields () {
    	if (currentUser == null) {
    		return;
    	}
    	if (currentUser.getUserPhone() != null){
    	phoneInput.setText(currentUser.getUserPhone());
    	originalPhone = currentUser.getUserPhone();	
    	}
    	if (currentUser.getUserName() != null) {
    		nameInput.setText(currentUser.getUserName());
    		originalName = currentUser.getUserName();
    	}
    	if (currentUser.getUserId() != null) {
    		emailInput.setText(currentUser.getUserId());
    	}
    	if (currentUser.getPwd64() != null) {
    		// The password field shows the stored pwd64 value, the same encoding
    		// validatePasswordFields compares the typed old password against.
    		passwordInput.setText(currentUser.getPwd64());
    	}
    	try {
		if (currentUser.getUserGender() != null) {		
			
				String gender = currentUser.getUserGender();
				// Matching is done on the lowercased value: "male" or "m" selects Male and
				// "female" or "f" selects Female. For example, "F" becomes "f" and selects Female.
				// Any other value leaves the spinner at position 0 and selectedGender null.
				if (!StringUtils.isEmpty(gender)) {
					gender = gender.toLowerCase();
					if (gender.equals("male") || gender.equals("m")) {
						genderSpinner.setSelection(genderOptions.indexOf("Male"));
						selectedGender = "Male";
					} else if (gender.equals("female") || gender.equals("f")) {
						genderSpinner.setSelection(genderOptions.indexOf("Female"));
						selectedGender = "Female";
					}
				}
			}
    	}
    	catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWarningTag(TAG, "exception while setting gender, e:"+e);
		}
    	
    	try {
			if (currentUser.getUserDOB() != null) {
				// The date of birth is kept as plain text, and showDobPicker can only preload it
				// when it reads as day/month/year with slashes.
				dobInput.setText(currentUser.getUserDOB());				
				originalDob = currentUser.getUserDOB();
			}
    	} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWarningTag(TAG, "exception while setting dob, e: "+e);
		}    	
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through onBackPressed so unsaved edits are saved before the
        // activity closes.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
    	// Saves only when a field differs from the stored user; sendProfileUpdate's callbacks also
    	// call finish once the server answers.
    	if(hasProfileChanges()){
    		saveProfile();
    	}
    	super.onBackPressed();
    }

	/**
	 * Set by onSubscriptionButtonClicked from the user's billing gateway. Together with
	 * isWapSubscription and isCouponSubscription, it turns the unsubscribe dialog into an
	 * information-only message.
	 */
	private  boolean isPlayStoreSubscription = false;
	private void showUnsubscribeDialog() {
		String unSubtitle = "Confirmation";
		String unSubText = "Yes";
		// With any of the three flags set, the dialog is titled Information, has a single "ok"
		// button, and confirming only dismisses it; otherwise it is a Yes/No confirmation that
		// starts the unsubscribe request.
		if(isPlayStoreSubscription || isWapSubscription || isCouponSubscription){
			unSubtitle = "Information";			
			unSubText = "ok";
		}
		DialogBuilder builder = new DialogBuilder(MyProfileActivity.this,unSubtitle,unSubText);
		builder.setHeaderVisible(true);
		builder.setTextAlignment(Alignment.LEFT);
		builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));
		if(!isPlayStoreSubscription && !isWapSubscription && !isCouponSubscription){
			builder.setNegativeText("No");
		}
		messageDialog = builder.build();

		View v = LayoutInflater.from(MyProfileActivity.this)
				.inflate(R.layout.layout_user_message, null);
		
		messageDialog.setContentView(v);
		messageDialog.setCanceledOnTouchOutside(false);
		messageDialog.setCancelable(true);
		messageDialog.setCallback(new DialogCallback() {
			@Override
			public boolean onConfirm() {
			
				if (!isPlayStoreSubscription && !isWapSubscription && !isCouponSubscription) {
					// The request goes out before the processing dialog is built; the result
					// callback closes that dialog through the processingDialog field.
					requestUnsubscribe();
					
					showProcessingDialog();
				} else {
					if(messageDialog.isShowing()){
						messageDialog.dismiss();
					}
				}
				return true;
			}

			@Override
			public boolean onCancel() {	
				if(messageDialog.isShowing()){
					messageDialog.dismiss();
				}
				return true;
			}
		});

		if (! messageDialog.isShowing()) {
			 messageDialog.show();
		}
		// The message follows the same priority as the flags: Play Store, then WAP, then coupon,
		// then the plain confirmation question.
		TextView messageText =(TextView) messageDialog.findViewById(R.id.userMessageText);
		    if(isPlayStoreSubscription){
		    	messageText.setText("Please UnSubscribe from your PlayStore account");
		    }else if(isWapSubscription){
		    	messageText.setText("To unsubscribe please SMS STOP to or call 155223 (toll free).");
		    	Configuration config = ObbenoPrime.getInstance().getConfiguration();
		    	// A non-empty WAP unsubscribe message from the configuration replaces the built-in
		    	// text.
		    	if(!StringUtils.isEmpty(config.getWapUnSubscribeMessage())){
		    		messageText.setText(config.getWapUnSubscribeMessage());
		    	}		    	
		    }else if(isCouponSubscription){		   
		    	User user = ObbenoPrime.getInstance().getCurrentUser();
		    	// The expiry comes from formatBillingExpiry, so it reads in the "dd/MMM/yyyy
		    	// HH:mm" pattern.
		    	messageText.setText("Your subscription will expire on " + formatBillingExpiry(user)+". Thank you.");
		    }else{
		    messageText.setText("Do you really want to UnSubscribe?");
		    }		    
	}
	/*---private void dismissProcessingDialog---
	 * Dismiss the dialog if any*/
	
	private void dismissProcessingDialog(){
		// The null check covers the case where no processing dialog has been built yet.
		if(processingDialog != null && processingDialog.isShowing()){
			processingDialog.dismiss();
		}
	}
	
	/*** showProcessingDialog
	 * Shows Processing Dialog while the
	 * UnSubscribe request is running *****/
	
    private void showProcessingDialog() {	
	DialogBuilder builder = new DialogBuilder(MyProfileActivity.this,"Processing","");
	builder.setHeaderVisible(true);
	builder.setTextAlignment(Alignment.LEFT);
	builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));

	// Each call builds a new dialog and overwrites the field, so dismissProcessingDialog reaches
	// only the most recent one.
	processingDialog = builder.build();
	View v = LayoutInflater.from(MyProfileActivity.this).inflate(
			R.layout.layout_billing_dialog, null);
	processingDialog.setContentView(v);
	processingDialog.setCanceledOnTouchOutside(false);
	processingDialog.setCancelable(true);

	processingDialog.setCallback(new DialogCallback() {
		@Override
		public boolean onConfirm() {
			return true;
		}
		@Override
		public boolean onCancel() {
			return true;
		}
	});

	if (!processingDialog.isShowing()) {
		processingDialog.show();
	}		
	((ProgressBar)processingDialog.findViewById(R.id.billingProgressBar)).setVisibility(View.VISIBLE);
	TextView messageText =(TextView) processingDialog.findViewById(R.id.billingProgressText);
	messageText.setText("Processing your request..");
	messageText.setGravity(Gravity.CENTER);
	messageText.setVisibility(View.VISIBLE);
}
    
    /**requestUnsubscribe
     * Request UnSubscribe request to Server*******/
	private void requestUnsubscribe() {
		// On any result, the subscription views are refreshed from the current user, the
		// processing dialog is closed, and a non-empty server message is shown in an info dialog.
		BillingManager.getInstance().unsubscribe(null,new ResultListener() {

			@Override
			public void onResult(int resultCode, String responseMessage) {
				startSessionCounter();
				dismissProcessingDialog();
				if (responseMessage != null	&& !("").equals(responseMessage)) {
					showInfoDialog(responseMessage);
				}
			}
		});
	}
	/**
	 * showInfoDialog
	 * Shows response Message to user
	 * **/
	public void showInfoDialog(String message) {	
		// Closes the processing dialog first, so only one popup is on screen at a time.
		dismissProcessingDialog();
		DialogBuilder builder = new DialogBuilder(MyProfileActivity.this,
				"Information", "ok");
		builder.setHeaderVisible(true);
		builder.setTextAlignment(Alignment.LEFT);
		builder.setHeaderColor(getBaseContext().getResources().getColor(
				R.color.obbeno_base_color_dark));

		infoDialog = builder.build();

		View v = LayoutInflater.from(MyProfileActivity.this).inflate(
				R.layout.layout_user_message, null);

		infoDialog.setContentView(v);
		infoDialog.setCanceledOnTouchOutside(false);
		infoDialog.setCancelable(true);
		infoDialog.setCallback(new DialogCallback() {
			@Override
			public boolean onConfirm() {
				return true;
			}

			@Override
			public boolean onCancel() {
				return true;
			}
		});
		if (!infoDialog.isShowing()) {
			infoDialog.show();
		}
		TextView messageText = (TextView) infoDialog.findViewById(R.id.userMessageText);
		// The message is set only if the inflated layout contains userMessageText.
		if(messageText!=null)
		messageText.setText(message);
	}
    
/**
 * Copies the form text into currentUser, stores it locally, then sends it to the server. Gender is
 * saved as the spinner label, so a stored "m" becomes "Male". A database failure is ignored, and
 * the request is still sent.
 */
private void saveProfile () {
    	
    	if (currentUser != null) {
    		if (nameInput.getText() != null) {
    		currentUser.setUserName(nameInput.getText().toString());
    		}
	    	if (phoneInput.getText() != null) {
	    		currentUser.setUserPhone(phoneInput.getText().toString());
	    	}
	    	
	    	if (dobInput.getText() != null) {
	    		currentUser.setUserDOB(dobInput.getText().toString());
	    	}
	    	if (genderSpinner.getSelectedItem() != null) {	    		
	    		currentUser.setUserGender(genderSpinner.getSelectedItem().toString());
	    	}
	    	
	    	try {
	    		DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(currentUser);
	    		ObbenoPrime.getInstance().setCurrentUser(currentUser);
	    	} catch (Exception e) {

	    	}
	    	
			// sendProfileUpdate reads its values back from currentUser, so it must run after the
			// setters above.
			sendProfileUpdate();
			
    	}
    	
    }  		
  
    /**
     * The nav button and the title both save or finish. The subscribe button first logs a page
     * view, with tracking errors ignored, and then handles the subscription action.
     */
    OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v != null) {
				if (v.equals(navButton)) {
					saveOrFinish();				
				} else if (v.equals(titleText)) {
					saveOrFinish();
				}else if(v.equals(subscribeButton)){
					 try {
             		 AnalyticsTracker.getInstance().reportPageView(
             				TrackingConstants.SUBSCRIPTION, TrackingConstants.MY_PROFILE,
             				TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);

             	} catch (Exception e) {
             	}
					 onSubscriptionButtonClicked();
					
				}
			}
		}
	};
	

    
	/**
	 * Compares each field with the stored user. A null stored value counts as changed against any
	 * text, including empty text: a user with no phone and an empty phone field gives "" against
	 * null, so the profile is saved. Gender is compared with selectedGender, or with "Male" when
	 * none was loaded.
	 */
	private boolean hasProfileChanges () {
		
		if(currentUser == null) return false;	
		
		boolean hasChanged = (nameInput.getText() != null&& !nameInput.getText().toString().equals(currentUser.getUserName()))
				|| (phoneInput.getText() != null && !phoneInput.getText().toString().equals(currentUser.getUserPhone()))
				|| (genderSpinner.getSelectedItem() != null && !genderSpinner.getSelectedItem().toString().equals(selectedGender != null ? selectedGender : genderOptions.get(0)))	    			
				|| (dobInput.getText() != null && !dobInput.getText().toString().equals(currentUser.getUserDOB()));
		return hasChanged;

	}
    
    
	/**
	 * Like isPlayStoreSubscription, these are only ever set to true, in
	 * onSubscriptionButtonClicked.
	 */
	private boolean isWapSubscription = false;
	private boolean isCouponSubscription = false;
	private void onSubscriptionButtonClicked() {
		try{
		User user = ObbenoPrime.getInstance().getCurrentUser();	
		if(user != null && subscribeButton !=null)	{		
		    
		    // A gateway of exactly "inapp" (case-sensitive) marks a Play Store subscription.
		    // Otherwise a partner of "wap" or "coupon", ignoring case, sets the matching flag. A
		    // gateway of "inapp" with partner "wap" sets only the Play Store flag.
		    if(user.getBillingGateway() != null && !("null").equals(user.getBillingGateway()) && ("inapp").equals(user.getBillingGateway())){
		    	isPlayStoreSubscription = true;		    
		    }else if(("wap").equalsIgnoreCase(user.getBillingPartner())){
		    	isWapSubscription = true;
		    }else if(("coupon").equalsIgnoreCase(user.getBillingPartner())){
		    	isCouponSubscription = true;
		    }
		    
			String text = subscribeButton.getText().toString();

	
			// The button label, written by startSessionCounter, picks the action: the unsubscribe
			// label opens the unsubscribe dialog, and any other label asks BillingManager to
			// resume playback.
			if (getString(R.string.profile_unsubscribe_button).equalsIgnoreCase(text)) {
				showUnsubscribeDialog();						
			} else {
				BillingManager.getInstance().resumePlayback(MyProfileActivity.this,new ResultListener() {
							@Override
							public void onResult(int resultCode,
									String responseMessage) {
								dismissProcessingDialog();
                              // The resume result rebuilds the whole screen, so the subscription
                              // views reflect the new billing state.
                              resetConfiguration();								
								
							}
						});
			}

		}
		}catch(Exception e){
			// Any exception in this flow closes a processing dialog that may be open.
			dismissProcessingDialog();
		}

	}
	/*** formatBillingExpiry
	 * Formats the billing expiry date (24 hours)
	 * */
	private String formatBillingExpiry(User user) {
		// The expiry is taken as epoch milliseconds; a null Long throws NullPointerException when
		// unboxed for setTimeInMillis. The output uses the device's default time zone and locale,
		// with a 24-hour HH field.
		Long exipry = user.getBillingExpiry();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(exipry);		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
		String text = formatter.format(cal.getTime());
		return text;

	}
	
	
/**
 * Sets the subscription block from the current user and configuration. It does nothing until
 * bindSubscriptionViews has bound subscribeButton.
 */
public void startSessionCounter() {
	if (subscribeButton != null) {	

		User user = ObbenoPrime.getInstance().getCurrentUser();
		if (user == null) {
			subscribeButton.setVisibility(View.GONE);
		} else {
		 
			Configuration config = ObbenoPrime.getInstance().getConfiguration();
			// When the configuration marks everything free, the button and both billing texts are
			// hidden and no status is read.
			if(config.isAllFree()){
				subscribeButton.setVisibility(View.GONE);
				billingStatusText.setVisibility(View.GONE);
				billingExpiryText.setVisibility(View.GONE);				
			}else{			
				if (!user.isExpired()) {
					// The "Valid till" line shows only for unexpired users. The hidden views are
					// not shown again here, which is enough because resetConfiguration inflates
					// fresh views.
					billingExpiryText.setText("Valid till - " + formatBillingExpiry(user) );	
				}else{
					billingExpiryText.setVisibility(View.GONE);
				}
				
				String status = user.getBillingStatus();
				// Non-empty status info from the user replaces the mapped status text, and the
				// literal string "null" counts as empty. Otherwise each known billing status maps
				// to a fixed message, and unknown statuses hide the text.
				if (user.getUserStatusInfo() != null	&& !"null".equals(user.getUserStatusInfo())	&& !"".equals(user.getUserStatusInfo())) {
					String statusInfo = user.getUserStatusInfo();
					billingStatusText.setText(statusInfo);
				} else {
					
					if ("ACT_INIT".equals(status)) {
						billingStatusText.setText("Activation in progress");
					} else if ("DCT_INIT".equals(status)) {
						billingStatusText.setText("Deactivation in progress");
					} else if ("ACTIVATED".equals(status)) {
						billingStatusText.setText("Subscription Activated");
					} else if ("DEACTIVATED".equals(status)) {
						billingStatusText.setText("You are Un-subscribed");
					} else if ("PARKING".equals(status)) {
						billingStatusText.setText("Subscription on hold, pls recharge your account");
					} else if ("GRACE".equals(status)) {
						billingStatusText.setText("Grace period activated");
					}else {
						billingStatusText.setVisibility(View.GONE);
					}
				}			
				// The button is hidden while a status change is pending (ACT_INIT or DCT_INIT).
				// DEACTIVATED users see Subscribe only once expired. Every other status shows
				// Subscribe when expired and Unsubscribe when not, so GRACE with time left shows
				// Unsubscribe.
				if ("ACT_INIT".equals(status) || "DCT_INIT".equals(status)) {
					subscribeButton.setVisibility(View.GONE);
				}else if("DEACTIVATED".equals(status)){
					if(user.isExpired()){
						subscribeButton.setText(R.string.profile_subscribe_button);		
						subscribeButton.setVisibility(View.VISIBLE);
					}else{
						subscribeButton.setVisibility(View.GONE);
					}
				}else{
					if(user.isExpired()){
					subscribeButton.setText(R.string.profile_subscribe_button);		
					subscribeButton.setVisibility(View.VISIBLE);
					}else{
					subscribeButton.setText(R.string.profile_unsubscribe_button);
					subscribeButton.setVisibility(View.VISIBLE);
					}
				}

				
			}

		}
	}

} 
    /**
     * With changes, the activity is finished by sendProfileUpdate's callbacks rather than here.
     */
    private void saveOrFinish () {
    	 
    	if (hasProfileChanges()) {
    		saveProfile();
    	} else {
			finish();
    	}
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Done has two phases. While the error message is hidden, it validates the fields and submits
	 * the change, with shouldDismiss left false. After a failure has shown the error message, the
	 * next Done dismisses the dialog and returns true.
	 */
	private void showChangePasswordDialog() {
		
		DialogBuilder builder = new DialogBuilder(MyProfileActivity.this,"Password","Done");
		builder.setHeaderVisible(true);
		builder.setTextAlignment(Alignment.LEFT);
		builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));

		passwordDialog = builder.build();

		View v = LayoutInflater.from(MyProfileActivity.this).inflate(R.layout.layout_change_password, null);
		passwordDialog.setContentView(v);
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog.setCancelable(true);

		passwordDialog.setCallback(new DialogCallback() {
			@Override
			public boolean onConfirm() {
				boolean shouldDismiss = false;
				if (passwordDialog
						.findViewById(R.id.profile_password_error_msg)
						.getVisibility() == View.VISIBLE) {
					if (passwordDialog.isShowing()) {
						passwordDialog.dismiss();
					}
					shouldDismiss = true;
				} else {

					if (validatePasswordFields()) {						
						passwordProgressBar = (ProgressBar) passwordDialog.findViewById(R.id.progressBarChangePass);
						passwordProgressBar.setVisibility(View.VISIBLE);
						setLoading(false);
						// The dialog cannot be cancelled while the request runs; onFailure makes
						// it cancelable again.
						passwordDialog.setCancelable(false);
						
						submitPasswordChange();
					}
				}

				return shouldDismiss;
			}
			@Override
			public boolean onCancel() {				
				passwordProgressBar = (ProgressBar) passwordDialog.findViewById(R.id.progressBarChangePass);
				passwordProgressBar.setVisibility(View.GONE);
				if (passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				}
				return true;
			}
		});

		if (!passwordDialog.isShowing()) {
			passwordDialog.show();
		}
	}

	private void setLoading(boolean loading) {
	}
	
	  /**
	   * The input fields used here are bound by validatePasswordFields, so it must run first. Both
	   * passwords are passed through ObbenoUtils.md5Hex before they go into the request with the
	   * user id.
	   */
	  private void submitPasswordChange() {
		  	
	    	LoginSignUpRequest request = new LoginSignUpRequest();	
	    	AvpMap avpMap = new AvpMap();	    

	    	avpMap.put("newpasswd", ObbenoUtils.md5Hex(newPasswordInput.getText().toString()));
	    	avpMap.put("oldpasswd", ObbenoUtils.md5Hex(oldPasswordInput.getText().toString()));
	    	avpMap.put("userid", currentUser.getUserId());	    	
	    	request.setAvpMap(avpMap);
	    	
	    	 Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
	            StringWriter out = new StringWriter();
	            try {
	                serializer.write(request, out);
	                // the request body carries password hashes, so it is not logged
	                DebugLog.logWarningTag(TAG, "changePassword request serialized");
	            } catch (Exception e) {
	                DebugLog.logWarningTagWithError(TAG, "failed to serialize changePassword request", e);
	                return;
	            }
	            
			AppApiRequests.sendUserRequest(this, "changepasswd",
					AppApiRequests.createAccountParams(currentUser.getUserId()),
					out.toString(), new AsyncHttpResponseHandler() {
						@Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							DebugLog.logWarningTag(TAG, "statusCode:"
									+ statusCode + "response:"
									+ new String(response));							
							// On success the stored pwd64 becomes the Base64 form of the new
							// password, so the next change compares against it. Storage errors are
							// ignored, but the dialog is still closed and success is reported.
							passwordProgressBar = (ProgressBar) passwordDialog.findViewById(R.id.progressBarChangePass);
							passwordProgressBar.setVisibility(View.GONE);
							try{
							if (newPasswordInput.getText().toString() != null) {
								currentUser.setPwd64(CryptoUtil.encodeBase64(newPasswordInput.getText().toString()));
				    		}				    	
				    		DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(currentUser);
				    		ObbenoPrime.getInstance().setCurrentUser(currentUser);
							}catch (Exception e) {
								
							}	
							if(passwordDialog !=null){
								passwordDialog.dismiss();
							}							
							Toast.makeText(getBaseContext(), "Password changed successfully.", Toast.LENGTH_LONG).show();
							
						}

                    	@SuppressWarnings("deprecation")
						@Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							DebugLog.logWarningTagWithError(TAG, "statusCode:"
									+ statusCode, e);
							passwordProgressBar = (ProgressBar) passwordDialog.findViewById(R.id.progressBarChangePass);
							passwordProgressBar.setVisibility(View.GONE);	
							if (passwordDialog != null) {
					        	passwordDialog.setCancelable(true);
								oldPasswordInput.setVisibility(View.GONE);								
								newPasswordInput.setVisibility(View.GONE);
								confirmPasswordInput.setVisibility(View.GONE);
								// if error occured
					        	passwordDialog.findViewById(R.id.profile_password_error_msg).setVisibility(View.VISIBLE);
					        	passwordDialog.getPositiveButton().setText("OK");
					        	passwordDialog.getNegativeButton().setText("Error");
								

					        }	
							if (errorResponse != null) {
								String response = new String(errorResponse);
								DebugLog.logDebugTag(TAG, "response:" + response);
							}
							
							// The failure text is posted through the activity's handler.
							ObbenoUtils.registerHandler("Failed to Change Password. Try again Later.", handler);
									
						}
					});
			
	    }
	/**
	 * Binds the three inputs from the dialog and checks them in order. The first failing check
	 * sets an error, moves focus to that field and returns false. The old password's Base64 must
	 * equal the stored pwd64, and the new one must be longer than 5 characters and match the
	 * confirmation: "abc12" fails as too short, while "abc123" passes.
	 */
	private boolean validatePasswordFields() {
    	
		oldPasswordInput = (EditText) passwordDialog.findViewById(R.id.profile_password_old);
		newPasswordInput = (EditText) passwordDialog.findViewById(R.id.profile_password_new);
		confirmPasswordInput = (EditText) passwordDialog.findViewById(R.id.profile_password_confirm);
		boolean result = true;
		if (! TextUtils.isEmpty(oldPasswordInput.getText())) {
			String oldPassword = oldPasswordInput.getText().toString();
			String oldPassword64 = CryptoUtil.encodeBase64(oldPassword);
			if (currentUser.getPwd64() != null && currentUser.getPwd64().equals(oldPassword64)) {
				if (! TextUtils.isEmpty(newPasswordInput.getText())) {
					String newPassword = newPasswordInput.getText().toString();
					if (newPassword.length() > 5) {
						if (! TextUtils.isEmpty(confirmPasswordInput.getText())) {
							if (newPassword.equals(confirmPasswordInput.getText().toString())) {
								
							} else {
								confirmPasswordInput.setError("New password mismatch");
								confirmPasswordInput.requestFocus();
								result = false;
								
							}
							
						} else {
							confirmPasswordInput.setError("New password empty");	
							confirmPasswordInput.requestFocus();
							result = false;
						}
						
					} else {
						newPasswordInput.setError("Password too short");
						newPasswordInput.requestFocus();
						result = false;
					}
				} else {
					newPasswordInput.setError("Enter new password");
					newPasswordInput.requestFocus();
					result = false;
				}
			} else {
				oldPasswordInput.setError("Password mismatch");
				oldPasswordInput.requestFocus();
				result = false;
			}
		}
		else {
			oldPasswordInput.setError("Password cannot be blank");
			oldPasswordInput.requestFocus();
			result = false;
		}
		return result;
    }
	
	/**
	 * The dialog is shown before the DatePicker is looked up, and the picker is preloaded from
	 * dobInput. The datePicker field is what onConfirm later reads.
	 */
	private void showDobPicker () {
		
		DialogBuilder builder = new DialogBuilder(MyProfileActivity.this,"DOB","Select");
		builder.setHeaderVisible(true);
		builder.setTextAlignment(Alignment.LEFT);
		builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));

		dobDialog = builder.build();

		View v = LayoutInflater.from(MyProfileActivity.this).inflate(R.layout.layout_dob_picker, null);
		dobDialog.setContentView(v);
		dobDialog.setCanceledOnTouchOutside(false);
		dobDialog.setCancelable(true);
		
		dobDialog.setCallback(new DialogCallback() {		
			@Override
			public boolean onConfirm() {
				
				try {
					int day = datePicker.getDayOfMonth();
					// getMonth is zero-based, so 1 is added to get the month as written in the
					// text field.
					int month = datePicker.getMonth()+1;
					int year = datePicker.getYear();
                    Calendar c = Calendar.getInstance();
                    Calendar selectedDate = Calendar.getInstance();
					// Calendar months are zero based, month holds the displayed (one based) value
					selectedDate.set(year, month - 1, day);
					// A future date gets an error on the field but is still written into it below.
					if(selectedDate.after(c)){
						dobInput.setError("You must be kidding, you are not born yet!");
						dobInput.requestFocus();
					}else{
						dobInput.setError(null);
					}
					// Written without zero padding, so day 5 of month 3 starts "5/3/" followed by
					// the year.
					dobInput.setText(day+"/"+month+"/"+year);
					} catch (Exception e) {				} 
				return true;
			}		
			@Override
			public boolean onCancel() {			
				return true;
			}
		});

		if (! dobDialog.isShowing()) {
			dobDialog.show();
		}
	
		datePicker = (DatePicker) dobDialog.findViewById(R.id.datePicker);
		
		if(dobInput.getText() != null) {
			
			String selectedDate = dobInput.getText().toString();
			
			// The text must have characters before its first slash. The day is read before the
			// first slash, the month between the first and second slashes, and the year after the
			// second. Malformed text throws, and the picker keeps its default date.
			if(selectedDate != null && selectedDate.indexOf('/')> 0) {			
				
				try{					
					int day = Integer.parseInt(selectedDate.substring(0, selectedDate.indexOf('/')));					
					selectedDate = selectedDate.substring(selectedDate.indexOf("/")+1);					
					int month = Integer.parseInt(selectedDate.substring(0, selectedDate.indexOf('/')));
					int year = Integer.parseInt(selectedDate.substring(selectedDate.indexOf("/")+1));
					datePicker.updateDate(year, month-1, day);					
				}catch(Exception e){}				
			}
		}
	}
	
	 /**
	  * Sends only non-empty fields, so clearing a field locally sends nothing for it. The same
	  * "setemailuserdata" request is used for every user type. Success and failure both finish the
	  * activity and post a message.
	  */
	 private void sendProfileUpdate () {	    
	    	LoginSignUpRequest request = new LoginSignUpRequest();	    	
	    	AvpMap avpMap = new AvpMap();	    
	    	String name = currentUser.getUserName();
	    	if(name != null && name.length() > 0) {
	    		avpMap.put("username", currentUser.getUserName());
	    	}
	    	
			String userPhone = currentUser.getUserPhone();

			if (userPhone != null && userPhone.length() > 0) {
				avpMap.put("userphone", currentUser.getUserPhone());
			}
			String gender = currentUser.getUserGender();
			if (gender != null && gender.length() > 0) {
				avpMap.put("usergender", currentUser.getUserGender());
			}
	    	String dob = currentUser.getUserDOB();
	    	if(dob != null && dob.length() > 0) {
	    		avpMap.put("userdob", currentUser.getUserDOB());
	    	}
	   
	    	request.setAvpMap(avpMap);
	    	
	    	 Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
	            StringWriter out = new StringWriter();
	            try {
	                serializer.write(request, out);
	                DebugLog.logWarningTag(TAG, "xml:" + out.toString());
	            } catch (Exception e) {
	                DebugLog.logWarningTagWithError(TAG, "failed to serialize saveData request", e);
	                return;
	            }

			System.currentTimeMillis();
			AppApiRequests.sendUserRequest(this,
					"setemailuserdata",
					AppApiRequests.createAccountParams(currentUser.getUserId()),
					out.toString(), new AsyncHttpResponseHandler() {
						@Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							DebugLog.logWarningTag(TAG, "statusCode:" + statusCode	+ "response:" 	+ new String(response));	
								finish();
								ObbenoUtils.registerHandler("Request Handled Successfully",handler);							
						}

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							DebugLog.logWarningTagWithError(TAG, "statusCode:" + statusCode, e);
							if (errorResponse != null) {
								String response = new String(errorResponse);
								DebugLog.logDebugTag(TAG, "response:"+ response);
							}
							finish();								
							ObbenoUtils.registerHandler("Failed to save data on server. Try again Later.",handler);
						}
					});

	    }  
	 
	    /**
	     * Created when the activity is constructed; registerHandler gets it to post the result
	     * messages.
	     */
	    private Handler handler = new Handler();
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence charsequence, int start,
				int before, int count) {

			if (!charsequence.toString().equals("")) {
				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charsequence, int start,
				int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};  
	
	
				
}
