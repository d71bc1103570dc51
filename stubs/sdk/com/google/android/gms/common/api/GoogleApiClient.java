// Stand-in for Google Play services: the client; connecting succeeds only once the device's Google account (one a test handed in) was picked for this app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
        }

        /**
         * Only the last callbacks and listener given are kept, while the library's builder keeps
         * every one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.connectionFailedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * The API and scope are ignored, and nothing checks that addApi was called; the library's
         * build throws IllegalArgumentException without one.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, connectionFailedListener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.connectionCallbacks = callbacks;
        this.connectionFailedListener = failedListener;
    }

    /** Reports the outcome on the main thread. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (Plus.isSignedIn()) {
                    connected = true;
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                } else if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
