// Stand-in for Google Play services (Ads): the native content ad view. An empty frame that shows
// nothing.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context) {
        super(context);
    }
}
