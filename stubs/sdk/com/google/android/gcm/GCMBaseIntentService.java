// Stand-in for the GCM client helper: an IntentService that hands a GCM intent's registration, unregistration, error or message to its subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                // An error goes straight to onError here; the real helper first retries
                // SERVICE_NOT_AVAILABLE with backoff.
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            // A deleted-messages notice also reaches onMessage here, where the real helper calls
            // onDeletedMessages.
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
