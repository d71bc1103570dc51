/*
 * Shows an engineering screen: timing figures from shared preferences in a list, plus controls
 * that write debug settings back to preferences, mail the push channel id, sign out or cancel
 * billing. setupViews runs on every resume, so the list and controls are rebuilt from current
 * preferences whenever the screen returns. Timings reach preferences through recordLoadTime, which
 * EventQueue.logEvent also calls. getStatsLines reads them back under fixed keys, showing "not
 * captured" when a key is absent. The thumbnail average comes from the static samples list and is
 * written to preferences just before the list is built.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SplashActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EnggStatsFragment extends SherlockFragment {

    /**
     * Shared by every instance and by the static helpers; getAverageThumbLoadTime reads it while
     * holding the class lock.
     */
    private static ArrayList<LoadTimeSample> samples = new ArrayList<LoadTimeSample>();
    private View rootView;
    private static final String TAG = EnggStatsFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across configuration changes, but onCreateView still inflates
        // a fresh rootView each time, and setupViews looks up its widgets from that view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.engg_stats_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume rather than once, so the stats list shows timings recorded while the
        // screen was away.
        setupViews();
    }

    private void setupViews() {
        Button button = (Button) rootView.findViewById(R.id.sign_out);
        CheckBox useWapi = (CheckBox) rootView.findViewById(R.id.use_cdn);
        CheckBox cacheThumbs = (CheckBox) rootView.findViewById(R.id.cache_thumbnails);
        Button clearThumbCache = (Button) rootView.findViewById(R.id.clear_thumb_cache_btn);
        Button minimumBwButton = (Button) rootView.findViewById(R.id.minimum_bandwidth_button);
        Button billingUnsubscribeButton = (Button) rootView.findViewById(R.id.billing_unscribe);
        CheckBox blockLog = (CheckBox) rootView.findViewById(R.id.block_logs);
        final EditText minBw = (EditText) rootView.findViewById(R.id.minimum_bandwidth);
        Button sendPushIdButton = (Button) rootView.findViewById(R.id.send_pushid);
        final EditText mailIdES = (EditText)rootView.findViewById(R.id.send_pushid_mailid);

        // Hides the unsubscribe button for an expired user. If there is no current user (signOut
        // sets it to null), the call throws, the error is logged, and the button keeps its layout
        // visibility.
        try {
            if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
                billingUnsubscribeButton.setVisibility(View.GONE);
            } else {
                billingUnsubscribeButton.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            DebugLog.logDebugTag(TAG,e.getMessage());
        }

        try{
            sendPushIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The address field's text becomes the only recipient, and the mail body is
                    // the push channel id.
                    String[] mailTo={mailIdES.getText().toString()};

                    MailSender.sendMail(mailTo,"VPrime - Push Channel ID",
                            ObbenoPrime.getInstance().getPushChannelId(),
                            getActivity());
                }
            });
        }catch (Exception e){
            DebugLog.logDebugTag(TAG,e.getMessage());
        }
        ListView lv = (ListView) rootView.findViewById(R.id.engg_stats_list);
        // Each setting is read with its default and written straight back, so the default is
        // stored explicitly. For example, on a first run "should_cache_thumbnails" is saved as
        // true.
        boolean logSetting = SharedPreferenceHelper.getBoolean("disable_log",false);
        SharedPreferenceHelper.putBoolean("disable_log", logSetting);
        boolean cachingSetting = SharedPreferenceHelper.getBoolean("should_cache_thumbnails", true);
        SharedPreferenceHelper.putBoolean("should_cache_thumbnails", cachingSetting);
        boolean wapiSetting = SharedPreferenceHelper.getBoolean("use_wapi_cdn", false);
        SharedPreferenceHelper.putBoolean("use_wapi_cdn", wapiSetting);
        // Fills the field only when a non-empty value is stored, leaving the layout's own text
        // otherwise.
        if (!TextUtils.isEmpty(SharedPreferenceHelper.getString("min_bw", "")))
            minBw.setText(SharedPreferenceHelper.getString("min_bw", ""));

        minimumBwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceHelper.putString("min_bw", minBw.getText().toString());
            }
        });

        // The stored state is applied before the listener is attached, so restoring it on first
        // setup does not pass through the listener.
        useWapi.setChecked(SharedPreferenceHelper.getBoolean("use_wapi_cdn", false));
        useWapi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferenceHelper.putBoolean("use_wapi_cdn", isChecked);
            }
        });

        cacheThumbs.setChecked(SharedPreferenceHelper.getBoolean("should_cache_thumbnails", true));
        cacheThumbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferenceHelper.putBoolean("should_cache_thumbnails", isChecked);
            }
        });

        blockLog.setChecked(SharedPreferenceHelper.getBoolean("disable_log", false));
        blockLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferenceHelper.putBoolean("disable_log", isChecked);
            }
        });

        clearThumbCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Clearing Cache", Toast.LENGTH_SHORT).show();
            }
        });

        billingUnsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnggStatsFragment.unsubscribe(v.getContext());
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnggStatsFragment.signOut(v.getContext());
            }
        });


        // Each call builds a fresh adapter from getStatsLines, in the order that method adds its
        // lines.
        lv.setAdapter(new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_list_item_1, getStatsLines()));
    }

    /**
     * Builds the six display lines, "label: value", from preferences. It first refreshes the
     * stored thumbnail average so that line matches the current samples.
     */
    public static ArrayList<String> getStatsLines() {
        // A zero average (no samples) removes the key, so the line falls back to "not captured"
        // instead of showing 0.
        if (getAverageThumbLoadTime() == 0) {
            SharedPreferenceHelper.remove("avg_thumb_load_time");
        } else {
            recordLoadTime("avg_thumb_load_time", getAverageThumbLoadTime());
        }
        ArrayList<String> lines = new ArrayList<String>();

        String remoteAuthTime = SharedPreferenceHelper.getString("remote_auth_time", "not captured");
        String localConfigTime = SharedPreferenceHelper.getString("local_config_time", "not captured");
        String remoteConfigTime = SharedPreferenceHelper.getString("remote_config_time", "not captured");
        String remoteLogin = SharedPreferenceHelper.getString("remote_login_time", "not captured");
        String avgThumb = SharedPreferenceHelper.getString("avg_thumb_load_time", "not captured");
        String homePageApiTime = SharedPreferenceHelper.getString("home_page_api_load_time", "not captured");
        lines.add("Remote Auth: " + remoteAuthTime);
        lines.add("local Config: " + localConfigTime);
        lines.add("remote Config: " + remoteConfigTime);
        lines.add("remote Login: " + remoteLogin);
        lines.add("avg thumbnail Load: " + avgThumb);
        lines.add("homepage.xml Load: " + homePageApiTime);

        return lines;
    }

    /**
     * Stores the duration as a decimal string under the given key, which is why getStatsLines
     * reads these values with getString.
     */
    public static void recordLoadTime(String label, long durationMilli) {
        SharedPreferenceHelper.putString(label, String.valueOf(durationMilli));
    }

    /**
     * Deletes every stored User row, clears the in-memory current user, then opens SplashActivity.
     */
    public static void signOut(Context context) {
        try {
            // On a SQLException the stack trace is printed, the current user is not cleared and no
            // navigation happens, because the delete comes before those steps.
            List<User> user = DatabaseHelperHolder.getInstance().getHelper().getUserDao().queryForAll();
            DatabaseHelperHolder.getInstance().getHelper().getUserDao().delete(user);
            ObbenoPrime.getInstance().setCurrentUser(null);
            Intent intent = new Intent(context, SplashActivity.class);
            context.startActivity(intent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the mean of all sample durations, or 0 when there are none. The empty check also
     * prevents a division by zero.
     */
    public synchronized static long getAverageThumbLoadTime() {
        if (samples.size() == 0) return 0;
        long thumbTotal = 0;
        for (LoadTimeSample sample : samples) {
            thumbTotal += sample.getDurationMs();
        }

        // Integer division truncates: samples of 100 and 101 ms total 201, and 201 / 2 gives 100.
        long average = thumbTotal / samples.size();
        return average;
    }

    /**
     * Sends a billing unsubscribe request for the current user. The response handler updates the
     * stored user when the server reports success and shows a toast either way.
     */
    protected static void  unsubscribe(final  Context context) {
        BillingUnsubscribeHandler billingUnsubscribeHandler = new BillingUnsubscribeHandler();

        AsyncHttpResponseHandler responseHandler =  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                BillingSubscribe enterResult;
                Serializer serializer = new Persister();
                // Decodes the raw bytes with the platform default charset before Simple XML parses
                // them into BillingSubscribe.
                String response2 = new String(response);
                try {
                    enterResult = serializer.read(BillingSubscribe.class, response2);

                    // The status is compared ignoring case. On "success" the billing expiry is set
                    // to "0" and saved with createOrUpdate, so the database and the in-memory user
                    // agree.
                    if (enterResult.getStatus().equalsIgnoreCase("success")) {
                        User user = ObbenoPrime.getInstance().getCurrentUser();
                        user.setBillingExpiry("0");
                        DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
                        ObbenoPrime.getInstance().setCurrentUser(user);
                    }

                    // Shown after any reply that parses, whatever its status. A parse or database
                    // error lands in the catch and shows the failure toast instead.
                    Toast.makeText(context, "unsubscribe done", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DebugLog.logWarningTagWithError(TAG, "failed to parse model", e);
                    Toast.makeText(context, "unsubscribe failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // HTTP-level failures are logged with an empty message and reported by toast. The
                // stored user is left unchanged.
                DebugLog.logWarningTagWithError(TAG, "", error);
                Toast.makeText(context, "unsubscribe failed", Toast.LENGTH_SHORT).show();
            }
        };


        // Request parameters are built from the current user when the request is sent, not when
        // the response arrives.
        billingUnsubscribeHandler.unsubscribe(
                billingUnsubscribeHandler.unsubscribeParams(ObbenoPrime.getInstance().getCurrentUser()), responseHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A timing sample whose identity is its label alone: equals and hashCode ignore durationMs.
     */
    public static class LoadTimeSample {
        private String label;
        private long durationMs;

        public long getDurationMs() {
            return durationMs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // A sample also counts as equal to a String that equals its label.
            if (o instanceof String) return o.equals(label);
            if (o == null || getClass() != o.getClass()) return false;

            LoadTimeSample that = (LoadTimeSample) o;
            if (!label.equals(that.label)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes only the label, matching equals for two samples with the same label.
            return label.hashCode();
        }
    }
}
