/*
 * Reports network state for tracking and file naming. getConnectionQuality is the one place that
 * refreshes the static connectionTypeName and subtypeName fields; the plain getters return
 * whatever the last call left there, and getNetworkType() refreshes before reading. Quality comes
 * from an appliance override when one is enabled. Otherwise it comes from the active network's
 * mobile subtype, mapped to 2G, 3G or 4G labels.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.util.UUID;

public class NetworkUtil {

	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NONE = 0;
	private static String connectionTypeName = "";
	private static String connectionQuality = "";
	private static String subtypeName = "";

	public static int getNetworkType(Context context) {
		// Maps the active network to TYPE_WIFI or TYPE_MOBILE. Ethernet, other types and having no
		// network all give TYPE_NONE.
		int status = TYPE_NONE;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				status = TYPE_WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				status = TYPE_MOBILE;
			}
		}
		return status;
	}

	public static boolean isNetworkAvailable() {
		boolean status = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) ObbenoPrime
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();

			if (networks != null) {
				// True once any network, not only the active one, is connected or still
				// connecting. A missing manager or network list gives false.
				for (int i = 0; i < networks.length; i++)
					if (networks[i].getState() == NetworkInfo.State.CONNECTED
							|| networks[i].getState() == NetworkInfo.State.CONNECTING) {
						status = true;
						break;
					}
			}
		}

		return status;
	}

	public static String getFileNameFromUrl(String url) {
		String fileName;
		int endIndex = url.lastIndexOf('?');
		if (endIndex > 1) {
			fileName = url.substring(url.lastIndexOf('/', endIndex) + 1, endIndex);
		} else {
			fileName = url.substring(url.lastIndexOf('/') + 1);
		}
		// if fileName is null, then return some random value.
		if (fileName == null || "".equals(fileName.trim())) {
			return UUID.randomUUID().toString();
		}
		return fileName;
	}

	
	public static final String getConnectionQuality(){

		// An enabled appliance with a type short-circuits everything, as does the offline return
		// below. Both leave connectionTypeName and subtypeName as the previous call set them.
		if(ApplianceManager.getInstance().isApplianceEnabled() &&
				!StringUtils.isEmpty(ApplianceManager.getInstance().getApplianceType())){
			return ApplianceManager.getInstance().getApplianceType();
		}
		
		ConnectivityManager connectivityManager = (ConnectivityManager) ObbenoPrime.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return TrackingConstants.OFFLINE;
		}

		int type = info.getType();
		if (type == ConnectivityManager.TYPE_WIFI) {
			connectionTypeName = "wifi";
			// The switch below assigns connectionQuality in every branch, so this value is
			// replaced before it is returned.
			connectionQuality = TrackingConstants.WIFI;
		} else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
			connectionTypeName = "bluetooth";
		} else if (type == ConnectivityManager.TYPE_DUMMY) {
			connectionTypeName = "dummy_proto_device";
		} else if (type == ConnectivityManager.TYPE_ETHERNET) {
			connectionTypeName = "ethernet";
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			connectionTypeName = "mobile";
		} else if (type == ConnectivityManager.TYPE_MOBILE_DUN) {
			connectionTypeName = "mobile_dun";
		} else if (type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
			connectionTypeName = "mobile_high_priority";
		} else if (type == ConnectivityManager.TYPE_MOBILE_MMS) {
			connectionTypeName = "mobile_mms";
		} else if (type == ConnectivityManager.TYPE_MOBILE_SUPL) {
			connectionTypeName = "mobile_supl";
		} else if (type == ConnectivityManager.TYPE_WIMAX) {
			connectionTypeName = "wimax";
		} else {
			connectionTypeName = "unknown";

		}

		subtypeName = info.getSubtypeName();
		int subType = info.getSubtype();
		// Subtypes are grouped by radio generation. Any subtype not listed, such as
		// NETWORK_TYPE_UNKNOWN, goes to the default branch.
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		{
			connectionQuality = TrackingConstants.NET_2G;
		}
			break;

		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		{
			connectionQuality = TrackingConstants.NET_3G;
		}
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		{
			connectionQuality = TrackingConstants.NET_4G;
		}
			break;

		default: {
			// A null subtype name becomes the text "null", which is not empty. Only an empty name
			// on a wifi connection falls back to "wifi".
			connectionQuality = "" + info.getSubtypeName();

			if (StringUtils.isEmpty(connectionQuality)
					&& !StringUtils.isEmpty(connectionTypeName)
					&& connectionTypeName.equalsIgnoreCase("wifi")) {
				connectionQuality = "wifi";
			}
		}
			break;
		}

		return connectionQuality;
	}

	/**
	 * The connection type name, refreshed first (only getConnectionQuality sets it).
	 */
	public static String getNetworkType() {
		getConnectionQuality();
		return connectionTypeName;
	}

	public static final String getConnectionTypeName(){
		return connectionTypeName;
	}
	public static final String getSubtypeName(){
		return subtypeName;
	}

}
