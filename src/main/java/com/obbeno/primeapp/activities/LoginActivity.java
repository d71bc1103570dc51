/*
 * Hosts the login and sign-up fragments in one container and runs the password-reset flow.
 * onCreate copies flow flags, a clip id, recommendations, a page id and an optional Clip from the
 * intent, and every fragment is built with them. A separate constructor overload is used when a
 * Clip is present. The fragments call back through the listener interfaces to switch fragments,
 * open the reset dialog or set the action bar title. The reset reply is parsed as a LoginResponse,
 * and its status picks the toast shown.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.LoginResponse;
import com.obbeno.primeapp.xmlmodels.LoginSignUpRequest;

import java.io.StringWriter;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import unnamed.AppApiRequests;
import unnamed.DebugLog;
import unnamed.LoginFragment;
import unnamed.SignUpFragment;
import unnamed.StatusListener;

public class LoginActivity extends BaseActivity implements
		LoginFragment.LoginListener, SignUpFragment.AccountListener, StatusListener {
	/**
	 * Tag for DebugLog messages about the reset response.
	 */
	private static final String TAG = LoginActivity.class.getSimpleName();
	private String clipId;
	private boolean referFlow = false;
	/**
	 * Kept as a field so the dialog's button handler and text watcher read the view that
	 * onForgotPassword inflated.
	 */
	private EditText emailEditText;
	private boolean purchaseFlow = false;
	private boolean drmFlow = false;
	private String recommendations = null;
	private String pageId= null;
	private Clip clip = null;
	private final Pattern emailPattern = Pattern
			.compile("(\\w+(.\\w+)*)@(\\w+(.\\w+)*)");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The extras are read in order inside one try. With no extras bundle, the first getExtras
		// call throws, and every later field keeps its default.
		try {
			if (intent.hasExtra("clip")) {
				 clip = (Clip) intent.getExtras().get("clip");
			}
			purchaseFlow = intent.getExtras().getBoolean(
					"IS_PURCHASE_FLOW");
			this.clipId = intent.getStringExtra("clipid");
			this.recommendations = intent.getStringExtra("recommendations");
			this.pageId = intent.getStringExtra("pageid");
			referFlow = intent.getExtras().getBoolean(
					getString(R.string.is_refer_flow), false);
			drmFlow = intent.getBooleanExtra("is_drm_flow", false);
		} catch (Exception ex) {
		}

		// requestWindowFeature must come before setContentView, or Android throws.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.login_layout);
		boolean showSignUp = getIntent().getBooleanExtra("show_sign_up", false);
		String email = getIntent().getStringExtra("email");
		// Runs only on a fresh start. After recreation the FragmentManager restores the fragment
		// that was shown, so adding one here would create a second copy.
		if (savedInstanceState == null) {
			if (showSignUp) {
				showSignUpFragment(false, email, false);
			} else {
				showLoginFragment(null, null);
			}
		}

		if (this.getResources().getBoolean(R.bool.lock_portrait)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Limits the bar to the custom view, so the centred title layout is its only content.
	 */
	private void setActionBarTitle(final String title) {
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_center_title);
		TextView actionBarTitle = (TextView) getSupportActionBar()
				.getCustomView().findViewById(R.id.title);
		actionBarTitle.setText(title);
	}

	/**
	 * Replaces whatever fragment is in the container without touching the back stack.
	 */
	private void showLoginFragment(String username, String password) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(
				R.id.fragment_container,
				clip != null ? new LoginFragment(username, password,
						purchaseFlow, clipId, recommendations, pageId, referFlow, drmFlow, clip) :new LoginFragment(username, password,
						purchaseFlow, clipId, recommendations, pageId, referFlow, drmFlow),
				getResources().getString(R.string.login_fragment_tag));
		ft.commit();

	}

	private void showSignUpFragment(boolean addToBackstack, String userName,
			boolean render) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(
				R.id.fragment_container,
				clip != null ? new SignUpFragment(userName, purchaseFlow,
						clipId, render, recommendations, pageId, referFlow, clip) :	new SignUpFragment(userName, purchaseFlow,
						clipId, render, recommendations, pageId, referFlow),
				getResources().getString(R.string.sign_up_fragment_tag));
		// On the back stack, Back returns to the previous fragment instead of closing the
		// activity.
		if (addToBackstack) {
			ft.addToBackStack(getResources().getString(
					R.string.sign_up_fragment_tag));
		}
		ft.commit();

	}

	/**
	 * A non-empty email is prefilled and made read-only by removing its key listener. The positive
	 * button's enabled state follows the field's content.
	 */
	@Override
	public void onForgotPassword(String email) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.popup_resetpassword, null);
		
		builder.setView(view);
		builder.setTitle("Reset your password via email.");
		
		emailEditText = (EditText) view
				.findViewById(R.id.emailid_resetpassword);
		if (emailEditText != null && email.length() > 0) {
			emailEditText.setText(email);
			emailEditText.setKeyListener(null);
		}

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setPositiveButton("Send Email",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String emailId = emailEditText.getText().toString()
								.trim();
						// The click check tests only for a space and an "@"; the stricter
						// isValidEmail gate is in the text watcher.
						if (emailId.contains(" ") || !emailId.contains("@")) {
							Toast.makeText(LoginActivity.this,
									"Please enter valid email id.",
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								if (emailId.length() == 0) {
									Toast.makeText(LoginActivity.this,
											"Fill in your email id.",
											Toast.LENGTH_SHORT).show();
								} else {
									resetPassword(emailId);

								}
							} catch (Exception e) {
								Toast.makeText(LoginActivity.this,
										"Fill in your email id properly.",
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				});

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			private Button positiveButton;

			@Override
			public void onShow(final DialogInterface dialogInterface) {
				// The button is looked up once and kept in the listener's field so later callbacks
				// reuse it.
				if (positiveButton == null) {
					positiveButton = ((AlertDialog) dialogInterface)
							.getButton(AlertDialog.BUTTON_POSITIVE);
				}
				// The initial state uses the simple space and "@" test; each edit afterwards
				// re-checks with isValidEmail.
				String emailid = emailEditText.getText().toString().trim();
				if (emailid.contains(" ") || !emailid.contains("@")) {
					positiveButton.setEnabled(false);
				} else {
					positiveButton.setEnabled(true);
				}
				emailEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						String email = emailEditText.getText().toString()
								.trim();
						if (positiveButton == null) {
							positiveButton = ((AlertDialog) dialogInterface)
									.getButton(AlertDialog.BUTTON_POSITIVE);
						}
						if (!isValidEmail(email)) {
							positiveButton.setEnabled(false);
						} else {
							positiveButton.setEnabled(true);
						}
					}
				});
			}
		});
		dialog.show();

	}

	public boolean isValidEmail(String email) {
		if (email == null || email.trim().length() == 0
				|| email.length() > 50) {
			return false;
		} else if (email.indexOf('.') == -1) {
			return false;
		} else if (email.indexOf('@') != email.lastIndexOf('@')) {
			return false;
		} else if (email.indexOf(',') != -1) {
			return false;
		}

		return emailPattern.matcher(email).matches();
	}

	/**
	 * Opens sign-up on the back stack with an empty name and render set to true.
	 */
	@Override
	public void startSessionCounter() {
		showSignUpFragment(true, "", true);
	}

	@Override
	public void onStatus(String strStatus) {
		setActionBarTitle(strStatus);
	}

	/**
	 * If the response equals the fixed marker, ignoring case, the reset dialog opens for that
	 * address and the login fragment gets an empty password. Otherwise the response itself is
	 * passed as the password.
	 */
	@Override
	public void onAccountExists(String emailid, String response) {
		if (response.equalsIgnoreCase("#############")) {
			onForgotPassword(emailid);
			showLoginFragment(emailid, "");
		} else {
			showLoginFragment(emailid, response);
		}

	}

	private void resetPassword(final String email) {
		LoginSignUpRequest loginSignupRequest = new LoginSignUpRequest();
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();
		String xml = writer.toString();

		// Both callbacks forward any non-null body, so a server error with a body is parsed like a
		// success. A null body shows nothing.
		AppApiRequests.sendUserRequest(this,
				"resetpasswd", AppApiRequests.createSessionParams(email), xml,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (responseBody != null) {
							handleResetResponse(new String(responseBody), email);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						if (responseBody != null) {
							handleResetResponse(new String(responseBody), email);
						}

					}
				});
	}

	private void handleResetResponse(final String responseXml, final String email) {
		// An empty reply shows no toast at all.
		if (!TextUtils.isEmpty(responseXml)) {
			// Posting runs the parsing and toasts as a later message on the calling thread's
			// looper.
			Handler h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					Serializer serializer = new Persister();
					LoginResponse loginResponse = null;
					boolean success = false;
					try {
						loginResponse = serializer.read(LoginResponse.class,
								responseXml);

						DebugLog.logWarningTag(TAG, "status:"
								+ loginResponse.getStatus() + " reason:"
								+ loginResponse.getReason());
						// Only the exact, case-sensitive status "success" counts. Any other
						// status, a null status or a parse error leaves success false and shows
						// the failure toast.
						if (loginResponse.getStatus().equals("success")) {
							success = true;
							// Returns to the login fragment with the address filled in and an
							// empty password.
							showLoginFragment(email, "");
						} else {
							success = false;
						}
					} catch (Exception e) {
						DebugLog.logWarningTagWithError(TAG,
								"failed to parse login response", e);
					}

					if (success) {
						Toast.makeText(LoginActivity.this,
								"We just sent you an email, please check.",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LoginActivity.this,
								"Failed to reset password, please try again.",
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

	}

}
