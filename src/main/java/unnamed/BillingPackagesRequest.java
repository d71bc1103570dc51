/*
 * Fetches the available billing packages from the backend and passes the result on to a
 * caller-supplied delegate handler. The object registers itself as the response handler, so
 * onSuccess and onFailure run first and then forward to the delegate. A caller builds params, for
 * example with buildRequestParams, and then calls requestPackages, which stores the params and
 * delegate before sending.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;

import org.apache.http.Header;

/**
 * An AsyncHttpRequest to get the available packages from the backend
 */
public class BillingPackagesRequest extends AsyncHttpResponseHandler {

	private static final String logTag = BillingPackagesRequest.class.getSimpleName();
	private int attempt = 0;
	private AsyncHttpResponseHandler delegate;
	private RequestParams params;
	private AsyncHttpClient client;

	/**
	 * Retries and timeouts come from the app-wide ObbenoPrime settings, read once here, so later
	 * changes to them do not reach this client.
	 */
	public BillingPackagesRequest() {
		ObbenoPrime prime = ObbenoPrime.getInstance();
		client   = new AsyncHttpClient( false, 80, 443 );
		client.setUserAgent( prime.getDeviceInfo() );
		client.setMaxRetriesAndTimeout( ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout() );
		client.setResponseTimeout( ObbenoPrime.getInstance().getHttpTimeout() );
	}

	/**
	 * Both fields must be set before sendRequest runs, because the request sends this.params and
	 * the response callbacks forward to this.delegate.
	 */
	public void requestPackages( RequestParams params, AsyncHttpResponseHandler delegate ) {
		this.delegate = delegate;
		this.params = params;
		this.sendRequest();
	}

	private void sendRequest() {
		String url;
		
		url =
				"https://service.example/api/billing/" + "getpackages";
		DebugLog.logWarningTag("billingdebug", "url:"+url);
		// The URL given for signing matches the one requested below, so the signature and the
		// request refer to the same endpoint.
		CryptoUtil.signUrl(client, params, url);
		client.get("https://service.example/api/billing/" + "getpackages", this.params, this);
	}

	/**
	 * Builds a separate params object; requestPackages does not call this and uses whatever params
	 * the caller passes.
	 */
	public RequestParams buildRequestParams() {
		Configuration configuration = ObbenoPrime.getInstance().getConfiguration();
		RequestParams params = ObbenoUtils.buildDefaultParams();
		params.put( "wd", "" + DeviceInfo.getScreenWidth() );
		params.put( "ht", "" + DeviceInfo.getScreenHeight() );
		// A test IP of "-1" means none, so the param is left out. Any other value, including null,
		// is put.
		if ( ! "-1".equals(configuration.getBillingTestIP() ) ) {
			params.put( "testip", configuration.getBillingTestIP() );
		}

		String ccode = configuration.getCcode();
		// A null, empty or whitespace-only ccode is left out. For example, "  " trims to length 0
		// and is skipped.
		if ( ccode != null && ccode.trim().length() > 0 ) {
			params.put( "ccode", ccode );
		}

		return params;
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
		
		// Decodes with the platform default charset, and only to test for emptiness and to log;
		// the delegate receives the raw bytes.
		String response = new String( responseBody );
		try {
			// A body that decodes to an empty string is reported to the delegate as a failure with
			// a "no content" exception, even on a success status.
			if (!TextUtils.isEmpty(response)) {
					delegate.onSuccess(statusCode, headers, responseBody);
			}
			else{
				RuntimeException e = new RuntimeException("no content");
				delegate.onFailure( statusCode, headers, responseBody, e );
			}
		}
		catch (Exception e) {
			DebugLog.logWarningTagWithError(logTag, "", e);
			// Any exception thrown by the delegate's onSuccess is wrapped and handed to the
			// delegate's onFailure with the same status and body.
			e = new RuntimeException( e );
			delegate.onFailure(statusCode, headers, responseBody, e);
		}
		DebugLog.logWarningTag(logTag, "response:" + response);
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, byte[] errorResponse, Throwable e ) {
			delegate.onFailure( statusCode, headers, errorResponse, e );
	}

}
