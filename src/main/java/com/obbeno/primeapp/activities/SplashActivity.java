package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.utils.LocationTracker;
import com.obbeno.primeapp.xmlmodels.Config;
import com.obbeno.primeapp.xmlmodels.HomePage;

import org.apache.http.Header;
import org.simpleframework.xml.core.Persister;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AddressChecker;
import unnamed.AnalyticsTracker;
import unnamed.ApplianceManager;
import unnamed.BootStrapChecker;
import unnamed.DatabaseHelperHolder;
import unnamed.DebugLog;
import unnamed.ObbenoUtils;
import unnamed.SplashDialog;
import unnamed.TimeSyncHandler;

/**
 * The launcher: shows the splash while it fetches the app config, the bootstrap, the server time and the
 * home page, then posts NextScreenTask, which opens the tutorial (a new user) or the home screen. A failed
 * request opens AppErrorActivity.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String APP_ID = "vplus_android";
    private static final long SPLASH_DELAY = 1000L;

    /** The home page loaded here, until the home screen takes it. */
    private static HomePage homePage;

    boolean showTutorial;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private final Handler handler = new Handler();
    private SplashDialog splashDialog;
    private LocationTracker locationTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        splashDialog = new SplashDialog(this, R.style.custom_loading_dialog, R.layout.activity_signing_in_screen);
        splashDialog.showSplash();
        // the config request sends the address parts the tracker finds
        locationTracker = new LocationTracker(this);
        locationTracker.updateAddress();
        checkAddress();
    }

    @Override
    protected void onDestroy() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The home page the splash loaded, once: null after the first call. */
    static HomePage takeHomePage() {
        HomePage page = homePage;
        homePage = null;
        return page;
    }

    private void checkAddress() {
        splashDialog.setStatus("Loading configuration...");
        AddressChecker.checkAddress(APP_ID, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Config config = new Persister().read(Config.class, new String(responseBody));
                    Configuration configuration = Configuration.buildConfigurationFromXmlModel(config);
                    configuration.setLocation(locationTracker.getLocation());
                    DatabaseHelperHolder.getInstance().getHelper().getConfigurationDao().createOrUpdate(configuration);
                    ObbenoPrime.getInstance().setConfiguration(configuration);
                    if (ObbenoPrime.getInstance().getCurrentUser() == null) {
                        // until someone signs in, the install browses as a guest under the config's uid
                        User guest = new User();
                        guest.setUserId(configuration.getUid());
                        guest.setUserType("guest");
                        DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(guest);
                        ObbenoPrime.getInstance().setCurrentUser(guest);
                    }
                } catch (Exception e) {
                    DebugLog.logWarningTagWithError(TAG, "bad config reply", e);
                    showError();
                    return;
                }
                checkBootStrap();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logWarningTag(TAG, "config request failed: " + statusCode);
                showError();
            }
        });
    }

    /** The appliance's bootstrap; without an appliance the app keeps its own URLs. */
    private void checkBootStrap() {
        BootStrapChecker.checkBootStrap(APP_ID, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ApplianceManager.getInstance().applyBootstrapResponse(new String(responseBody));
                if (ApplianceManager.getInstance().isApplianceEnabled()) {
                    // on the appliance's Wi-Fi: register this device and user for its free access
                    ApplianceManager.getInstance().startRegistrationTimer();
                }
                syncTime();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logWarningTag(TAG, "no appliance: " + statusCode);
                syncTime();
            }
        });
    }

    private void syncTime() {
        new TimeSyncHandler().fetchTime(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ObbenoPrime.getInstance().getConfiguration().updateTimestamp(Long.parseLong(new String(responseBody).trim()));
                loadHomePage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logWarningTag(TAG, "time request failed: " + statusCode);
                showError();
            }
        });
    }

    private void loadHomePage() {
        splashDialog.setStatus("Loading content...");
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, 30000);
        client.setResponseTimeout(30000);
        client.setUserAgent(ObbenoUtils.getUserAgent());
        client.get(ObbenoPrime.getInstance().getConfiguration().getHomepageXml(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    homePage = new Persister().read(HomePage.class, new String(responseBody));
                } catch (Exception e) {
                    DebugLog.logWarningTagWithError(TAG, "Failed to map homePage xml", e);
                    showError();
                    return;
                }
                ObbenoPrime.getInstance().setNetworkUnavailable(false);
                String newUser = ObbenoPrime.getInstance().getConfiguration().getNewUser();
                showTutorial = "1".equals(newUser) || "true".equalsIgnoreCase(newUser);
                // the start has its session, config and user: the analytics upload may begin
                AnalyticsTracker.getInstance().setAuthDone(true);
                handler.postDelayed(new NextScreenTask(SplashActivity.this), SPLASH_DELAY);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logWarningTag(TAG, "home page request failed: " + statusCode);
                showError();
            }
        });
    }

    private void showError() {
        startActivity(new Intent(this, AppErrorActivity.class));
        finish();
    }

    /**
     * Posted by the splash screen. It opens either the tutorial or the home screen, then always
     * finishes the splash so Back does not return to it.
     */
    static class NextScreenTask
      implements Runnable
    {
      final SplashActivity activity;

      NextScreenTask(SplashActivity splashActivity)
      {
        activity = splashActivity;
      }
  
      @Override
      public void run()
      {
        if (activity.showTutorial)
        {
          Intent intent = new Intent(activity, AppTutorialActivity.class);
          activity.startActivity(intent);
        }
        else
        {
          Intent intent = new Intent(activity, HomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          Log.d("Acme", "Home intent fired" + activity.dateFormat.format(new Date()));
        }
        activity.finish();
      }
    }
}
