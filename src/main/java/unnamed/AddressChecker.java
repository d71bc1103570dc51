/*
 * Sends one GET request to the app's address endpoint for the given app id. Before sending, it
 * adds account info, screen size and whichever location fields the tracker reports as non-null to
 * the caller's params. The caller's RequestParams object is changed in place, and the response
 * goes straight to the caller's handler.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.obbeno.primeapp.utils.LocationTracker;

public class AddressChecker {

	private static final String logTag = AddressChecker.class.getSimpleName();

	/**
	 * One client is shared by every call, built with http port 80 and https port 443. Retries,
	 * timeouts and user agent are set again on it before each request, so those settings also
	 * apply to any later request made with it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	public static void checkAddress( String appId, RequestParams params, AsyncHttpResponseHandler handler ) {

		params.put("acct", ObbenoUtils.buildCommonInfo());
		params.put("screen",DeviceInfo.getScreenSize());
		
		// Each location field is added only when the tracker returns non-null, so the request may
		// carry anywhere from none to all four of them.
		String countryCode = LocationTracker.getCountryCode();
		if (countryCode != null)
			params.put("countrycode", countryCode);

		String locality = LocationTracker.getLocality();
		if (locality != null)
			params.put("locality", locality);
		
		String subLocality = LocationTracker.getSubLocality();
		if (subLocality != null)
			params.put("sublocality", subLocality);
		
		String adminArea = LocationTracker.getAdminArea();
		if (adminArea != null)
			params.put("adminarea", adminArea);
		
		// Runs after every param has been put, so signUrl receives the same params and URL that
		// the get below sends.
		CryptoUtil.signUrl(client, params, buildAddressUrl( appId ));
		client.setMaxRetriesAndTimeout( 4, 30000 );
		client.setResponseTimeout( 30000 );
		client.setUserAgent(ObbenoUtils.getUserAgent());
		client.get( buildAddressUrl( appId ),  params, handler );
		
		DebugLog.logWarningTag("check address", params.toString());
	}

	private static String buildAddressUrl( String appId ) {
		return "https://service.example/api/apps/" + appId;
	}

}
