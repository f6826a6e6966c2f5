// Stand-in for Google Play services (Ads): the interstitial ad. It never fills, so b() stays false
// and c() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private String unitId;
    private a listener;
    private AdRequest request;

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        this.unitId = unitId;
    }

    /** Sets the listener (never called, as no ad loads). */
    public void a(a listener) {
        this.listener = listener;
    }

    /** Load: the request is kept, but it never fills. */
    public void a(AdRequest request) {
        this.request = request;
    }

    /** Whether an ad is loaded: never. */
    public boolean b() {
        return false;
    }

    /** Show: nothing is loaded, so nothing shows. */
    public void c() {
    }
}
