// Stand-in for Google Play services (base client): a result that comes later. It is delivered to
// its callback on the main looper, whichever of the two is set first.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private R result;
    private boolean hasResult;
    private boolean delivered;
    private ResultCallback<R> callback;

    public synchronized void setResultCallback(ResultCallback<R> callback) {
        this.callback = callback;
        deliver();
    }

    /**
     * Sets the result; called by the stand-in services, from any thread.
     */
    public synchronized void setResult(R result) {
        if (hasResult) {
            return;
        }
        this.result = result;
        hasResult = true;
        deliver();
    }

    private void deliver() {
        if (!hasResult || callback == null || delivered) {
            return;
        }
        delivered = true;
        final ResultCallback<R> target = callback;
        final R value = result;
        new Handler(Looper.getMainLooper()).post(() -> target.onResult(value));
    }
}
