// Stand-in for Google Play services (base client): the client the Nearby stand-in works through.
// b() connects at once; c() closes everything the Nearby stand-in opened for it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListeners);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    // Kept for the shape of the client; the stand-in never fails to connect.
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Runnable> disconnectHooks = new ArrayList<>();
    private volatile boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    /**
     * Connect: connected at once; onConnected follows on the main looper. Does nothing when
     * already connected.
     */
    public void b() {
        if (connected) {
            return;
        }
        connected = true;
        Handler main = new Handler(Looper.getMainLooper());
        for (final ConnectionCallbacks callback : callbacks) {
            main.post(() -> {
                if (connected) {
                    callback.onConnected(null);
                }
            });
        }
    }

    /**
     * Disconnect: closes the server socket, discovery and every connection made through this
     * client. No callback follows on this side.
     */
    public void c() {
        List<Runnable> hooks;
        synchronized (disconnectHooks) {
            connected = false;
            hooks = new ArrayList<>(disconnectHooks);
            disconnectHooks.clear();
        }
        for (Runnable hook : hooks) {
            hook.run();
        }
    }

    /** Reconnect. */
    public void d() {
        c();
        b();
    }

    /** Whether the client is connected. */
    public boolean e() {
        return connected;
    }

    /**
     * Runs hook once when this client next disconnects (used by the Nearby stand-in).
     */
    public void addDisconnectHook(Runnable hook) {
        synchronized (disconnectHooks) {
            disconnectHooks.add(hook);
        }
    }
}
