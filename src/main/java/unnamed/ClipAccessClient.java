/*
 * Requests a clip's playback data from the getclip endpoint and acts as its own response handler,
 * polling until the response carries an HLS file or an error. requestClip stores the caller's
 * callback and params and sends the first GET. onSuccess parses the XML body and then either
 * forwards success or failure to the callback, or schedules another request on the main thread
 * after the configured interval. The parameter builders make the clip query from the default
 * params, the configuration and fixed flags.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.xmlmodels.ClipAccessResponse;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * requests the streaming url for a clip, polling at the configured retry interval
 *
 */
public class ClipAccessClient extends AsyncHttpResponseHandler {

	private static final String logTag = ClipAccessClient.class.getSimpleName();
	private AsyncHttpClient apiClient;
	private AsyncHttpResponseHandler clientCallback;
	private RequestParams requestParams;
	private int retryCount = 0;
	HttpClient httpClient = new DefaultHttpClient();
	private Handler mainHandler;

	private WeakReference<VideoNewActivity> activityRef;

	/**
	 * Both constructors set up a private client with the app's user agent, retries and timeouts.
	 * They bind mainHandler to the main Looper so that retries are posted there.
	 */
	public ClipAccessClient() {
		ObbenoPrime appInstance = ObbenoPrime.getInstance();
		apiClient = new AsyncHttpClient(false, 80, 443);
		apiClient.setUserAgent(appInstance.getDeviceInfo());
		apiClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
		apiClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public ClipAccessClient(VideoNewActivity activity) {
		ObbenoPrime appInstance = ObbenoPrime.getInstance();
		apiClient = new AsyncHttpClient(false, 80, 443);
		apiClient.setUserAgent(appInstance.getDeviceInfo());
		apiClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
		apiClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
		mainHandler = new Handler(Looper.getMainLooper());
		activityRef = new WeakReference<VideoNewActivity>(activity);

	}

	/**
	 * The callback receives the final outcome: the raw body on success, or a failure after an
	 * error field, used-up retries or a transport error.
	 */
	public void requestClip(RequestParams params, AsyncHttpResponseHandler clientCallback) {
		this.clientCallback = clientCallback;
		this.requestParams = params;
		sendClipRequest();
	}

	public String fetchClipBody(RequestParams params) throws Exception {
		String url = "https://apphost.example/api/wapi/getclip";
		String requestUrl = url + "?" + params.toString();
		// signUrl is given the full URL, including its query, and what it returns is appended
		// after an ampersand.
		String urlWithSecret = CryptoUtil.signUrl(SharedHttpClient.getClient(), null, requestUrl);
		requestUrl += "&" + urlWithSecret;
		final StringBuffer body = new StringBuffer();
		SharedHttpClient.postRequest(requestUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    body.append(new String(responseBody, "utf-8"));
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logWarningTag(logTag, "WAPI failed: " + statusCode);
            }
        });
		return body.toString();
	}

	private void sendClipRequest() {
		String url = "https://apphost.example/api/wapi/getclip";
		// The return value is not used. The request goes out with requestParams after they have
		// been passed to signUrl.
		CryptoUtil.signUrl(apiClient, requestParams, url);
		apiClient.get(url, requestParams, this);
	}

	public RequestParams createClipParams(String videoId) {
		RequestParams params = buildClipParams(videoId);
		params.add("abrs", "t");
		params.add("frm", "tool");
		params.add("drm", "t");
		return params;
	}

	private RequestParams buildClipParams(String videoId) {
		Configuration configuration = ObbenoPrime.getInstance().getConfiguration();
		RequestParams params = ObbenoUtils.buildDefaultParams();
		params.add("cid", videoId);
		try {
			// Any failure while reading the value from the configuration, such as a null
			// configuration, falls back to the fixed value.
			params.add("sn", configuration.getSn());
		} catch (Exception e) {
			params.add("sn", "2931");
		}
		params.add("f", "6");
		params.add("ua", ObbenoUtils.getUserAgent());
		return params;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		String res = new String(responseBody);
		Serializer serX = new Persister();
		try {
			ClipAccessResponse access = serX.read(ClipAccessResponse.class, res);

			// An error field takes priority over an HLS file: if both are set, the callback gets a
			// failure.
			if (!TextUtils.isEmpty(access.getError())) {
				Exception e = new RuntimeException("Error");
				clientCallback.onFailure(statusCode, headers, responseBody, e);
				return;
			} else if (!TextUtils.isEmpty(access.getHlsfile())) {
				DebugLog.logWarningTag(logTag, "hls found");
				clientCallback.onSuccess(statusCode, headers, responseBody);
				return;
			}
		} catch (Exception e) {
			DebugLog.logDebugTag(logTag, "wapi failure: " + res);
			// an unparsable response stops further retries
			retryCount = 5;
		}
		DebugLog.logWarningTag(logTag, "response:" + res);

		// The count starts at 0 and rises by one per retry, so the sixth response without an HLS
		// file fails. Counts 0 to 4 schedule retries 1 to 5, and at 5 the callback gets
		// MaxRetriesReached. A parse failure comes straight here because it forces the count to 5.
		if (retryCount >= 5) {
			DebugLog.logWarningTag(logTag, "max retry reached");
			Exception e = new RuntimeException("MaxRetriesReached");
			clientCallback.onFailure(statusCode, headers, responseBody, e);
			// fail with max retry error
		} else {
			// retry again after interval
			DebugLog.logWarningTag(logTag, "retrying count:" + retryCount);

			retryCount++;
			// The configured interval is a whole number of seconds parsed from a string, so 3
			// gives a 3000 ms delay. A non-numeric value makes parseLong throw out of this
			// callback.
			long interval = Long.parseLong(ObbenoPrime.getInstance().getConfiguration().getLiveTranscodingRetryInterval());
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendClipRequest();
				}
			}, 1000 * interval);

		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Transport failures are forwarded at once, without retrying.
		clientCallback.onFailure(statusCode, headers, responseBody, error);
	}
}
