package com.garlevan.callbreak.analytics;

import android.app.Application;

import com.google.android.gms.analytics.i;

/**
 * The application, holding the one analytics tracker the screens report to.
 */
public class AnalyticsApplication extends Application {

    private i tracker;

    public synchronized i getTracker() {
        if (tracker == null) {
            tracker = new i();
        }
        return tracker;
    }
}
