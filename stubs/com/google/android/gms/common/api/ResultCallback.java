// Stand-in for Google Play services (base client): receives a PendingResult on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
