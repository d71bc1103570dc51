/*
 * Shows the current user's referral earnings: free days earned and remaining, invites accepted,
 * name and email, read from ObbenoPrime's current user under a "Your Earnings" action bar. The nav
 * button closes the screen, and each resume reports an earnings page view.
 */
package com.obbeno.primeapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import unnamed.AnalyticsConstants;
import unnamed.AnalyticsTracker;

public class EarningActivity extends BaseActivity implements View.OnClickListener{
	
	private Context context;
	private TextView freeDaysEarnedText, freeDaysRemainingText, invitesAcceptedText, nameText, emailText;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earning);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Reports the view with empty strings and the values -1, 0 and 0 after super.onResume;
			// failures are ignored.
			AnalyticsTracker.getInstance().reportPageView(AnalyticsConstants.CATEGORY_EARNINGS, AnalyticsConstants.ACTION_EARNINGS_VIEW,
			          AnalyticsConstants.LABEL_SCREEN_VIEW, "",
			          "", -1, 0, 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fills the earnings screen with the current user's data.
	 */
	private void initViews() {

		// Any exception is printed and leaves the screen partly filled.
		try {
			
			context = this;

			// Setting of custom action bar
			setupCustomActionBar("Your Earnings", true);
			
			freeDaysEarnedText = (TextView) findViewById(R.id.freeDaysEarned);
			freeDaysRemainingText = (TextView) findViewById(R.id.freeDaysRemaining);
			invitesAcceptedText = (TextView) findViewById(R.id.invitesAccepted);
			nameText = (TextView) findViewById(R.id.name);
			emailText = (TextView) findViewById(R.id.email);
			
			User user = ObbenoPrime.getInstance().getCurrentUser();
			
			// With no current user the method returns here, so the texts stay empty and the nav
			// and title views get no click listener.
			if(user == null)
				return;
			else {
				// Each field is set only when its value is non-null; otherwise the layout's text
				// is kept.
				if(user.getUserId()!=null){
					emailText.setText(user.getUserId());
				}
				if(user.getUserName()!=null){
					nameText.setText(user.getUserName());
				}
				if(user.getFreeDaysEarned()!=null){
					freeDaysEarnedText.setText(user.getFreeDaysEarned());
				}
				if(user.getFreeDaysRemaining()!=null){
					freeDaysRemainingText.setText(user.getFreeDaysRemaining());
				}
				if(user.getInvitesAccepted()!=null){
					invitesAcceptedText.setText(user.getInvitesAccepted());
				}
			}
			
			// The title also uses this listener, but onClick matches only the navButton id, so a
			// title click does nothing.
			navButton.setOnClickListener(this);
			titleText.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.navButton:
			finish();
			break;
		}		
	}

}
