// Stand-in for Google Play services (Ads): the ad listener. Ads never load here, so it is never
// called.
package com.google.android.gms.ads;

public abstract class a {

    /**
     * Called when the ad is closed.
     */
    public void a() {
    }
}
