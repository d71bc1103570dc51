/*
 * Fetches a bootstrap XML file named by the caller from the appliance base URL. It adds the screen
 * size to the caller's params, then sends a GET through one shared static client, with the
 * response going to the caller's handler.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class BootStrapChecker {

	private static final String logTag = BootStrapChecker.class.getSimpleName();
	/**
	 * Read once when the class loads, so any later change to the appliance base URL is not seen
	 * here.
	 */
	private static final String baseUrl = ApplianceManager.getInstance().getBaseUrl();
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	public static void checkBootStrap(String bootStrap, RequestParams params, AsyncHttpResponseHandler handler) {
		
		params.put("screen", DeviceInfo.getScreenSize());
		
		CryptoUtil.signUrl(client, params, buildBootStrapUrl(bootStrap));
				
		// Settings are reset on the shared client before every request. Retries are 2 here,
		// against 4 for the address check.
		client.setMaxRetriesAndTimeout(2, 30000);
		client.setResponseTimeout(30000);
		client.setUserAgent(ObbenoUtils.getUserAgent());
		client.get(buildBootStrapUrl(bootStrap), params, handler);
		
		DebugLog.logWarningTag(logTag+" check bootStrap address", params.toString());
	}

	/**
	 * Appends ".xml" to the name. For example, bootStrap "main" gives baseUrl + "main.xml".
	 */
	private static String buildBootStrapUrl(String bootStrap) {
		DebugLog.logInfo(logTag + " getAbsoluteUrl "
				+ baseUrl + bootStrap + ".xml");
		return baseUrl + bootStrap + ".xml";
		
	}
}
