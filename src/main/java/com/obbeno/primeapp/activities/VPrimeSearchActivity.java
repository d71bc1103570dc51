/*
 * Runs a keyword search screen. Typing schedules a delayed autocomplete request whose JSON
 * suggestions fill the list, and the list's observer shows or hides the info text. A picked,
 * submitted or passed-in keyword goes to loadResults, which requests content through ContainerApi,
 * shows it in a SearchFragment and sends an analytics event. Callers set trigger and origin before
 * each loadResults call, and sendTriggerEvent clears trigger afterwards. skipTextWatch stops the
 * text watcher while the code writes into the search box itself, and each content response turns
 * it back off.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.AnalyticsTracker;
import unnamed.TrackingConstants;
import unnamed.SearchFragment;
import unnamed.ContainerListener;
import unnamed.ContainerApi;
import unnamed.StringUtils;
import unnamed.DebugLog;
import unnamed.ObbenoUtils;
import unnamed.DownloadManager;
import unnamed.LoadingDialog;
import unnamed.InternetBackDialog;

public class VPrimeSearchActivity extends BaseActivity {

    /**
     * Tag passed to the debug log calls.
     */
    private static final String logTag = VPrimeSearchActivity.class.getSimpleName();
    private DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * Created lazily by showProgress; hideProgress drops it only once it has been dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the first content result; the adapter observer and onResume check it before use.
     */
    private SearchFragment searchFragment;
    private ArrayAdapter<String> resultAdapter;
    private TextView infoView;
    /**
     * Mirrors the info view's visibility and is saved under "searchinfo" so it can be put back on
     * recreation.
     */
    private boolean infoVisible;
    private ImageView backButton;
    private ListView resultList;
    private EditText searchBox;
    /**
     * Page the search was opened from, sent as the origin of the page-view event; null when the
     * intent lacks a "pageid" extra.
     */
    private String pageId;
    /**
     * How the current search started; sendTriggerEvent reads it and then sets it to null, so the
     * next loadResults without a trigger falls back to auto-populate.
     */
    private String trigger;
    private String origin;
    private String keyword;
    /**
     * Keyword of the last scheduled suggestion request, so repeating it schedules nothing; reset
     * to "" below the minimum length so retyping the same word searches again.
     */
    private String lastQuery;
    /**
     * Full autocomplete URL, rebuilt on every watched text change and read by searchRunnable only
     * when it fires.
     */
    private String pendingQuery;
    private InternetBackDialog offlineDialog;
    /**
     * handler delays and cancels suggestion requests; statusHandler is passed along with each
     * status text given to ObbenoUtils.registerHandler.
     */
    private Handler handler;
    private Handler statusHandler;
    /**
     * True while the code itself edits the search box, so those edits do not schedule suggestion
     * requests.
     */
    private boolean skipTextWatch;

    /**
     * Handler() binds to the looper of the thread that builds the activity. The empty strings keep
     * the watcher's comparisons and length checks away from null.
     */
    public VPrimeSearchActivity() {
        handler = new Handler();
        statusHandler = new Handler();
        infoVisible = true;
        keyword = "";
        lastQuery = "";
        pendingQuery = "";
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            search(pendingQuery);
        }
    };

    /**
     * Shows the info text by default and hides it once there are suggestions or a visible result
     * fragment, so an empty suggestion list with no results brings the info text back.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            infoView.setVisibility(View.VISIBLE);
            infoVisible = true;

            if (resultAdapter.getCount() > 0 || (searchFragment != null && searchFragment.isVisible())) {
                infoView.setVisibility(View.GONE);
                infoVisible = false;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_layout);

        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        backButton = (ImageView) findViewById(R.id.back_button);
        searchBox = (EditText) findViewById(R.id.search_box);
        infoView = (TextView) findViewById(R.id.info_view);
        resultList = (ListView) findViewById(R.id.list_view);
        resultAdapter = new ArrayAdapter<>(this, R.layout.search_list, R.id.search_result);
        resultAdapter.registerDataSetObserver(adapterObserver);
        resultList.setAdapter(resultAdapter);
        Intent intent = getIntent();
        // A null intent gives the home page; an intent without the extra gives null.
        pageId = intent != null ? intent.getStringExtra("pageid") : TrackingConstants.HOMEPAGE;
        String contentTag = intent != null ? intent.getStringExtra("content_tag") : null;

        if (contentTag != null) {
            keyword = contentTag;
            // Clearing the box and then appending leaves the cursor after the keyword.
            searchBox.setText("");
            searchBox.append(keyword);
            trigger = TrackingConstants.CONTENT_TAG;
            origin = "final";
            sendPageEvent();
            loadResults(keyword);
        }

        // The watcher is attached only after the content-tag text has been written, so that write
        // schedules no suggestion request.
        setupTextWatcher();
        String rnd;
        String region;

        // Restoration runs after the watcher is attached, so writing the saved keyword back goes
        // through the watcher and can schedule a suggestion request. keyword is null here when
        // none was saved; the touch and editor handlers check for null.
        if (savedInstanceState != null) {
            keyword = savedInstanceState.getString("keyword");
            infoVisible = savedInstanceState.getBoolean("searchinfo");
            rnd = savedInstanceState.getString("rnd");
            region = savedInstanceState.getString("region");

            // Puts the saved values back into the app-wide instance, and the region into its
            // configuration too.
            if (rnd != null && !rnd.isEmpty()) {
                ObbenoPrime.getInstance().setRnd(rnd);
            }

            if (region != null && !region.isEmpty()) {
                ObbenoPrime.getInstance().setRegion(region);
                Configuration config = ObbenoPrime.getInstance().getConfiguration();

                if (config != null) {
                    config.setRegionId(region);
                }
            }

            if (keyword != null && !keyword.isEmpty()) {
                searchBox.setText("");
                searchBox.append(keyword);
            }

            if (infoVisible) {
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }

        // With a content tag the page event was already sent before loadResults, so this avoids
        // sending it twice.
        if (contentTag == null) {
            sendPageEvent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike onCreate, no page-view event is sent for a new intent.
        pageId = intent != null ? intent.getStringExtra("pageid") : TrackingConstants.HOMEPAGE;
        String contentTag = intent != null ? intent.getStringExtra("content_tag") : null;

        if (contentTag != null) {
            // The watcher is attached by now, so it is muted before the box is rewritten; the
            // content response turns it back on.
            skipTextWatch = true;
            keyword = contentTag;
            searchBox.setText("");
            searchBox.append(keyword);
            trigger = TrackingConstants.CONTENT_TAG;
            origin = "final";
            loadResults(keyword);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the current result fragment's list when coming back to the screen.
        if (searchFragment != null && searchFragment.getAdapter() != null) {
            searchFragment.getAdapter().notifyDataSetChanged();
        }

        // These listeners are set again on every resume; each setter replaces the previous
        // listener.
        setupTouchListener();
        setupEditorAction();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The keyword comes from the tapped row's text view rather than from the adapter
                // position.
                TextView resultText = (TextView) v.findViewById(R.id.search_result);
                keyword = resultText.getText().toString();

                if (!StringUtils.isEmpty(keyword)) {
                    skipTextWatch = true;
                    searchBox.setText("");
                    searchBox.append(keyword);
                    // Clearing also cancels any pending suggestion request, so it cannot refill
                    // the list after the pick.
                    clearSuggestions();
                    trigger = TrackingConstants.AUTO_COMPLETE;
                    origin = "autocomplete";
                    loadResults(keyword);
                    hideKeyboard(v);
                }
            }
        });
    }

    private void setupTextWatcher() {
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each unmuted change rebuilds pendingQuery first, even when no request follows.
                if (!skipTextWatch) {
                    keyword = s.toString().trim();
                    pendingQuery = buildSearchUrl(keyword);

                    // With a minimum length of 3, "ab" clears the list, while typing "abc" goes on
                    // to the next check and schedules a request.
                    if (keyword.length() < ObbenoPrime.getInstance().getMinSearchLength()) {
                        lastQuery = "";
                        clearSuggestions();
                    } else if (count != before || keyword.length() != start) {
                        if (StringUtils.isEmpty(keyword)) {
                            clearSuggestions();
                        } else if (!keyword.equals(lastQuery) && keyword.length() >= ObbenoPrime.getInstance().getMinSearchLength()) {
                            lastQuery = keyword;
                            // Cancels the earlier pending request so that only the last change
                            // within the delay window is sent.
                            handler.removeCallbacks(searchRunnable, null);
                            handler.postDelayed(searchRunnable, ObbenoPrime.getInstance().getSearchDelay());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupEditorAction() {
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts on the search action with no key event, or on the key-down event; returning
                // false leaves default editor handling in place.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && keyword != null && keyword.length() >= ObbenoPrime.getInstance().getMinSearchLength() &&
                        (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))) {
                    // When offline, the offline dialog replaces the search. Suggestions are
                    // cleared and the keyboard hidden either way.
                    if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
                        startIdleCountDown();
                    } else {
                        skipTextWatch = true;
                        trigger = TrackingConstants.TYPED_IN;
                        origin = "final";
                        loadResults(keyword);
                    }

                    clearSuggestions();
                    hideKeyboard(v);
                }

                return false;
            }
        });
    }

    private void setupTouchListener() {
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true only for a handled tap, so other touches still reach the text
                // field.
                boolean detect = false;

                // A tap on the right-hand drawable of the search box starts the search
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of the compound drawables is the right-hand one. With the box's
                    // right edge at 1000 and a 60-wide drawable, taps at raw x of 940 or more
                    // start the search.
                    if (keyword != null && keyword.length() >= ObbenoPrime.getInstance().getMinSearchLength() && event.getRawX() >= (searchBox.getRight() - searchBox.getCompoundDrawables()[2].getBounds().width())) {
                        if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
                            startIdleCountDown();
                        } else {
                            skipTextWatch = true;
                            trigger = TrackingConstants.TYPED_IN;
                            origin = "final";
                            loadResults(keyword);
                        }

                        clearSuggestions();
                        hideKeyboard(v);
                        detect = true;
                    }
                }

                return detect;
            }
        });
    }

    private void search(String url) {
        ObbenoUtils.registerHandler("Searching...", statusHandler);
        // Client on ports 80 and 443, with retry count and timeout taken from the app settings.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.addHeader("Accept", "text/json");
        client.addHeader("content-type", "application/json");
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ObbenoUtils.registerHandler("Search Complete", statusHandler);
                String response = new String(responseBody);
                JSONObject object;

                // An empty body updates nothing.
                if (!StringUtils.isEmpty(response)) {
                    try {
                        object = JSONObjectInstrumentation.init(response);
                        // Expects an object whose "response" holds a "docs" array. If that lookup
                        // fails, the old suggestions stay, because the list is cleared only after
                        // it succeeds.
                        JSONArray docs = object.getJSONObject("response").getJSONArray("docs");
                        resultAdapter.clear();

                        for (int idx = 0; idx < docs.length(); idx++) {
                            JSONObject doc = docs.getJSONObject(idx);
                            // Each doc gives one suggestion from its "kw" string. A bad doc ends
                            // the loop through the catch, leaving the suggestions added so far.
                            resultAdapter.add(doc.getString("kw"));
                        }

                        resultAdapter.notifyDataSetChanged();
                        // Every suggestion response also requests content for the current keyword.
                        loadResults(keyword);
                    } catch (Exception ex) {
                        ObbenoUtils.registerHandler("Search Exception", statusHandler);
                        DebugLog.logDebugTag(logTag, "VPrimeSearchActivity exception: " + ex);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ObbenoUtils.registerHandler("Search Failure", statusHandler);
            }
        });
    }

    /**
     * Builds the dialog only when none exists and blocks outside taps and back from cancelling it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }

    private void hideProgress() {
        // A dialog that is not showing is kept, so showProgress will not build a second one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The result is the configured maximum suggestion count, used as the "rows" parameter of the
     * autocomplete URL.
     */
    public int startSessionCounter() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;

        return ObbenoPrime.getInstance().getSearchMaxResults();
    }

    public void loadResults(final String str) {
        if (StringUtils.isEmpty(trigger)) {
            trigger = TrackingConstants.AUTO_POPULATE;
            origin = "autopopulate";
        }

        // The callbacks run after sendTriggerEvent has cleared trigger, so the value is captured
        // here for the fragment.
        final String triggerCur = trigger;
        // A content request supersedes any pending suggestion request.
        handler.removeCallbacks(searchRunnable);
        showProgress();
        ContainerApi containerApi = new ContainerApi();
        // Asks for the first page, from offset "0" with "10" items, tagged with the current
        // origin.
        containerApi.searchContent(str, "0", "10", origin, new ContainerListener() {
            @Override
            public void onSuccess(final ContainerRsp container) {
                try {
                    // A response without a container changes nothing on screen; only the watcher
                    // flag is reset below.
                    if (container.getContainer() != null) {
                        hideProgress();
                        infoView.setVisibility(View.GONE);
                        infoVisible = false;
                        handler.removeCallbacks(searchRunnable);
                        showContainer(container.getContainer(), str, triggerCur);
                    }
                } catch (Exception ex) {
                    hideProgress();
                    ObbenoUtils.registerHandler("Container request exception: " + ex.getMessage(), statusHandler);
                    DebugLog.logDebugTag(logTag, "VPrimeSearchActivity exception : " + ex);
                } finally {
                    // Both callbacks turn the watcher back on, whatever the outcome.
                    skipTextWatch = false;
                }
            }

            @Override
            public void onFailure(final ContainerRsp container) {
                try {
                    hideProgress();
                    ObbenoUtils.registerHandler("Container request failed", statusHandler);
                    DebugLog.logDebugTag(logTag, "VPrimeSearchActivity container error response : " + container);
                } catch (final Exception ex) {
                } finally {
                    skipTextWatch = false;
                }
            }
        });
        // Runs right after the request is queued, not when it completes.
        sendTriggerEvent();
    }

    public void showContainer(final Container container, final String str, String triggerCur) {
        final FragmentTransaction transc = getSupportFragmentManager().beginTransaction();
        // A new fragment is built for each result and replaces whatever is in the container under
        // the search tag. origin is read from the field at this point, not captured at request
        // time.
        searchFragment = new SearchFragment(container, str, triggerCur, origin);
        // Gets the current intent's extras as its arguments.
        searchFragment.setArguments(getIntent().getExtras());
        transc.replace(R.id.search_container, searchFragment, getResources().getString(R.string.search_tag));
        transc.commit();
    }

    public void startIdleCountDown() {
        // Each call builds and shows a new dialog, overwriting the stored reference; its Ok button
        // cancels it.
        offlineDialog = new InternetBackDialog.Builder(this).setMessage(R.string.offline_mode_info).setYesButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        offlineDialog.show();
    }

    public void resetConfiguration() {
        // Not cancelable, so only the Ok button closes it.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.subscription_title));
        build.setMessage(getString(R.string.subscription_msg));
        build.setCancelable(false);
        build.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        build.show();
    }

    private String buildSearchUrl(String query) {
        // The keyword is normalised first, so "Red Car" becomes "red?car" before URL encoding. The
        // region and the row count are appended as they are.
        String url = "q=kw%3A" + ObbenoUtils.urlEncode(normalizeKeyword(query))
                + "*&fq=r%3A" + ObbenoPrime.getInstance().getRegion() + "&rows=" + startSessionCounter();
        String baseURL = ObbenoPrime.getInstance().getAutoCompleteUrl();

        // When no autocomplete URL is configured, a built-in base is used. It ends in "&", so the
        // query parameters follow it directly.
        if (StringUtils.isEmpty(baseURL)) {
            baseURL = "http://recommend1.example:9090/solr/vpsearch/select?fl=kw&group=true&group.main=true&group.field=kw"
                    + "&wt=json" + "&indent=false" + "&sort=sum(product(tl,0.6),%20div(10,t),%20product(%20sqrt(log(ut)),10))%20desc&";
        }

        return baseURL + url;
    }

    public void clearSuggestions() {
        handler.removeCallbacks(searchRunnable, null);

        // Notifies only when there was something to clear, which avoids needless observer runs.
        if (resultAdapter.getCount() > 0) {
            resultAdapter.clear();
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token to close the soft keyboard.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private String normalizeKeyword(String key) {
        try {
            // Lower-cases with the default locale and turns each space into '?'. A null key throws
            // here, is caught and logged, and null is returned.
            key = key.toLowerCase();
            key = key.replace(' ', '?');
        } catch (final Exception ex) {
            DebugLog.logWarningTag(logTag, "normalizeKeyword, ex: " + ex);
            ex.printStackTrace();
        }

        return key;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Empty values are not stored, so restoration reads null for them.
        if (keyword != null && !keyword.isEmpty()) {
            outState.putString("keyword", keyword);
        }

        outState.putBoolean("searchinfo", infoVisible);
        // Campaign source and region live in the app-wide ObbenoPrime instance, so they are saved
        // here to be put back when the activity is recreated.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(searchRunnable);
        resultAdapter.unregisterDataSetObserver(adapterObserver);
    }

    private void sendTriggerEvent() {
        String pageInfo = ":pageid:" + TrackingConstants.SEARCH_RESULTS;
        String orig = ":origin:" + TrackingConstants.SEARCH;
        String trig = ":trigger:" + trigger;
        // Uses the keyword field, which can differ from the string passed to loadResults. The
        // result has the form ":pageid:…:origin:…:trigger:…:searchkey:…:" followed by the common
        // info.
        String search = ":searchkey:" + ObbenoUtils.urlEncode(keyword);
        String config = ":" + ObbenoUtils.buildCommonInfo();
        String info = pageInfo + orig + trig + search + config;
        String uuid = ObbenoUtils.generateUuid();
        Events events = new Events(uuid, TrackingConstants.SEARCHED, info);
        AnalyticsTracker.getInstance().addEvent(events, true);
        // Resetting makes the next loadResults with no trigger set count as auto-populate.
        trigger = null;
    }

    private void sendPageEvent() {
        String pageInfo = ":pageid:" + TrackingConstants.SEARCH;
        // The origin is pageId, the page the search was opened from.
        String orig = ":origin:" + pageId;
        String config = ":" + ObbenoUtils.buildCommonInfo();
        String info = pageInfo + orig + config;
        String uuid = ObbenoUtils.generateUuid();
        Events events = new Events(uuid, TrackingConstants.PAGE_VIEWED, info);
        AnalyticsTracker.getInstance().addEvent(events, true);
    }
}
