// Stand-in for the Konotor support-chat SDK: keeps the GCM messages, registration id and error it is handed.
package com.demach.konotor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Konotor {
    /** A Konotor push names Konotor in this extra. */
    public static final String EXTRA_SOURCE = "source";
    private static Konotor instance;

    private final List<Intent> messages = new ArrayList<Intent>();
    private String registrationId;
    private String gcmError;

    public static synchronized Konotor getInstance(Context context) {
        if (instance == null) {
            instance = new Konotor();
        }
        return instance;
    }

    public boolean isKonotorMessage(Intent intent) {
        return "konotor".equals(intent.getStringExtra(EXTRA_SOURCE));
    }

    public synchronized void handleGcmOnMessage(Intent intent) {
        messages.add(intent);
    }

    public synchronized void handleGcmOnError(String error) {
        this.gcmError = error;
    }

    public synchronized void updateGcmRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public synchronized void handleGcmOnUnRegistered(String unregistered) {
        this.registrationId = null;
    }

    public synchronized List<Intent> getMessages() {
        return new ArrayList<Intent>(messages);
    }

    public synchronized String getRegistrationId() {
        return registrationId;
    }

    public synchronized String getGcmError() {
        return gcmError;
    }
}
