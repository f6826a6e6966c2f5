// Stand-in for Google Play services (Analytics): the tracker. It sends nothing; it logs each
// event (tag "Analytics") and prints "analytics: <category> / <action>" to standard output.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Event tracker that only logs.
 */
public class i {

    public i() {
    }

    /**
     * Sends an event built by {@link f.a}.
     */
    public void a(Map<String, String> event) {
        Log.i("Analytics", String.valueOf(event));
        System.out.println("analytics: " + event.get("category") + " / " + event.get("action"));
    }
}
