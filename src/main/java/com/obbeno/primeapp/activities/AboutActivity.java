/*
 * Shows an About screen with the app version, build number, user name and billing status. Its FAQ,
 * terms and privacy entries open AboutWebActivity with a URL taken from the shared configuration.
 * The contact entry composes a feedback email. A long press on the build number mails push-channel
 * and location details. Tapping the logo, or any other registered view, closes the screen.
 */
package com.obbeno.primeapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.utils.LocationTracker;

import unnamed.AnalyticsTracker;
import unnamed.DebugLog;
import unnamed.DeviceInfo;
import unnamed.MailSender;
import unnamed.TrackingConstants;
import unnamed.ObbenoUtils;

public class AboutActivity extends SherlockFragmentActivity implements View.OnClickListener
{
	private User user; 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_about);
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		TextView version = (TextView)findViewById(R.id.version_text);
		// The integer versionCode is shown after " #", for example versionCode 42 gives " #42".
		version.setText(" #" + packageInfo.versionCode);
		
		TextView versionNum = (TextView)findViewById(R.id.version_build_text);
		// The versionName is prefixed with "v", for example "1.3" gives "v1.3".
		versionNum.setText("v" + packageInfo.versionName.toString());
		
		user = ObbenoPrime.getInstance().getCurrentUser();
		
		findViewById(R.id.faq).setOnClickListener(this);
		findViewById(R.id.terms_conditions).setOnClickListener(this);
		findViewById(R.id.privacy_policy).setOnClickListener(this);
		findViewById(R.id.contact_us).setOnClickListener(this);
		findViewById(R.id.imgLogo).setOnClickListener(this);
		
		TextView username = (TextView) findViewById(R.id.userid);
        // Appends the user name to the label text already in the layout, so the layout supplies
        // the caption.
        String text = username.getText() + user.getUserName();
        username.setText(text);
        
        TextView subscriptionStatus = (TextView) findViewById(R.id.subs_status);
        // Uses the same append pattern, adding the billing status after the layout's caption.
        text = subscriptionStatus.getText() + user.getBillingStatus();
        subscriptionStatus.setText(text);
		
		TextView buildNumber = (TextView)findViewById(R.id.build_number);
		// The build number shown comes from the "build_number" metadata entry, not from the
		// package info above.
		buildNumber.setText(ObbenoUtils.getMetaData("build_number"));
		buildNumber.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				sendPushInfoEmail();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any exception from the tracker is swallowed so that analytics cannot interrupt the
			// resume.
			AnalyticsTracker.getInstance().reportPageView(TrackingConstants.ABOUT, TrackingConstants.MENU, TrackingConstants.DEFAULT_ALT, null, null,
					-1, 0, 0);
		}catch (Exception e){/*nop*/}
	}

	@Override
	public void onClick(View view)
	{
		// The three link entries share openWebPage, which tells them apart by id. The logo and any
		// unmatched id finish the activity.
		switch (view.getId())
		{
			case R.id.privacy_policy:
			case R.id.faq:
			case R.id.terms_conditions:
				openWebPage(view);
				break;
			case R.id.contact_us:
				sendFeedbackEmail(this);
				break;
			case R.id.imgLogo:
				finish();
				break;
			default:
				finish();
				break;
		}
	}
	
	/**
	 * Package-private and static so other classes in this package can send feedback with their own
	 * context. The "username" label carries getUserId() and the "userid" label carries the
	 * configuration uid. Any exception, such as a missing user or configuration, is swallowed and
	 * no mail is sent.
	 */
	static void sendFeedbackEmail(Context context) {
        try{
            String content = "username: "+ObbenoPrime.getInstance().getCurrentUser().getUserId()+
            				"<br>userid: "+ObbenoPrime.getInstance().getConfiguration().getUid();
            // The header ends with a "> " marker, after which the user types their message.
            String header = content + "<br><br>Write below this line:<br>> ";
            String message = "<small><i>" + header + "</i></small>";
            String[] emailids = new String[] {"feedback@mail.example"};
            MailSender.sendMail(emailids, "Streaming App - Android", message, context);
        }catch(Exception e){
        }
	}

	/**
	 * Builds an HTML report with the user id, configuration uid, push channel id, device make and
	 * model, and location. It mails this with the uid in the subject. Failures are logged as
	 * warnings, not shown to the user.
	 */
	private void sendPushInfoEmail() {
		try {
			ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
			Configuration c = obbenoPrime.getConfiguration();

			StringBuilder content = new StringBuilder();
			content.append("Username: " + obbenoPrime.getCurrentUser().getUserId());
			content.append("<br>UserID: " + c.getUid());
			content.append("<br>PushID: " + obbenoPrime.getPushChannelId());

			content.append("<br>Device: " + DeviceInfo.getMake() + " " + DeviceInfo.getModel());
			
			// The address lookup has its own try so the coordinates are still sent if reverse
			// geocoding fails. In that case the address line may be cut off partway.
			if (c.getLocation() != null) {
				content.append("<br><br>Location: " + c.getLocation().getLatitude() + ", " + c.getLocation().getLongitude());
				try {
					content.append("<br>" + LocationTracker.getSubLocality());
					content.append(", " + LocationTracker.getLocality());
					content.append(", " + LocationTracker.getAdminArea());
					content.append(", " + LocationTracker.getCountryCode() + ".");
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.logWarningTag("about", "unable to get address");
				}
			} else {
				content.append("<br>location: unknown");
			}

			String message = "<small><i>" + content.toString() + "</i></small>";
			String[] emailids = new String[] { "pushlogs@mail.example" };
			MailSender.sendMail(emailids, "Push Channel Info: "
					+ ObbenoPrime.getInstance().getConfiguration().getUid(), message, this);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWarningTag("about", "exception in sendPushMail - " + e);
		}
	}

	private void openWebPage(View view){
        try{
        	Intent intent = new Intent(AboutActivity.this,AboutWebActivity.class);
        	
        	// Only the three link ids get a "URL" extra; any other id starts the page without one.
        	switch(view.getId()){
				case R.id.terms_conditions:
		        	intent.putExtra("URL", ObbenoPrime.getInstance().getConfiguration().getUrlTnC());
					break;
				case R.id.faq:
		        	intent.putExtra("URL", ObbenoPrime.getInstance().getConfiguration().getUrlFaq());
					break;
				case R.id.privacy_policy:
					intent.putExtra("URL", ObbenoPrime.getInstance().getConfiguration().getUrlPrivacyPolicy());
					break;
			}

			// The title is the clicked view's text, so every view routed here must be a TextView.
			// A failed cast is caught silently and nothing opens.
			intent.putExtra("TITLE", ((TextView) view).getText());
            startActivity(intent);
        }catch(Exception e){
        }
	}
}
