/*
 * Turns the install referrer extra into campaign parameters, then hands the same intent to Google
 * Analytics' campaign receiver. The referrer is URL-decoded and split into key=value pairs. Five
 * known keys are copied into ObbenoPrime: the four utm_ keys are stored under app_ names, and
 * ref_frnd keeps its own name. The stored values are then logged.
 */
package com.obbeno.primeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import unnamed.DebugLog;

public class CustomCampaignReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        DebugLog.logWarningTag("Campaign Tracker - referrer: ", referrer);
        Map<String,String> referrerMap = new HashMap();
        try {
            // The whole string is decoded before splitting. For example
            // "utm_source%3Dgoogle%26utm_medium%3Dcpc" becomes "utm_source=google&utm_medium=cpc"
            // and yields {utm_source=google, utm_medium=cpc}. A missing referrer extra makes
            // decode throw, so the map stays empty and nothing is saved.
            referrer = URLDecoder.decode(referrer,"UTF-8");
            String[] keyValuePairs = referrer.split("&");
            for (String pair : keyValuePairs) {
                // split drops trailing empty strings, so a pair like "utm_term=" has length 1 and
                // is skipped. In "a=b=c" only "b" is kept. A repeated key keeps its last value.
                String[] keyValuePair = pair.split("=");
                if (keyValuePair != null && keyValuePair.length > 1) {
                    referrerMap.put(keyValuePair[0], keyValuePair[1]);
                }
            }
        } catch(Exception ex) {
            DebugLog.logInfoWithError("Campaign Tracker - exception: ", ex);
            ex.printStackTrace();
        }
        DebugLog.logWarningTag("Campaign Tracker - referrer map: ", referrerMap.toString());
        // A key absent from the referrer causes no saveCampaignParam call for it.
        if (referrerMap != null) {
            if (referrerMap.containsKey("utm_source")) {
                String source = referrerMap.get("utm_source");
                ObbenoPrime.getInstance().saveCampaignParam("app_source", source);
            }
            if (referrerMap.containsKey("utm_campaign")) {
                String campaign = referrerMap.get("utm_campaign");
                ObbenoPrime.getInstance().saveCampaignParam("app_campaign", campaign);
            }
            if (referrerMap.containsKey("utm_medium")) {
                String medium = referrerMap.get("utm_medium");
                ObbenoPrime.getInstance().saveCampaignParam("app_medium", medium);
            }
            if (referrerMap.containsKey("utm_term")) {
                String term = referrerMap.get("utm_term");
                ObbenoPrime.getInstance().saveCampaignParam("app_term", term);
            }
            if (referrerMap.containsKey("ref_frnd")) {
                String refer_friend_id = referrerMap.get("ref_frnd");
                ObbenoPrime.getInstance().saveCampaignParam("ref_frnd", refer_friend_id);
            }
        }
        DebugLog.logWarningTag("Campaign Tracker - source: ", ObbenoPrime.getInstance().getCampaignParam("app_source"));
        DebugLog.logWarningTag("Campaign Tracker - term: ", ObbenoPrime.getInstance().getCampaignParam("app_term"));
        DebugLog.logWarningTag("Campaign Tracker - medium: ", ObbenoPrime.getInstance().getCampaignParam("app_medium"));
        DebugLog.logWarningTag("Campaign Tracker - utm: ", ObbenoPrime.getInstance().getCampaignParam("app_campaign"));
        // Runs even when parsing failed, so Analytics still receives the unchanged referrer
        // intent.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
