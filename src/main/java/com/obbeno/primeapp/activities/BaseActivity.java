/*
 * Base activity that measures how long the app stays in the foreground and ends the session after
 * the app has spent a set time in the background. onResume cancels any pending idle countdown and
 * starts or resumes a SessionCounter, whose callbacks push the elapsed seconds into the
 * ObbenoPrime singleton. onPause pauses that counter and starts a static CountDownTimer. If the
 * timer finishes, it sets hasTerminated, persists the configuration and ends the session, and the
 * next onResume sees the flag and restarts the session. The timer and the flag are static, so a
 * countdown started by one subclass's pause is cancelled by whichever activity resumes next.
 */
package com.obbeno.primeapp.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.appsflyer.AppsFlyerLib;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;

import java.sql.SQLException;

import unnamed.DebugLog;
import unnamed.BackgroundTaskManager;
import unnamed.DatabaseHelperHolder;
import unnamed.FacebookAppEvents;
import unnamed.FacebookHelper;
import unnamed.SessionCounter;

public class BaseActivity extends SherlockFragmentActivity {

	private static final String TAG = "Analytics#";
	/**
	 * Defaults to one hour in milliseconds; the runnable posted in onCreate replaces it with the
	 * configured timeout.
	 */
	private long sessionTimeout = 3600000L;
	/**
	 * A quarter of the timeout: 3600000 / 4 = 900000 ms, or 15 minutes. The field initializer runs
	 * only once, so the posted runnable recomputes it after changing sessionTimeout.
	 */
	private long tickInterval = sessionTimeout/4L;
	private Handler handler = new Handler();
	/**
	 * Shared by all activity instances: set when the idle countdown finishes and cleared by the
	 * next onResume of any subclass.
	 */
	private static boolean hasTerminated;
	/**
	 * Static so that a countdown started in one activity's onPause can be cancelled by another
	 * activity's onResume.
	 */
	private static CountDownTimer idleCountDownTimer;
	private SessionCounter sessionCounter;
	public ImageButton navButton;
	public TextView titleText;


	/**
	 * Both callbacks convert milliseconds to whole seconds by integer division (for example 125400
	 * ms gives 125) and store the value on the singleton, so pausing also records the latest
	 * duration.
	 */
	private SessionCounter.Listener sessionListener = new SessionCounter.Listener() {

		@Override
		public void onSessionUpdate(long duration) {
			DebugLog.logDebugTag(TAG, "app session up time " 
					+ "[Session duration: "+ (duration/1000L) + " sec"+ "]");
			ObbenoPrime.getInstance().updateSessionDuration((duration/1000L));
		}

		@Override
		public void onSessionPaused(long duration) {
			DebugLog.logDebugTag(TAG, "onPause "
					+ "app session up time " 
					+ "[Session duration: "+ (duration/1000L) + " sec"+ "]");
			ObbenoPrime.getInstance().updateSessionDuration((duration/1000L));
		}
	};


	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so the theme applies to everything created there.
		setTheme(R.style.AppTheme);

		// Restores rnd and region into the singleton before super.onCreate runs. Null or empty
		// values are skipped, which matches onSaveInstanceState, where only non-empty values are
		// written.
		if(savedInstanceState != null)
		{
			String rnd = savedInstanceState.getString("rnd");
			String region = savedInstanceState.getString("region");

			if (rnd != null && !rnd.isEmpty()) {
				ObbenoPrime.getInstance().setRnd(rnd);
			}

			if (region != null && !region.isEmpty()) {
				ObbenoPrime.getInstance().setRegion(region);
			}
		}

		// Any exception thrown by super.onCreate or the log call is swallowed.
		try {
			super.onCreate(savedInstanceState);
			DebugLog.logDebugTag(TAG, "onCreate - " + getClass());
		} catch (Exception e) {
		}
        // Runs on the main thread after onCreate returns. The configured timeout is in seconds, so
        // 1800 becomes 1800000 ms with a tick of 450000 ms. Until it runs, the one-hour defaults
        // apply.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sessionTimeout = ObbenoPrime.getInstance().getConfiguration().getAppSessionTimeout()*1000L;
                tickInterval = sessionTimeout/4L;
            }
        });

	}

	@Override
	protected void onStart() {
		super.onStart();
		UAirship.shared().getAnalytics();
		Analytics.activityStarted(this);
		DebugLog.logDebugTag(TAG, "onStart - " + getClass());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			AppsFlyerLib.a(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DebugLog.logDebugTag(TAG, "onResume - " + getClass() +" hasTerminted: " + hasTerminated);
		if (FacebookHelper.isEnabled()) {
			FacebookAppEvents.activate(this, getResources().getString(R.string.facebook_app_id));
		}

		// Returning to any activity before the timeout stops the countdown, so the session stays
		// alive.
		cancelIdleCountDown();

		// The counter is created on the first resume of this instance and restarted on later
		// resumes if it was paused. Because onDestroy nulls it, a new instance builds a fresh
		// counter.
		if(sessionCounter == null) {
			startSessionCounter();
		} else if(sessionCounter != null && !sessionCounter.isRunning()){
			sessionCounter.start();
		}
		
		try {
			// The flag is cleared before restartSession, so only the first resume after an expiry
			// restarts the session. syncSession runs either way, and any failure is ignored.
			if(hasTerminated) {
				hasTerminated = false;
				ObbenoPrime.getInstance().restartSession();
			}
			ObbenoPrime.getInstance().syncSession();
		}catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			AppsFlyerLib.b(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.logDebugTag(TAG, "onPause - " + getClass());
		if (FacebookHelper.isEnabled()) {
			FacebookAppEvents.deactivate(this, getResources().getString(R.string.facebook_app_id));
		}

		// start the app termination timer
		stopSessionCounter();
		// The counter is paused before the countdown starts, so time spent in the background is
		// not added to the session duration.
		startIdleCountDown();
		

		try {
			ObbenoPrime.getInstance().syncSession();
		}catch (Exception e) {
			DebugLog.logDebugTag(TAG, "onPause - exception: " + e);
			e.printStackTrace();
		}

		// Stops the background task manager whenever an activity of the app pauses.
		if(BackgroundTaskManager.getInstance().isActive())
			BackgroundTaskManager.getInstance().stop();


	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
			UAirship.shared().getAnalytics();
			Analytics.activityStopped(this);
			DebugLog.logDebugTag(TAG, "onStop - " + getClass());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		try {
			DebugLog.logDebugTag(TAG, "onDestroy - " + getClass());
			// Only drops the reference; the counter was already paused in onPause.
			sessionCounter = null;
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}


	/**
	 * Purpose: count elapsed time since user enters the app
	 */
	private final void startSessionCounter() {
		try {

			// The counter reports through sessionListener at every tickInterval.
			sessionCounter = SessionCounter.create(tickInterval);
			sessionCounter.setListener(sessionListener);

			if(!sessionCounter.isRunning()) {
				sessionCounter.start();
			}

		} catch (Exception e) {
			DebugLog.logDebugTag(TAG, "startAppSessionDurationCounter exception: " + e);
			e.printStackTrace();
		}	
	}

	/**
	 * Pauses the app session duration counter.
	 */
	public final void stopSessionCounter() {
		DebugLog.logDebugTag(TAG, "stopAppSessionDurationCounter: Session up time paused ");
		try {
			// Pauses only a running counter, so repeated calls have no effect.
			if(sessionCounter != null && sessionCounter.isRunning()) {
				sessionCounter.pause();
			}
		} catch (Exception e) {
			DebugLog.logDebugTag(TAG, "stopAppSessionDurationCounter exception: " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Starts the idle count-down when the app goes to the background;
	 * when it expires the session is terminated.
	 */
	private final void startIdleCountDown() {
		try {
			DebugLog.logDebugTag(TAG, "startCountDown app session count-down "
					+ "[timeout: " + sessionTimeout + "]");

			// Cancels any earlier countdown so that only one static timer is ever active.
			cancelIdleCountDown();
			
			// Logs every tickInterval and finishes after sessionTimeout. With the defaults it logs
			// about every 15 minutes and finishes after 60.
			idleCountDownTimer = new CountDownTimer(sessionTimeout, tickInterval) {

				@Override
				public void onTick(long millisUntilFinished) {
					DebugLog.logDebugTag(TAG, "seconds before this session expires: " + millisUntilFinished/1000L);
				}

				@Override
				public void onFinish() {
					// The flag is set first so the next onResume restarts the session. The
					// configuration is then saved, the session ended, the timer cleared and the
					// counter reset. Any exception stops the remaining steps silently.
					try {
						hasTerminated = true;
						resetConfiguration();
						ObbenoPrime.getInstance().endSession();
						cancelIdleCountDown();
						sessionCounter.reset();
					} catch (Exception e) {
					}
				}
			};

			idleCountDownTimer.start();
		} catch (Exception e) {

		}
	}


	/**
	 * Marks the user as not new with "0", writes the configuration through the DAO's
	 * createOrUpdate, and only then stores it back on the singleton. On an SQLException the
	 * singleton is not updated.
	 */
	private void resetConfiguration() {
		// mark the user as no longer new and persist the configuration
		Configuration configuration = ObbenoPrime.getInstance().getConfiguration();
		configuration.setNewUser("0");
		try {
			DatabaseHelperHolder.getInstance().getHelper().getConfigurationDao().createOrUpdate(configuration);
			ObbenoPrime.getInstance().setConfiguration(configuration);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Cancels the idle count-down, e.g. when the user becomes active again.
	 */
	public final void cancelIdleCountDown() {
		DebugLog.logDebugTag(TAG, "idle time countdown cancelled");
		try {
			if(idleCountDownTimer != null) {
				idleCountDownTimer.cancel();
			}
			// Clearing the reference makes later cancels no-ops and makes startIdleCountDown build
			// a new timer.
			idleCountDownTimer = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Replaces the default title and home views with the custom_actionbar layout and publishes
	 * navButton and titleText for subclasses to attach listeners to. Those fields are null until
	 * this method runs. With backButton true, the back icon is shown, the logo hidden and a
	 * non-null title set; otherwise only the logo is shown and the title is not set.
	 */
	public void setupCustomActionBar(String title, boolean backButton) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(null);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);

		View customNav = inflater.inflate(R.layout.custom_actionbar,
				null);

		ImageView appLog = (ImageView) customNav.findViewById(R.id.app_logo);

		navButton = (ImageButton) customNav
				.findViewById(R.id.navButton);

		titleText = (TextView) customNav
				.findViewById(R.id.title_text);

		if(backButton)
		{
			navButton.setImageResource(R.drawable.back_nav_icon);
			appLog.setVisibility(View.GONE);
			if(title!=null)
				titleText.setText(title);
		} else
		{
			appLog.setVisibility(View.VISIBLE);
		}


		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Writes only non-empty values, which onCreate reads back when the activity is recreated.
		String rnd = ObbenoPrime.getInstance().getRnd();
		String region = ObbenoPrime.getInstance().getRegion();
		if (rnd != null && !rnd.isEmpty()) {
			outState.putString("rnd", rnd);
		}
		
		if (region != null && !region.isEmpty()) {
			outState.putString("region", region);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	
}
