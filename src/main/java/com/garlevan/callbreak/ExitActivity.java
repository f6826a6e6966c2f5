/*
 * Shows the exit confirmation screen: a native ad view is placed at the top of the layout, the
 * message text is anchored below it, and the stored background is applied. No only closes this
 * screen. Yes sends an analytics event when a tracker exists, then finishes both the welcome
 * screen and this one.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlevan.callbreak.game.AppUtils;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.analytics.f;

/**
 * Activity for showing exit screen
 */
public class ExitActivity extends Activity {

    //View references
    private RelativeLayout layout;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);

        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;
        NativeContentAdView adView = AppUtils.getNativeAdView(this);
        // The id lets messageView be positioned BELOW the ad by the rule added further down.
        adView.setId(R.id.reservedAdViewId);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_VERTICAL);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.topMargin = width/10;
        // The top margin is a tenth of the screen width. The side margins are 20 times the density
        // truncated to int, so a density of 2.75 gives 2 × 20 = 40 px.
        adParams.leftMargin = adParams.rightMargin = ((int)density)*20;
        adView.setLayoutParams(adParams);

        layout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // A view can have only one parent, so the ad view is detached from any earlier parent
        // before addView. When it has no parent, getParent returns null, and the resulting
        // exception is swallowed.
        try{((ViewGroup)adView.getParent()).removeView(adView);} catch (Exception ignored){}
        layout.addView(adView);

        String background = Prefs.getString(this, "background", "blue");
        int resId = getResources().getIdentifier(background, "drawable", getPackageName());
        layout.setBackgroundResource(resId);

        messageView = (TextView)findViewById(R.id.messageView);
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)messageView.getLayoutParams();
        textParams.addRule(RelativeLayout.BELOW, R.id.reservedAdViewId);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        textParams.topMargin = textParams.bottomMargin = ((int)density)*10;
        messageView.setLayoutParams(textParams);
    }

    //Event handler for No button click
    public void onNoClicked(View v){
        finish();
    }

    //Event handler for Yes button click
    public void onYesClicked(View v){

        if (AppUtils.tracker != null) {
            AppUtils.tracker.a(new f.a()
                    .a("Action")
                    .b("Back")
                    .a());
        }

        // Finishing the welcome screen as well keeps the app from returning to it once this screen
        // closes.
        WelcomeActivity.instance.finish();
        finish();
    }
}
