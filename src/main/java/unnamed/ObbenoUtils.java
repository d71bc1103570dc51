/*
 * Static helpers that build the app's request identity and run small shared tasks. Default request
 * params, a query string, a referer, a user agent and a colon-delimited "common info" string are
 * built from the app singleton's configuration, its current user and device info. An HTTP client
 * is created lazily and shared. The user agent, referer, query string base, app version and HTTP
 * client are cached in static fields after their first successful build, so later configuration
 * changes do not reach them. reportIabActions joins these pieces: it builds params and common
 * info, signs them, posts a stored billing record and updates the saved user from the XML reply.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ObbenoUtils {
	/**
	 * Created once by getHttpClient and shared by every caller, including reportIabActions.
	 */
	private static AsyncHttpClient httpClient = null;
	
	/**
	 * Cached result of getUserAgent; once it is set it is never rebuilt, even if device info
	 * changes.
	 */
	private static String userAgent;
	/**
	 * Cached by getReferer and rebuilt only while empty. It has package access, so other classes
	 * in this package can clear or replace it.
	 */
	static String referer;
	/**
	 * Base of getQueryParams without the user id. The user id is appended on each call and is not
	 * stored here.
	 */
	private static String queryParams;
	/**
	 * Retry allowance for reportIabActions. It is static and only decremented in this class, so
	 * failures from every call draw on the same budget of three attempts.
	 */
	private static int retryCount = 3; 
	private static String appVersion;
	
	public static final String generateUuid() {
		String uuid;
		uuid = UUID.randomUUID().toString();
		return uuid;
	}
	
	/**
	 * Builds "key:value" pairs joined by colons, e.g. "os:<name>:osver:<ver>:source:...". Most
	 * values pass through urlEncode, so a colon inside a value becomes %3A and cannot be mistaken
	 * for a separator; uid, regionid, originsrc and the coordinates are appended raw. Any
	 * exception stops the build and returns the pairs collected so far.
	 */
	public static String buildCommonInfo(){
		StringBuilder sb = new StringBuilder();
		Configuration config = ObbenoPrime.getInstance().getConfiguration();
		try{
			ObbenoPrime.getInstance().getResources();
	
			sb.append("os:"+DeviceInfo.getOsName());
			sb.append(":osver:"+DeviceInfo.getOsVersion());
			
			// Auto-play mode and normal mode read different campaign keys for source, appstore and
			// campaign. An enabled appliance overrides only the source in both modes. If a
			// campaign param is null, urlEncode returns null and the text "null" is appended.
			if(ObbenoPrime.getInstance().isAutoPlay()){
				if(ApplianceManager.getInstance().isApplianceEnabled()){
					sb.append(":source:"+urlEncode(ApplianceManager.getInstance().getSource()));
			
				} else {
					sb.append(":source:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("app_source")));
				}
				sb.append(":appstore:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("app_medium")));
				sb.append(":campaign:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("app_campaign")));
			}else{
				if(ApplianceManager.getInstance().isApplianceEnabled()){
					sb.append(":source:"+urlEncode(ApplianceManager.getInstance().getSource()));
				} else {
					sb.append(":source:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_media_source")));
				}
				sb.append(":appstore:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_af_status")));
			 	sb.append(":campaign:"+urlEncode(ObbenoPrime.getInstance().getCampaignParam("AppsFlyer_campaign")));
			}
				
			// The origin source is stored on the first call and reused afterwards, so it keeps the
			// value from the first run even if the appliance state changes later.
			String originSrc = SharedPreferenceHelper.getString("originsrc", null);
			if(StringUtils.isEmpty(originSrc)){
				if(ApplianceManager.getInstance().isApplianceEnabled()){
					SharedPreferenceHelper.putString("originsrc", ApplianceManager.getInstance().getOriginSource());
					originSrc = ApplianceManager.getInstance().getOriginSource();
				}else{
					SharedPreferenceHelper.putString("originsrc", "playstore");
					originSrc = "playstore";
				}
			}
			sb.append(":originsrc:"+originSrc);
			sb.append(":iid:"+DeviceInfo.getInstallId() );
			sb.append(":appid:vplus_android");
			sb.append(":version:"+getAppVersion());
			sb.append(":appsessid:"+ObbenoPrime.getInstance().getSessionId());
			sb.append(":time:"+System.currentTimeMillis());
			sb.append(":net:"+urlEncode(NetworkUtil.getNetworkType()));
			sb.append(":netcode:"+urlEncode(NetworkUtil.getConnectionQuality()));
			sb.append(":netsubtype:"+urlEncode(NetworkUtil.getSubtypeName()));
			
			
			String make = DeviceInfo.getMake();
			if (!TextUtils.isEmpty(make)) {
				sb.append(":make:"+urlEncode(make));
			}
			String model = DeviceInfo.getModel();
			if (!TextUtils.isEmpty(model)) {
				sb.append(":model:"+urlEncode(model));
			}

		
			// Every pair from here on depends on the configuration. With no configuration, the
			// string ends at the model pair.
			if(config != null){
				String isNewUser = config.getNewUser();
				if (isNewUser != null) {
					// A stored "true" or "1", in any case, maps to newuser 1; any other non-null
					// value maps to 0; a null value omits the pair.
					if (isNewUser.equalsIgnoreCase("true") || isNewUser.equalsIgnoreCase("1")){
						sb.append(":newuser:1");
					} else {
						sb.append(":newuser:0");
					}
				}
				String ccode;
				if ((ccode = config.getCcode())!= null && ccode.trim().length() > 0){
					sb.append(":ccode:"+urlEncode(ccode));
				}
				String carrier;
				if ((carrier = config.getCarrier())!= null && carrier.trim().length() > 0){
					sb.append(":carrier:"+urlEncode(carrier));
				}

				String circle = config.getCircle();
				if (!TextUtils.isEmpty(circle)) {
					sb.append(":circle:"+urlEncode(circle));
				}

				String uid;
				if ((uid = ObbenoPrime.getInstance().getConfiguration().getUid())!= null && uid.trim().length() > 0){
					sb.append(":uid:"+uid);
				}
				String regionId = ObbenoPrime.getInstance().getConfiguration().getRegionId();
				// The literal text "null" is skipped as well as empty values, because the region
				// id can be stored as that string.
				if (!TextUtils.isEmpty(regionId) && ! regionId.equalsIgnoreCase("null")) {
					sb.append(":regionid:"+regionId);
				}
				// With no current user the NullPointerException is swallowed here, so both userid
				// and subscribed are left out, rather than subscribed being reported as 0.
				try{
					String userId;
					if ((userId = ObbenoPrime.getInstance().getCurrentUser().getUserId()) != null && userId.trim().length() > 0) {
						sb.append(":userid:"+urlEncode(userId));
					}
				
					if(ObbenoPrime.getInstance().getCurrentUser().isExpired()){
					 	sb.append(":subscribed:0");
					} else {
					 	sb.append(":subscribed:1");
					}
				}catch(Exception e){}
				
				if(ObbenoPrime.getInstance().getCurrentUser() != null) {
					try{
						String usertype = ObbenoPrime.getInstance().getCurrentUser().getUserType();
						if (usertype != null && usertype.trim().length() > 0) {
						 	sb.append(":usertype:" + urlEncode(usertype));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			
				try{
					if(config.getLocation() != null && !TextUtils.isEmpty(config.getUser_latitude()) && !TextUtils.isEmpty(config.getUser_longitude())){
						sb.append(":latitude:"+config.getUser_latitude()+":longitude:"+config.getUser_longitude());
					}
				}catch(Exception e){}

				try{
					// Storage location 0 reports free internal space as avspace; any other value
					// reports free external space under the different key avspacesd.
					if(config.getStorageLocation()==0){
						DebugLog.logWarningTag("storage_loc", "Phone");
						
						sb.append(":avspace:"+StorageUtil.getInternalAvailableBytes());
					}
					else{
						DebugLog.logWarningTag("storage_loc", "SD Card");
						sb.append(":avspacesd:"+StorageUtil.getExternalAvailableBytes());
					}
							
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
		} catch(Exception e){
			
			DebugLog.logWarningTag("EVENTS","Error while preparing common-info, e: " + e + "\n" + e.getMessage());
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	

	/**
	 * Same as buildParams with no extra pair.
	 */
	public final static RequestParams buildDefaultParams() {
		return buildParams(null,null);
	}
	
	/**
	 * Fills RequestParams with fixed app identifiers plus the install id, user id, rnd, region id
	 * and uid when they are available. The extra key/value pair is added only when both are
	 * non-null.
	 */
	public final static RequestParams buildParams(String key,String value) {
		RequestParams params = new RequestParams();
		try {
			ObbenoPrime.getInstance().getResources();
			params.put("appid", "vplus_android");
		
			params.put("ver", "1.1");
			params.put("appver",getAppVersion());
			params.put("aver", "5.0");
			params.put("lkey", "streamco");
			params.put("iid", DeviceInfo.getInstallId());
			try{
				String userId;
				// A missing current user throws here and is ignored, so userid and rnd are simply
				// left out. rnd is sent only together with a user id.
				if ((userId =ObbenoPrime.getInstance().getCurrentUser().getUserId())!= null){
					params.put("userid", userId);
					String rnd = ObbenoPrime.getInstance().getRnd();
					if (rnd != null && !rnd.isEmpty()) {
						params.add("rnd", rnd);
					}
				}
			} catch(Exception e){
			
			}
			
			try{
				String regionId;
				if ((regionId = ObbenoPrime.getInstance().getConfiguration().getRegionId())!= null){
					params.put("regionid", regionId);
					
				}
			} catch(Exception e){
			}
			
			String uid;
			if ((uid = ObbenoPrime.getInstance().getConfiguration().getUid())!= null){
				params.put("uid", uid);
				
			}
			// lkey is put a second time with the same value; put replaces the earlier entry rather
			// than duplicating it.
			params.put("lkey", "streamco");
			if(key != null && value != null){
				try{
					params.put(key, value);
				}catch(Exception e){}
			}
	
		} catch (Exception e){
			// Fallback after any failure in the block above. It overwrites appid, aver, ver and
			// lkey with older values but keeps any params that were already put.
			params.put("appid", "vplus_android");
			params.put("aver","3.0");
			params.put("ver","1.0");
			params.put("lkey","streamco");
		}
		return params;
	}
	
	/**
	 * Form-encodes the message as UTF-8, so spaces become "+". Returns null when encoding throws,
	 * which includes a null message.
	 */
	public static String urlEncode(String message) {
		String encodedUrlStr = null;
		try {
			encodedUrlStr = URLEncoder.encode(message,"UTF-8");
		} catch (Exception e) {
		}
		return encodedUrlStr;
	}
	
	/**
	 * Hex MD5 of the UTF-8 bytes: each byte is written as two uppercase hex digits, then the whole
	 * string is lowercased, giving 32 characters. Returns "" on any failure, including a null
	 * input.
	 */
	public final static String md5Hex(String str) {
		String md5 = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(str.getBytes("UTF-8"));
			byte[] b = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				sb.append(String.format("%02X", b[i]));
			}
			md5 = sb.toString().toLowerCase();
		} catch (Exception e) {
		}
		return md5;
	}

	/**
	 * Computes d1 minus d2 in the target unit, truncated by TimeUnit.convert. For example, d1
	 * 90,000 ms after d2 in MINUTES gives 1; swapping the arguments gives -1. Either date null
	 * gives 0.
	 */
	public static long elapsedInUnit(Date d1, Date d2, TimeUnit targetUnit) {
		long elapsed = 0;
		if (d1 != null && d2 != null) {
			elapsed = targetUnit.convert(d1.getTime() - d2.getTime(),
					TimeUnit.MILLISECONDS);
		}
		return elapsed;
	}
	/**
	 * Builds "make model os osver suffix" and URL-encodes it, so spaces are sent as "+". If that
	 * throws, it falls back to a WebView's default user agent, which must be created on a thread
	 * that can host views, and finally to "unknown_device".
	 */
	public static String getUserAgent() {
		if(userAgent!=null){
			return userAgent;
		}
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(DeviceInfo.getMake() + " ");
			sb.append(DeviceInfo.getModel() + " ");
			sb.append(DeviceInfo.getOsName() + " ");
			sb.append(DeviceInfo.getOsVersion() + " ");
			sb.append(DeviceInfo.getUserAgentSuffix());
			userAgent = ObbenoUtils.urlEncode(sb.toString());
			DebugLog.logInfo("Analytics#" + "User Agent formed: " + userAgent);
		
		}catch(Exception e){
			try{
				WebView webView = new WebView(ObbenoPrime.getInstance().getApplicationContext());
				userAgent = webView.getSettings().getUserAgentString();
			}catch(Exception ex){
				userAgent = "unknown_device";
			}
		

		}
		return userAgent;

	}
	
	private static int status = 0;
	
	public  static void registerHandler(String intent, Handler listener) {
	}
	
	public  static void unregisterHandler(String intent, Handler listener) {
	}
	
	public  static void registerActivity(String intent, Activity activity) {
	}
	
	/**
	 * Parses an HTTP request line such as "GET /path?a=1&b=2 HTTP/1.1" into {a=1, b=2}. The method
	 * and resource tokens are skipped, and the remaining tokens are taken in pairs as key then
	 * value, since '?', '=' and '&' are all delimiters.
	 */
	public static Hashtable<String, String> parseQueryParams(String request) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		StringTokenizer tokens = new StringTokenizer(request, " ");

		// First token is the method, skip.
		tokens.nextToken();

		String val = tokens.nextToken();
		StringTokenizer reqTokens = new StringTokenizer(val, "?=&");

		// First token is the requested resource.
		reqTokens.nextToken();
		while (reqTokens.hasMoreTokens()) {
			params.put(reqTokens.nextToken(), reqTokens.nextToken());
		}

		return params;
	}
	
	/**
	 * Derives the sibling file names by cutting the last three characters of mediaPath. For
	 * "/d/clip.mp4" the base is "/d/clip.", which gives clip.3gp, clip.m3u8 and clip.thumb. Each
	 * step has its own catch, so one failure does not stop the rest.
	 */
	public static void deleteClipFiles(Clip clip, String mediaPath) {
		try {
			
			//remove the file
			String base = mediaPath.substring(0, mediaPath.length() - 3);
			try{
			// The secure entry keyed "dk.<clip id>" is loaded before it is removed; any failure in
			// either call is ignored.
			StorageUtil.loadSecure("dk."+clip.getId());
			StorageUtil.removeSecure("dk."+clip.getId());
			}catch(Exception e){}
			try {
				// The database row is deleted before the files, so the clip disappears from the
				// database even if a file delete fails.
				DatabaseHelperHolder.getInstance().getHelper().getClipDao().delete(clip);
			} catch (SQLException e) {
				DebugLog.logDebugTag("util","failed to delete clip item:" + clip.getId());
			}
			
			try {
				new File(base + "3gp").delete();
			} catch (Exception e) {
			}
			try {
				new File(base + "m3u8").delete();
			} catch (Exception e) {
			}
			//remove thumbnail
			try {
				new File(base + "thumb").delete();
			} catch (Exception e) {
			}			
			 
		} catch (Exception e) {
			DebugLog.logWarningWithError("Failed to delete clip files: "
					+ mediaPath, e);
		}

	}
	
	/**
	 * Queues a custom analytics event with a string value. Errors, such as the airship not being
	 * ready, are swallowed and the event is lost.
	 */
	public static void sendCustomEvent(String eventName, String eventValue) {
		try {
			CustomEvent.Builder eventBuilder = new CustomEvent.Builder(eventName)
			.setEventValue(eventValue);

			UAirship.shared().getAnalytics().addEvent(eventBuilder.create());
		} catch (Exception e) { }
	}

	
	/**
	 * Same as sendCustomEvent but with a numeric event value.
	 */
	public static void sendCustomEventValue(String eventName, long eventValue) {
		try {
			CustomEvent.Builder eventBuilder = new CustomEvent.Builder(eventName)
			.setEventValue(eventValue);

			UAirship.shared().getAnalytics().addEvent(eventBuilder.create());
		} catch (Exception e) { }
	}
	
	/**
	 * Tries the store app's market scheme first and falls back to the web store page when no
	 * activity handles it. The second startActivity is outside the try, so an
	 * ActivityNotFoundException from it reaches the caller.
	 */
	public static void openPlayStore(String packageName, Activity activity) {
		try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
	}
	
	/**
	 * Returns -1, 0 or 1 by comparing padded strings. "1.10" becomes "   1  10" and "1.9" becomes
	 * "   1   9", so "1.10" is greater. A version with more segments sorts after its own prefix,
	 * so "1.0" versus "1.0.0" gives -1.
	 */
	public static int compareVersions(String version1, String version2) {
	    String normalisedVersion1 = normalizeVersion(version1);
	    String normalisedVersion2 = normalizeVersion(version2);
	    int res = normalisedVersion1.compareTo(normalisedVersion2);
	    if (res < 0) {
	        res = -1;
	    } else if (res > 0) {
	        res = 1;
	    } else {
	        res = 0;
	    }
	    return res;
	}
	
	private static String normalizeVersion(String input) {
	    return padSegments(input, ".", 4);
	}
	
	/**
	 * Splits on the literal separator, because Pattern.LITERAL stops "." matching any character.
	 * It right-aligns each segment to the given width with spaces; longer segments are kept whole,
	 * not truncated.
	 */
	private static String padSegments(String input, String regex, int length) {
	    String result = "";
	    String[] segments = Pattern.compile(regex, Pattern.LITERAL).split(input);
	    StringBuilder output = new StringBuilder();
	    for (String s : segments) {
	        output.append(String.format("%" + length + "s", s));
	    }
	    result = output.toString();
	    return result;
	}
	
	/**
	 * Lazily creates the shared client with the standard ports 80 and 443 and 30-second connect
	 * and response timeouts. The user agent is read once, at creation.
	 */
	public static AsyncHttpClient getHttpClient(){
		if(httpClient==null){
			   httpClient = new AsyncHttpClient(false,80,443);
			   httpClient.setUserAgent(getUserAgent());
			   httpClient.setTimeout(30000);
			   httpClient.setResponseTimeout(30000);
		}
		return httpClient;
	}
	
	/**
	 * Builds an "sn=...&uid=...&appid=...&sid=..." string, adding appver and userid when
	 * available, then ip and the user agent, which is already URL-encoded. Other values are not
	 * encoded. A failure leaves the cache empty, so the next call retries. Once built, the user id
	 * in it stays fixed even if the user changes.
	 */
	public final static String getReferer() {
		if (TextUtils.isEmpty(referer)) {
			try {
				StringBuilder sb = new StringBuilder();
				Configuration config = ObbenoPrime.getInstance().getConfiguration();
				sb.append("sn=" + config.getSn());
				sb.append("&uid=" + config.getUid());
				sb.append("&appid=" + config.getAppid());
				sb.append("&sid=" + ObbenoPrime.getInstance().getSessionId());
				try{
					sb.append("&appver="+ObbenoPrime.getInstance().getPackageManager().getPackageInfo(ObbenoPrime.getInstance().getPackageName(),0).versionName);
				}catch(Exception e){}
				User u = ObbenoPrime.getInstance().getCurrentUser();
				if (u != null) {
					sb.append("&userid=" + u.getUserId());
				}
				sb.append("&ip=" + config.getIp());
				sb.append("&ua=" + getUserAgent());

				DebugLog.logWarningTag("Analytics#","referer: " + sb);
				referer = sb.toString();
			} catch (Exception e) {
			}
		}

		return referer;
	}
	

	/**
	 * The base string is cached once built and holds the uid as it was at that time. The current
	 * user's id is appended on each call and is omitted when no user exists.
	 */
	public static String getQueryParams() {
		if (TextUtils.isEmpty(queryParams)) {
			try {
				StringBuilder sb = new StringBuilder();
				try {
					ObbenoPrime.getInstance().getResources();
					sb.append("appid=vplus_android");
					sb.append("&ver=1.1");
					sb.append("&appver="+getAppVersion());
					sb.append("&aver=5.0");
					sb.append("&lkey=streamco");
					sb.append("&iid="+DeviceInfo.getInstallId() );
					String uid;
					if ((uid = ObbenoPrime.getInstance().getConfiguration()
							.getUid()) != null) {
						sb.append("&uid=" + uid);
					}
					queryParams = new String(sb);
				} catch (Exception e) {
					// Fallback base used when building fails; being non-empty, it is cached like a
					// successful build.
					queryParams = "appid=streamco_plus";
				}
			} catch (Exception e) {
				queryParams = "appid=streamco_plus";
			}
		}

		try {
			String userId;
			if ((userId = ObbenoPrime.getInstance().getCurrentUser().getUserId()) != null) {
				return queryParams + "&userid=" + userId;
			}
		} catch (Exception e) {
		}

		return queryParams;
	}
	

	/**
	 * Formats whole seconds as [h:]mm:ss, with hours unpadded. For 3725 s: hour 1, rest 125, min
	 * 2, sec 5, giving "1:02:05"; 59 s gives "00:59". It returns null for a null clip or a
	 * duration that truncates to 0.
	 */
	public static String formatDuration(Clip clip) {
		String duration = null;
		if (clip != null) {
			StringBuilder sb = new StringBuilder();
			try {
				int time = (int) clip.getClipDuration();
				if (time != 0) {
					int hour = time / 3600;
					time = time % 3600;
					int min = time / 60;
					time = time % 60;
					int sec = time;

					if (hour > 0) {
						sb.append(hour + ":");
					}
					if (min > 9) {
						sb.append(min + ":");
					} else if (min > 0) {
						sb.append("0" + min + ":");
					} else {
						sb.append("00:");
					}
					if (sec > 9) {
						sb.append(sec);
					} else if (sec > 0) {
						sb.append("0" + sec);
					} else {
						sb.append("00");
					}

					if (sb.length() > 0) {
						duration = new String(sb);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return duration;
	}
	/**
	 * Caches the package versionName. It stays null after a failure, and the lookup is retried on
	 * later calls.
	 */
	public final static String getAppVersion() {
		if(TextUtils.isEmpty(appVersion)){
			try {
				appVersion=ObbenoPrime.getInstance().getPackageManager().getPackageInfo(ObbenoPrime.getInstance().getPackageName(),0).versionName;
			}catch (Exception e) {
				// error in getting version
			}
		}
		return appVersion;
	}
	
	/**
	 * Scales by densityDpi relative to the 160-dpi baseline and truncates. For example, 100 dp at
	 * 320 dpi gives 200 px, and 10 dp at 240 dpi gives 15 px.
	 */
	public static int dpToPixels(int dp, Context context) {
		final float dens = context.getResources().getDisplayMetrics().densityDpi;
		int px = (int) (dp * (dens / 160));
		return px;
	}

	/**
	 * Returns the first configured width that is at least the target in pixels, or the last width
	 * if none is large enough, so it relies on the list being ascending. For 200 px and {120, 240,
	 * 480} it returns 240. An empty list gives 0.
	 */
	public static int pickThumbWidth(int targetWidth, Context context, boolean isCoverThumbs) {
		int closest = 0;
		//convert this target width to px
		int px = ObbenoUtils.dpToPixels(targetWidth, context);
		int[] available;
		if(isCoverThumbs){
			available = ObbenoPrime.getInstance().getConfiguration().getAvailableCoverThumbWidths();
		}else{
			available = ObbenoPrime.getInstance().getConfiguration().getAvailableListThumbWidths();
		}
		for(int i =0 ; i < available.length; i++){
			closest = available[i];
			if(closest >= px){
				break;
			}
		}
		return closest;
	}

	/**
	 * Uses the size string the clip has for the chosen quality, and estimates one from duration
	 * when it is empty or the text "null".
	 */
	public static String getClipSize(boolean isHd,Clip clip) {
		int quality;
		if(isHd){
			quality = ObbenoPrime.getInstance().getConfiguration().getClipQualityHD(clip);
		}else{
			quality = ObbenoPrime.getInstance().getConfiguration().getClipQualitySD(clip);
		}
		String s= clip.getSize(quality);
		if(TextUtils.isEmpty(s) || s.equalsIgnoreCase("null")){
			return formatMegabytes(estimateFileSize(quality,clip));
		}
		return s;
	}
	
	/**
	 * Multiplies the configured per-quality unit by the duration, divides by 8 and adds 15%. For a
	 * unit of 1000 and 60 s: 1000*60/8 = 7500, times 1.15 gives 8625. Any failure returns 0.
	 */
	public static double estimateFileSize(int quality,Clip clip){
		double size =  0.0;
		try{
			double duration = clip.getClipDuration();
			double unit = ObbenoPrime.getInstance().getConfiguration().getFileSizeUnit(quality);
			size= unit*duration/8.0*1.15;
		}catch(Exception e){

		}
		return size;
	}
	
	/**
	 * Compares usable external storage in bytes against the parsed size. An unparsable size counts
	 * as 0, so any free space passes.
	 */
	public static boolean hasEnoughSpace(String size){
		double available = (double)Environment.getExternalStorageDirectory().getUsableSpace();
		double clipSize = parseSizeToBytes(size);
		DebugLog.logInfo(">> Available size on disk " + available);
		DebugLog.logInfo(">> File size to download " + clipSize);
		return available >  clipSize;
	}
	
	/**
	 * Accepts a number followed by GB, MB or KB in any case, using 1024-based multipliers; "250mb"
	 * gives 262,144,000. Any other suffix, or a parse failure, gives 0.
	 */
	private static double parseSizeToBytes(String size){
		double bytes = 0;
		try{
			size = size.toUpperCase();
			if (size.endsWith("GB")) {
				bytes = Double.parseDouble(size.substring(0,size.indexOf("GB"))) *1024 * 1024 * 1024;
			} else if (size.endsWith("MB")) {
				bytes = Double.parseDouble(size.substring(0,size.indexOf("MB"))) *1024 * 1024;
			} else if (size.endsWith("KB")) {
				bytes = Double.parseDouble(size.substring(0,size.indexOf("KB"))) *1024;
			}

		}catch(Exception e){
			
		}
		return bytes;
	}
	
	/**
	 * Divides by 1,048,576 and keeps one decimal, so 5,242,880 gives "5.0MB". The decimal mark
	 * follows the default locale.
	 */
	public static String formatMegabytes(double bytes){
		double mb = bytes/(1024*1024);
		String s = String.format("%.01f",mb) + "MB";
		return s;
	}
	
	/**
	 * Reads a string from the application's manifest meta-data. Returns null when the key, the
	 * meta-data bundle or the package lookup is missing.
	 */
	public final static String getMetaData(String key) {
		try {
		    ApplicationInfo ai = ObbenoPrime.getInstance().getPackageManager().getApplicationInfo(ObbenoPrime.getInstance().getPackageName(), PackageManager.GET_META_DATA);
		    if(ai.metaData != null){
		    	return ai.metaData.getString(key);
		    }
		} catch (Exception e) {
			DebugLog.logInfo("Unable to find the key in meta-data - " + key);
		}
		return null;
	}
	
	/**
	 * Broadcasts a pause command to the music service only while music is active; any error is
	 * ignored.
	 */
	public static void pauseMusic(){
		try {
			AudioManager mgr = (AudioManager) ObbenoPrime.getInstance()
					.getSystemService(Context.AUDIO_SERVICE);
			boolean isMusicPlaying = mgr.isMusicActive();
			if (isMusicPlaying) {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				ObbenoPrime.getInstance().sendBroadcast(i);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Resends a stored in-app billing record. The record is a comma-separated list of key=value
	 * pairs. action, validUntil and status are joined into one "qstring" param; every other pair
	 * becomes its own request param. For "action=buy,validUntil=9,sku=x" the result is qstring
	 * "action=buy&validUntil=9" plus sku=x. Nothing is sent when no record is stored.
	 */
	public static void reportIabActions() {
		DebugLog.logWarningTag("ObbenoUtils","initIabReportActionProcess");
		try {
			
			String iabJson = SharedPreferenceHelper.getString("iabinfo", null);
			DebugLog.logWarningTag("ObbenoUtils","initIabReportActionProcess iabData " + iabJson );
			if(!StringUtils.isEmpty(iabJson)){
				StringBuffer sb = new StringBuffer();
				RequestParams params = buildDefaultParams();
				params.put("acct", "" + ObbenoUtils.buildCommonInfo());
				String[] splitJsonData = iabJson.split(",");
				for (int i = 0; i < splitJsonData.length; i++) {
					String[] keyVale = splitJsonData[i].split("=");
					if (keyVale.length > 0) {
						if ("action".equals(keyVale[0]) || "validUntil".equals(keyVale[0]) || "status".equals(keyVale[0])) {
							sb.append("&" + keyVale[0] + "=" + keyVale[1]);
						} else {
							params.put(keyVale[0], keyVale[1]);
						}
					}
				}

				String qString = sb.toString();
				if(!StringUtils.isEmpty(qString)) {
					// Drops the leading "&" that the loop puts before every pair.
					String substring = qString.substring(1);
					if (!StringUtils.isEmpty(substring)) {
						params.put("qstring", substring);
					}
				}
				
				params.put("bpkgid", "inapp");
				params.put("gateway", "inapp");
				
				AsyncHttpClient httpClient2 = ObbenoUtils.getHttpClient();
				
				final String urlString = "https://backend.example/api/billing/reportaction";
				
				
				// Signing uses the params as they are at this point, so all params must be added
				// before this call and none after it.
				CryptoUtil.signUrl(httpClient2, params,
					urlString);
				httpClient2.post(urlString,params,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] data) {
						DebugLog.logWarningTag("ObbenoUtils","initIabReportActionProcess reportSuccess");
						// The stored record is cleared as soon as the server answers successfully,
						// before the reply is parsed, so a parse failure does not cause it to be
						// resent.
						SharedPreferenceHelper.remove("iabinfo");
						final Serializer serializer = new Persister();
						String res = new String(data);

						try {
							BillingSubscribe billingModel = serializer.read(BillingSubscribe.class, res);

							final User user = ObbenoPrime.getInstance().getCurrentUser();
							// The billing expiry must be set. Status and status info are optional;
							// failures setting them are ignored so the expiry is still saved.
							user.setBillingExpiry(billingModel.getExpiry());
							
							try {
							user.setBillingStatus(billingModel.getBstatus());
							user.setUserStatusInfo(billingModel.getStatusInfo());
							} catch(Exception e) {
							}
							try {
								DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
								ObbenoPrime.getInstance().setCurrentUser(user);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// The pager is reset only when the updated user is no longer expired.
							if(!user.isExpired()) {
								PagerController.getInstance().reset();
							}
							

						} catch (Exception e) {
							DebugLog.logWarningWithError("ObbenoUtils","failed to report", e);
						}
						
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] data, Throwable e) {
						DebugLog.logWarningTag("ObbenoUtils","initIabReportActionProcess reportFailure " + statusCode + " : " + new String(data) + " : " + e.getMessage()  );
						// The retry calls reportIabActions again, which rereads the stored record
						// and rebuilds and re-signs the params.
						retryCount--;
						DebugLog.logWarningTag("ObbenoUtils","initIabReportActionProcess retry remaining " + retryCount  );
						if(retryCount>0){
							reportIabActions();
						}
					}
				});
			}
		} catch (Exception e) {

		}
	}
	
	public static int getStatus() {
		return status;
	}
	public static void setStatus(int status) {
		ObbenoUtils.status = status;
	}
	
	/**
	 * With an appliance enabled, it removes ":8080", keeps only the path after the last media host
	 * suffix, and prefixes the appliance base URL plus its app path when that is set. Otherwise
	 * the source is returned unchanged.
	 */
	public static String rewriteCdnUrl(String src) {
		String finalUrl = src;
		if (!StringUtils.isEmpty(finalUrl)) {
			if (ApplianceManager.getInstance().isApplianceEnabled()) {
				String clipNameAndPath = finalUrl.replace(":8080", "");

				int pos = clipNameAndPath.lastIndexOf(".media.example/");
				if (pos != -1) {
					clipNameAndPath = clipNameAndPath.substring(clipNameAndPath.lastIndexOf(".media.example/") + ".media.example/".length());
				}
				String baseUrl = ApplianceManager.getInstance().getBaseUrl();
				if(!StringUtils.isEmpty(ApplianceManager.getInstance().getAppPath())) {
					baseUrl = baseUrl + ApplianceManager.getInstance().getAppPath();
				}
				finalUrl = baseUrl + clipNameAndPath;
			}
		
		}
		return finalUrl;
	}
	
	/**
	 * The Wi-Fi IP int stores the first octet in its lowest byte, so bytes are printed from low to
	 * high; 0x0101A8C0 prints as 192.168.1.1. No connection typically yields 0.0.0.0.
	 */
	public static String getDeviceIp() {
		  WifiManager wifiManager = (WifiManager) ObbenoPrime.getInstance().getSystemService(Context.WIFI_SERVICE);
		  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		  int ipAddress = wifiInfo.getIpAddress();

		  String ipAddressString;
		  ipAddressString = String.format(
				"%d.%d.%d.%d",
				ipAddress & 0xff,
				ipAddress >> 8 & 0xff,
				ipAddress >> 16 & 0xff,
				ipAddress >> 24 & 0xff);

		  
		  DebugLog.logWarningTag("ObbenoUtils ", "device ip " + ipAddressString);
		  return ipAddressString;
	}
	
	/**
	 * Returns the Wi-Fi MAC as reported by WifiInfo. Unlike getWifiSsid, errors are not caught
	 * here.
	 */
	public static String getDeviceMac() {
		  WifiManager wifiManager = (WifiManager) ObbenoPrime.getInstance().getSystemService(Context.WIFI_SERVICE);
		  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		  String macAddress = wifiInfo.getMacAddress();
		  DebugLog.logWarningTag("ObbenoUtils ", "device MAC " + macAddress);
		  return macAddress;
	}
	
	/**
	 * Returns the SSID as WifiInfo reports it, which can be quoted. Returns null on any error.
	 */
	public static String getWifiSsid(){
		try{
			WifiManager myWifiManager = (WifiManager) ObbenoPrime.getInstance().getBaseContext().getSystemService(
			Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			
			return myWifiInfo.getSSID();
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Fills the af_param slots with install id, app id, version, session and, when present, user
	 * id and uid, then sends an af_purchase event. The map is returned even if sending failed.
	 */
	public static HashMap<String, Object>  trackAppsFlyerPurchase(Context context){
		
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		try{
			
			eventValue.put("af_param_1", DeviceInfo.getInstallId());//iid
			eventValue.put("af_param_2", "vplus_android"); //appid
			eventValue.put("af_param_3",getAppVersion()); //app version
			eventValue.put("af_param_4",ObbenoPrime.getInstance().getSessionId()); //session id
			try{
				String userId = ObbenoPrime.getInstance().getCurrentUser().getUserId();
				if (!TextUtils.isEmpty(userId)) {
					eventValue.put("af_param_5",ObbenoUtils.urlEncode(userId)); //user id			
				}
			}catch(Exception e){
				//Do Nothing
			}
			
			String uid;
			if ((uid = ObbenoPrime.getInstance().getConfiguration().getUid())!= null && uid.trim().length() > 0){
				eventValue.put("af_param_6", uid); //unique id	
			}	
			
			AppsFlyerLib.trackEvent(context, "af_purchase", eventValue);
		}
		catch(Exception e)
		{}

		return eventValue;
	
	}
	
	/**
	 * Same slot scheme as the purchase event, but slots 3 and 4 carry the URL-encoded clip title
	 * and category.
	 */
	public static HashMap<String, Object>  trackAppsFlyerContentView(Context context,String category, String clipTitle) {

		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		try {
			
			eventValue.put("af_param_1", DeviceInfo.getInstallId());//iid
			eventValue.put("af_param_2", "vplus_android"); //appid
			eventValue.put("af_param_3",ObbenoUtils.urlEncode(clipTitle));
			eventValue.put("af_param_4",ObbenoUtils.urlEncode(category));
			
			try{
				String userId = ObbenoPrime.getInstance().getCurrentUser().getUserId();
				if (!TextUtils.isEmpty(userId)) {
					eventValue.put("af_param_5",ObbenoUtils.urlEncode(userId)); //user id			
				}
			}catch(Exception e){
				//Do Nothing
			}
			
			
			String uid;
			if ((uid = ObbenoPrime.getInstance().getConfiguration().getUid())!= null && uid.trim().length() > 0){
				eventValue.put("af_param_6", uid); //unique id	
			}	
			
			AppsFlyerLib.trackEvent(context, "af_content_view", eventValue);
		} catch (Exception e) {
		}

		return eventValue;

	}
	
	/**
	 * Slot 5 holds the minutes watched, which moves the user id to slot 6 and the uid to slot 7
	 * compared with the other tracking methods.
	 */
	public static HashMap<String, Object>  trackAppsFlyerVideoMins(Context context,String category, String clipTitle,long mins) {

		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		try {
			eventValue.put("af_param_1", DeviceInfo.getInstallId());//iid
			eventValue.put("af_param_2", "vplus_android"); //appid
			eventValue.put("af_param_3",ObbenoUtils.urlEncode(clipTitle));
			eventValue.put("af_param_4",ObbenoUtils.urlEncode(category));
			eventValue.put("af_param_5",mins);
			
			try{
				String userId = ObbenoPrime.getInstance().getCurrentUser().getUserId();
				if (!TextUtils.isEmpty(userId)) {
					eventValue.put("af_param_6",ObbenoUtils.urlEncode(userId)); //user id			
				}
			}catch(Exception e){
				//Do Nothing
			}
			
			
			String uid;
			if ((uid = ObbenoPrime.getInstance().getConfiguration().getUid())!= null && uid.trim().length() > 0){
				eventValue.put("af_param_7", uid); //unique id	
			}	
			
			AppsFlyerLib.trackEvent(context, "videoMins", eventValue);
			
			DebugLog.logWarningTag("Analytics##", "getVideominsEventsForAF " + eventValue.toString());
			
			
		} catch (Exception e) {
		}

		return eventValue;

	}
	
	/**
	 * The low four bits of screenLayout hold Android's size class. Values of 3 and up are the
	 * large and extra-large classes.
	 */
	public static boolean isLargeScreen() {
		return (ObbenoPrime.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & 0xf) >= 3;
	}
	
}
