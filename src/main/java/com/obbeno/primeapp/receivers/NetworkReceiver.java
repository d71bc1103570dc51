/*
 * On every broadcast it receives, logs the call and asks the DownloadManager singleton to
 * re-evaluate its download state. The intent's action and extras are ignored.
 */
package com.obbeno.primeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DebugLog;
import unnamed.DownloadManager;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logWarningTag(TAG, "onReceive");
        DownloadManager.getInstance().updateDownloadState();
    }
}
