/*
 * Shows the loading screen: sets up AppUtils, inflates the loading layout, paints the saved
 * background choice onto the LoadingView, and keeps the progress bar for getProgressBar.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.gameplay.LoadingView;

public class LoadingActivity extends Activity {
    private ProgressBar mProgressBar;

    /**
     * Returns null until onCreate has run.
     */
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
    @Override
    protected void onCreate(Bundle b) {
  	  super.onCreate(b);
      // AppUtils is set up before setContentView, so it is ready by the time the layout,
      // LoadingView included, is inflated.
      AppUtils.setResources(getResources());
      AppUtils.initialize(this);
      setContentView(R.layout.loadinglayout);
      LoadingView view = (LoadingView) findViewById(R.id.loadingview);
      String back = Prefs.getString(this, "background", "blue");
      view.setBackgroundResource(getResources().getIdentifier(back, "drawable", getPackageName()));
      mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }
  

}
