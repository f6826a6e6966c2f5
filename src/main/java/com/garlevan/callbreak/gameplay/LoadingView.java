/*
 * Shows loading progress while the game layout is computed, then moves on to the welcome screen.
 * The first landscape size the view receives starts a background task. That task fills the loading
 * activity's progress bar in steps of ten and calls GameView.setupLayout with that size halfway
 * through. When the task ends, the welcome activity starts and the loading activity finishes, so
 * the view's context must be a LoadingActivity.
 */
package com.garlevan.callbreak.gameplay;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.garlevan.callbreak.LoadingActivity;
import com.garlevan.callbreak.WelcomeActivity;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.CardPlacement;

public class LoadingView extends View {

    private int width;
    private int height;
    private boolean sizeKnown = false;
    boolean firstLoad = true;
    private Context context;

    public LoadingView(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size whose width is below its height is dropped without being stored, so loading waits
        // until a landscape size arrives.
        if (w < h) {
            Log.e("onSizeChanged", "wrong width and height " + w + " " +h);
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        sizeKnown = true;
        // Only the first accepted size starts a task; later size changes just update the stored
        // width and height.
        if (firstLoad) {
            new LoadingTask().execute(new CardPlacement(w, h, null));
            firstLoad = false;
        }
    }

    private class LoadingTask extends AsyncTask<CardPlacement, Integer, String> {

        protected String loadGame(CardPlacement ... param) {
            try {
                byte[] chunk = new byte[12 * 1024 * 1024];
                Log.e("size", ""+chunk.length);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            int w = param[0].getFirst();
            int h = param[0].getSecond();
            // Each step sleeps 100 ms, so progress reads 10 to 50 before the layout is set up and
            // 60 to 100 after it.
            for (int i = 0; i < 5; i++) {
                AppUtils.sleep(100);
                publishProgress((i + 1) * 10);
            }

            GameView.setupLayout(w, h);
            for (int i = 5; i < 10; i++) {
                AppUtils.sleep(100);
                publishProgress((i + 1) * 10);
            }
            return "Finished";
        }

        protected void onLoadingFinished(String result) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            context.startActivity(intent);
            ((LoadingActivity)context).finish();
        }

        ProgressBar progressBar;

        protected void setProgressValue(Integer ... param) {
            progressBar.setProgress(param[0]);
        }

        @Override
        protected String doInBackground(CardPlacement ... param) {
            return loadGame(param);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadingFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar is fetched on the UI thread before doInBackground runs, so every progress
            // update finds it set.
            progressBar = ((LoadingActivity)context).getProgressBar();
            System.out.println("done");
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            setProgressValue(values);
        }
    }
}
