/*
 * Receives GCM callbacks and hands each one to the Konotor instance for the context. Incoming
 * messages go to Konotor only when it recognizes them as its own. Errors, registration IDs and
 * unregistration IDs are always passed on.
 */
package com.obbeno.primeapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.demach.konotor.Konotor;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	public static final String TAG = GCMIntentService.class.getName();

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID"); //should be same as gcm sender id
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("gcm", "message ");
		Konotor konotorInstance = Konotor.getInstance(context);
		// Messages Konotor does not claim are only logged and otherwise dropped.
		if(konotorInstance.isKonotorMessage(intent)){
			Log.i("gcm", "konotor message ");
			konotorInstance.handleGcmOnMessage(intent);
		}
	}

	@Override
	protected void onError(Context context, String messageId) {
		Log.i("gcm", "onError");
		Konotor.getInstance(context).handleGcmOnError(messageId);
	}

	@Override
	protected void onRegistered(Context context, String messageId) {
		Log.i("gcm", "onRegistered "+messageId);
		// Unlike the other callbacks, this gets the Konotor instance from the application context
		// rather than the callback's context.
		Konotor.getInstance(getApplicationContext()).updateGcmRegistrationId(messageId);
	}

	@Override
	protected void onUnregistered(Context context, String messageId) {
		Log.i("gcm", "onUnregistered");
		Konotor.getInstance(context).handleGcmOnUnRegistered(messageId);
	}

}
