// Stand-in for Google Play services (Ads): an ad request. It carries nothing; no request ever fills.
package com.google.android.gms.ads;

public class AdRequest {

    public AdRequest() {
    }
}
