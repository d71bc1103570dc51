/*
 * Holds the settings of an appliance on the local network, filled from a bootstrap XML response,
 * and periodically registers the current user with it over HTTP. applyBootstrapResponse copies
 * each known key from the parsed attribute map into the fields. startRegistrationTimer then uses
 * the registration delay, interval, API template and free-access time to schedule repeated
 * registration calls, each on its own Looper thread so the async client can deliver its callbacks
 * there. The first successful registration notifies the listener, and every success sets the
 * notification alarm again. cancelRegistration sends the same template with zero duration, and
 * reset stops the schedulers. The timer threads and the HTTP callbacks share the flags firstRun,
 * registrationPending and registered.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Looper;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.AvpMap;
import com.obbeno.primeapp.xmlmodels.BootstrapResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ApplianceManager {
  /**
   * getInstance creates this on its first call and returns the same object afterwards.
   */
  private static ApplianceManager instance = null;
  private ScheduledExecutorService retryScheduler;
  private ScheduledExecutorService registrationTimer;

  /**
   * Receives action 10 on the first successful registration and is then dropped. It must be set
   * before that success to get the event.
   */
  private ActionListener listener;
  private boolean registered;

  // Bootstrap parse
  private boolean applianceEnabled = false;
  // The appliance's address; a run may point it elsewhere with -Dobbeno.appliance.url=<base URL>.
  private String baseUrl = System.getProperty("obbeno.appliance.url", "http://10.42.0.1/");
  private String applianceId;
  private String appPath = "app/";
  private String applianceVendor;
  private String applianceLocation;
  private String homepage;
  private String source;
  private String originSource = "appliance";
  private String defaultProfile = "4";
  private String applianceType = "appliance";

  /**
   * Delay in minutes before the first registration tick. startRegistrationTimer reads it only when
   * it schedules.
   */
  private int registrationTime = 15;
  /**
   * Period between ticks after the first, read once when the timer is scheduled.
   */
  private long registrationTimeInterval = 3;// 3 min
  /**
   * Substituted as $DURATION$ in the registration URL and passed as the alarm delay after each
   * successful registration.
   */
  private int freeAccessTime = 60;
  /**
   * URL template. buildRegistrationUrl replaces $USERID$, $MAC_ADDRESS$, $IP$, $DURATION$ and
   * $MSISDN$ where they appear, but only when the matching value is non-empty.
   */
  private String registrationApi = "http://appliance.example/cgi-bin/StoreMacIPAndUserID.py?macid='$MAC_ADDRESS$'&ip='$IP$'&userid='$USERID$'";

  /**
   * Built once at construction while freeAccessTime is 60, so setFreeAccessTime does not change
   * this text; only setRegistrationMessage replaces it.
   */
  private String registrationMessage =
      "You have got " + freeAccessTime + " minutes of free internet " + "access! Keep using Example Player to get more";

  String googleBillingMessage = "This Feature is not available, please contact Example support person.";

  /**
   * Stays true until the first successful registration, which is the only one that notifies the
   * listener.
   */
  private boolean firstRun = true;
  private boolean registrationPending = true;

  private ApplianceManager() {
  }

  public static ApplianceManager getInstance() {

    if (instance == null) {
      instance = new ApplianceManager();
    }

    return instance;
  }

  public void setListener(ActionListener listener) {
    this.listener = listener;
  }

  public boolean isApplianceEnabled() {
    return applianceEnabled;
  }

  public void setApplianceEnabled(boolean applianceEnabled) {
    this.applianceEnabled = applianceEnabled;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setApplianceId(String sid) {
    this.applianceId = sid;
  }

  public String getApplianceId() {
    return applianceId;
  }

  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  public String getAppPath() {
    return appPath;
  }

  public void setApplianceVendor(String avendor) {
    this.applianceVendor = avendor;
  }

  public String getApplianceVendor() {
    return applianceVendor;
  }

  public void setApplianceLocation(String aloc) {
    this.applianceLocation = aloc;
  }

  public String getApplianceLocation() {
    return applianceLocation;
  }

  public void setHomepage(String homepage) {
    this.homepage = homepage;
  }

  public String getHomepage() {
    return homepage;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getSource() {
    return source;
  }

  public void setOriginSource(String originSource) {
    this.originSource = originSource;
  }

  public String getOriginSource() {
    return originSource;
  }

  public void setDefaultProfile(String defaultProfile) {
    this.defaultProfile = defaultProfile;
  }

  public String getDefaultProfile() {
    return defaultProfile;
  }

  /**
   * A value that does not parse as an int, such as 15m or null, is ignored and the previous delay
   * stays.
   */
  public void setRegistrationTime(String registrationTime) {
    try {
      this.registrationTime = Integer.parseInt(registrationTime);
    } catch (Exception e) {
    }
  }

  private int getRegistrationTimeValue() {
    return registrationTime;
  }

  /**
   * Follows the same rule as setRegistrationTime: input that does not parse leaves the old value
   * in place.
   */
  public void setRegistrationTimeInterval(String registrationTimeInterval) {
    try {
      this.registrationTimeInterval = Long.parseLong(registrationTimeInterval);
    } catch (Exception e) {
    }
  }

  public void setFreeAccessTime(String freeAccessTime) {
    try {
      this.freeAccessTime = Integer.parseInt(freeAccessTime);
    } catch (Exception e) {
    }
  }

  private int getFreeAccessTime() {
    return freeAccessTime;
  }

  public void setRegistrationApi(String registrationApi) {
    this.registrationApi = registrationApi;
  }

  private String getRegistrationApi() {
    return registrationApi;
  }

  public void setRegistrationMessage(String registrationMessage) {
    this.registrationMessage = registrationMessage;
  }

  public String getRegistrationMessage() {
    return registrationMessage;
  }

  public void setGoogleBillingMessage(String googleBillingMessage) {
    this.googleBillingMessage = googleBillingMessage;
  }

  public String getGoogleBillingMessage() {
    return googleBillingMessage;
  }

  public String getApplianceType() {
    return applianceType;
  }

  /**
   * Compares the Wi-Fi SSID case-insensitively with two marker words, both of which must appear.
   * Appending an empty string turns a null SSID into the text null, which contains neither word,
   * so the result is false rather than an exception.
   */
  public boolean isOnApplianceWifi() {
    String conNm = ObbenoUtils.getWifiSsid() + "";

    String cnnName = conNm.toLowerCase();
    if (cnnName.contains("obbeno") && cnnName.contains("wifi")) return true;

    return false;
  }

  /**
   * Parses msg as a BootstrapResponse and applies each key found in its attribute map. Absent keys
   * leave the current value, and each value is turned into text by string concatenation before its
   * setter runs.
   */
  public void applyBootstrapResponse(String msg) {

    Serializer serX = new Persister();
    String xmlText = null;
    try {
      xmlText = new String(msg);
      logWarning("doBootStrap success " + xmlText);
      BootstrapResponse bootStrapRes = serX.read(BootstrapResponse.class, xmlText);
      AvpMap avpMap = bootStrapRes.getAvpMap();

      Object appliance = avpMap.get("appliance");
      if (appliance != null) {
        appliance = appliance + "";
        // This key can only switch the flag on; a false value leaves an earlier true in place.
        if (BooleanUtils.parseBoolean(appliance + "")) {
          setApplianceEnabled(true);
        }
      }

      Object sap = avpMap.get("sap");
      if (sap != null) {
        sap = sap + "";
        // The sap value replaces the base URL, overriding the default taken from the system
        // property.
        setBaseUrl("" + sap);
      }

      Object sid = avpMap.get("applianceid");
      if (sid != null) {
        sid = sid + "";
        setApplianceId("" + sid);

      }

      Object avendor = avpMap.get("appliancevendor");
      if (avendor != null) {
        avendor = avendor + "";
        setApplianceVendor("" + avendor);
      }

      Object aloc = avpMap.get("applianceloc");
      if (aloc != null) {
        aloc = aloc + "";
        setApplianceLocation("" + aloc);
      }

      Object source = avpMap.get("source");
      if (source != null) {
        source = source + "";
        setSource("" + source);
      }

      Object originesrc = avpMap.get("originesrc");
      if (originesrc != null) {
        originesrc = originesrc + "";
        setOriginSource("" + originesrc);
      }

      Object docroot = avpMap.get("docroot");
      if (docroot != null) {
        docroot = docroot + "";
        setAppPath("" + docroot);
      }

      Object homepage = avpMap.get("homepage.xml");
      if (homepage != null) {
        homepage = homepage + "";
        setHomepage("" + homepage);
      }

      Object defaultprofile = avpMap.get("defaultprofile");
      if (defaultprofile != null) {
        defaultprofile = defaultprofile + "";
        setDefaultProfile("" + defaultprofile);
      }

      Object registrationTime = avpMap.get("registrationtime");
      if (registrationTime != null) {
        registrationTime = registrationTime + "";
        // Numeric keys go through the string setters, so for example registrationtime=abc keeps
        // the current delay of 15 minutes.
        setRegistrationTime("" + registrationTime);
      }

      Object registrationTimeInterval = avpMap.get("registrationtimeinterval");
      if (registrationTimeInterval != null) {
        registrationTimeInterval = registrationTimeInterval + "";
        setRegistrationTimeInterval("" + registrationTimeInterval);
      }

      Object registrationApi = avpMap.get("registrationapi");
      if (registrationApi != null) {
        registrationApi = registrationApi + "";
        setRegistrationApi("" + registrationApi);
      }

      Object registrationMessage = avpMap.get("registrationmessage");
      if (registrationMessage != null) {
        registrationMessage = registrationMessage + "";
        setRegistrationMessage("" + registrationMessage);
      }

      Object freeaccesstime = avpMap.get("freeaccesstime");
      if (freeaccesstime != null) {
        freeaccesstime = freeaccesstime + "";
        setFreeAccessTime("" + freeaccesstime);
      }

      Object googlebillingmessage = avpMap.get("googlebillingmessage");
      if (googlebillingmessage != null) {
        googlebillingmessage = googlebillingmessage + "";
        setGoogleBillingMessage("" + googlebillingmessage);
      }

    } catch (Exception x) {
      // A parse or read failure is only logged. Keys applied before the failure keep their new
      // values.
      DebugLog.logDebugTag("ApplianceManager ", "doBootStrap onSuccess exception  res: " + xmlText + " e: "
          + x.getMessage());
      x.printStackTrace();
    }
  }

  private static void logDebug(String text) {
    DebugLog.logDebugTag("ApplianceManager ", text);
  }

  private static void logWarning(String text) {
    DebugLog.logWarningTag("ApplianceManager ", text);
  }

  /**
   * Each call creates a new one-thread scheduler. With the defaults, the first tick comes after 15
   * minutes and then every 3 minutes, at 15, 18, 21 and so on. Later bootstrap changes do not
   * reach a timer that is already running.
   */
  public void startRegistrationTimer() {
    registrationTimer = Executors.newScheduledThreadPool(1);

    registrationTimer.scheduleAtFixedRate(new Runnable() {

      @Override
      public void run() {
        try {
          logWarning("registrationTimer ");

          // Each tick starts a fresh thread that prepares a Looper, so the async client has a loop
          // to post its callbacks to. Looper.loop blocks until quitLooper runs from onFinish or
          // from an early exit.
          Thread regThread = new Thread(new Runnable() {
            @Override
            public void run() {
              Looper.prepare();

              // Pending is cleared before the request is sent; onFailure sets it back to true.
              registrationPending = false;
              registerUserOnAppliance();

              Looper.loop();// for handler
            }
          });

          regThread.start();

        } catch (Exception e) {
        }
      }
    }, getRegistrationTimeValue(), registrationTimeInterval, TimeUnit.MINUTES);

  }

  /**
   * Each placeholder is replaced only when its value is non-empty; otherwise the token stays in
   * the URL as is. For example, with user id u1 and an empty IP, userid='$USERID$'&ip='$IP$'
   * becomes userid='u1'&ip='$IP$'.
   */
  private String buildRegistrationUrl(User user, String url, String duration) {
    String uID = user.getUserId();
    if (!StringUtils.isEmpty(uID)) {
      url = url.replace("$USERID$", uID);
    }
    String macid = ObbenoUtils.getDeviceMac();
    if (!StringUtils.isEmpty(macid)) {
      url = url.replace("$MAC_ADDRESS$", macid);
    }
    String ip = ObbenoUtils.getDeviceIp();
    if (!StringUtils.isEmpty(ip)) {
      url = url.replace("$IP$", ip);
    }
    if (!StringUtils.isEmpty(duration)) {
      url = url.replace("$DURATION$", duration);
    }

    try {
      // The stored MSISDN is optional. A lookup failure is swallowed, and $MSISDN$ stays in the
      // URL.
      String msisdn = SharedPreferenceHelper.getString("userenteredmsisdn", null);
      if (!StringUtils.isEmpty(msisdn)) url = url.replace("$MSISDN$", msisdn);
    } catch (Exception e) {
    }

    return url;
  }

  private void registerUserOnAppliance() {
    try {
      String registrationApi = getRegistrationApi();
      User user = ObbenoPrime.getInstance().getCurrentUser();

      // Without a current user or a registration API, the looper is quit at once so the tick
      // thread can end.
      if (user != null && !StringUtils.isEmpty(registrationApi)) {
        String url = buildRegistrationUrl(user, registrationApi, getFreeAccessTime() + "");

        // Each call uses a new client set to the app's retry and timeout values; no user agent is
        // set here.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),
            ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());


        logWarning("registerUserOnAppliance " + url);

        RequestParams param = new RequestParams();
        // since=0 is added to the query, on top of whatever the template already carries.
        param.put("since", 0 + "");

        client.get(url, param, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String res = new String(responseBody);
            logWarning("registerUserOnWiFiBox " + statusCode + " res> " + res);

            // An empty body ends handling without changing any flag.
            if (StringUtils.isEmpty(res)) return;

            try {
              JSONObject json = JSONObjectInstrumentation.init(res);
              String result = json.getString("result");
              logWarning("registerUserOnWiFiBox " + result);
              // The JSON result field decides success. A missing field or unparsable JSON throws
              // inside the try, and the exception is ignored.
              if (BooleanUtils.parseBoolean(result + "")) {
                if (firstRun) {
                  firstRun = false;

                  if (listener != null) {
                    // Fired only on the first success. The listener is then cleared, so later
                    // successes cannot call it.
                    listener.onAction(10, "");
                    listener = null;
                  }


                }

                logWarning("registerUserOnWiFiBox setNotificationAlarm");
                NotificationAlarms.getInstance();
                // Every success, not only the first, cancels the alarm for this action and
                // schedules it again with freeAccessTime as its delay.
                NotificationAlarms.cancelAlarm("com.obbeno.primeapp.receivers.vp_notif_1");
                NotificationAlarms.getInstance();
                NotificationAlarms.scheduleAlarm(getFreeAccessTime(), "com.obbeno.primeapp.receivers.vp_notif_1");

                registrationPending = false;
                registered = true;
              }
            } catch (Exception x) {}

          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
              Throwable error) {

            logDebug("registerUserOnWiFiBox error " + error.getMessage());
            registrationPending = true;
          }

          @Override
          public void onFinish() {
            // onFinish runs after both success and failure, so the tick thread's loop ends once
            // the request completes.
            quitLooper();
          }
        });
      } else {
        quitLooper();
      }

    } catch (Exception e) {
      e.printStackTrace();
      quitLooper();
    }
  }

  /**
   * Quits only a Looper that is not the main one, so a call on the main thread or on a thread
   * without a Looper does nothing.
   */
  private static void quitLooper() {
    Looper looper = Looper.myLooper();
    if (looper != null && looper != Looper.getMainLooper()) {
      looper.quit();
    }
  }

  /**
   * shutdown stops future periodic ticks but lets a running one finish. Setting the fields to null
   * lets startRegistrationTimer create a new scheduler later.
   */
  public void reset() {
    logWarning("resetAll");

    if (retryScheduler != null) {
      try {
        retryScheduler.shutdown();
        retryScheduler = null;
      } catch (Exception e) {
        logWarning("Exception resetAll : " + e + " > " + e.getMessage());
      }
    }

    if (registrationTimer != null) {
      try {
        registrationTimer.shutdown();
        registrationTimer = null;
      } catch (Exception e) {
        logWarning("Exception resetAll : " + e + " > " + e.getMessage());
      }
    }
  }

  /**
   * Builds the registration URL again, but with $DURATION$ set to 0 and no $MSISDN$ substitution.
   * A true result clears registered and pending, and a failure marks registration as pending
   * again.
   */
  public void cancelRegistration() {
    try {
      String registrationApi = getRegistrationApi();
      User user = ObbenoPrime.getInstance().getCurrentUser();

      if (user != null && !StringUtils.isEmpty(registrationApi)) {
        String uID = user.getUserId();
        String url = registrationApi;
        if (!StringUtils.isEmpty(uID)) {
          url = registrationApi.replace("$USERID$", uID);
        }
        String macid = ObbenoUtils.getDeviceMac();
        if (!StringUtils.isEmpty(macid)) {
          url = url.replace("$MAC_ADDRESS$", macid);
        }
        String ip = ObbenoUtils.getDeviceIp();
        if (!StringUtils.isEmpty(ip)) {
          url = url.replace("$IP$", ip);
        }
        // The duration is always replaced here, whatever freeAccessTime holds, so the appliance
        // receives 0.
        url = url.replace("$DURATION$", "0");

        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),
            ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());


        logWarning("cancelRegistration " + url);

        RequestParams param = new RequestParams();
        param.put("since", 0 + "");

        client.get(url, param, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String res = new String(responseBody);
            logWarning("cancelRegistration " + statusCode + " res> " + res);

            if (StringUtils.isEmpty(res)) return;

            try {
              JSONObject json = JSONObjectInstrumentation.init(res);
              String result = json.getString("result");
              logWarning("cancelRegistration " + result);
              if (BooleanUtils.parseBoolean(result + "")) {

                registrationPending = false;
                registered = false;

              }
            } catch (Exception x) {}

          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
              Throwable error) {

            logDebug("cancelRegistration error " + error.getMessage());
            registrationPending = true;
          }
        });
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
