/*
 * Hosts a GameView and connects it to the activity. setupViews applies the background and the
 * stored sound setting, restores a saved game, and creates a Handler that shows toasts. onPause,
 * onStop and onDestroy set the view's stop state to 2 unless exiting, and onResume resets it to 0.
 * Back press offers save-and-exit, exit or cancel; both exit choices end in stopGameThread, which
 * sets exiting so the later lifecycle callbacks skip state 2. showHandDialog collects a bid from 1
 * to 8 and passes it to gameView.submitBid.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

/**
 * Activity for handling game play
 */
public class GameActivity extends Activity {

    //View references
    private GameView gameView;
    private AdView adView;
    private ToggleButton soundToggle;

    //Used for tracking game specific events
    protected i tracker;

    //Set once the game thread is being stopped on exit
    private boolean exiting = false;
    /**
     * onCreate reads this flag only; when it is true, setupViews never runs, so gameView,
     * soundToggle and handler are not assigned there.
     */
    protected boolean skipSetup = false;

    /**
     * Messages with what == 3 carry a String in obj, which is shown as a short toast at the top of
     * the screen. Every message returns true, so others are consumed with no effect.
     */
    public Handler handler;

    private void saveGame(){
        gameView.saveGame();
    }

    public void setupViews(){
        gameView = (GameView)findViewById(R.id.gameViewActivity);
        soundToggle = (ToggleButton)findViewById(R.id.toggleButton);
        FrameLayout mainLayout = (FrameLayout)findViewById(R.id.gameActivityLayout);
        String background = Prefs.getString(this, "background", "blue");
        int resId = getResources().getIdentifier(background, "drawable", getPackageName());
        mainLayout.setBackgroundResource(resId);

        int gamesPlayed = Prefs.getInteger(this, GameStatsActivity.totalKey, 0);

        // The interstitial is prepared only once at least 10 games are counted and handsPlayed
        // equals handsPerGame - 1, the last hand.
        if (gamesPlayed >= 10 && GameView.getGameHolder().handsPlayed == GameView.getGameHolder().handsPerGame-1)
             AppUtils.initInterstitial(this);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 3){
                    Toast toast = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }

                return true;
            }
        });
        tracker = ((AnalyticsApplication)getApplication()).getTracker();

        // Sound is stored as the strings "true" or "false"; any value other than "true" mutes the
        // game and checks the toggle, so a checked toggle means sound off.
        String soundOn = Prefs.getString(this, SettingsActivity.soundKey,"true");
        if(soundOn.equals("true"))
            gameView.getGameHolder().setSoundOn(true);
        else {
            gameView.getGameHolder().setSoundOn(false);
            soundToggle.setChecked(true);
        }
        // The saved game is loaded only after the sound state has been applied to the game holder.
        if(gameView.hasSavedGame())
            gameView.loadGame();

    }

    /**
     * Sets stop state 1 and polls every 50 ms, blocking the caller until the game thread is
     * WAITING or TERMINATED. A waiting thread is then interrupted to wake it, and the state
     * returns to 0. exiting is set first so that onPause, onStop and onDestroy, which follow the
     * finish, leave the state alone.
     */
    public void stopGameThread(){
        exiting = true;
        gameView.setWaitingOnStop(1);
        while(gameView.thread.getState() != Thread.State.WAITING
                && gameView.thread.getState() != Thread.State.TERMINATED){
            //Wait for the thread to stop
            AppUtils.sleep(50);
        }

        if(gameView.thread.getState() == Thread.State.WAITING)
            gameView.thread.interrupt();
        gameView.setWaitingOnStop(0);
    }

    public void showHandDialog(){
        final Dialog dialog = new Dialog(this);
        // Because the dialog can't be cancelled, the only way out is OK, so a bid is always
        // submitted.
        dialog.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.user_hand_dialog_input, (ViewGroup) findViewById(R.id.user_input_dialog));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        final SeekBar seekBar = (SeekBar)dialog.findViewById(R.id.seekbar);
        final TextView handView = (TextView) dialog.findViewById(R.id.hand_view);
        final Button button = (Button)dialog.findViewById(R.id.ok_button);

        // Progress runs 0 to 7 and the label shows progress + 1, so bids range from 1 to 8; the
        // initial "1" matches progress 0.
        seekBar.setMax(7);
        seekBar.setProgress(0);
        handView.setText("1");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                handView.setText("" + (progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bid is parsed back from the label text, which always holds progress + 1.
                dialog.dismiss();
                gameView.submitBid(
                        Integer.valueOf(handView.getText().toString()));
            }
        });

        WelcomeActivity.buttonEffect(button);

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.show();

    }

    /**
     * Calls Activity's default back handling directly, so the confirmation dialog in onBackPressed
     * is bypassed, then releases the game view.
     */
    public void leaveGame(){
        super.onBackPressed();
        gameView.release();
    }

    @Override
    public void onBackPressed() {

        // Neutral saves the game before leaving; positive leaves without saving. Any other button
        // returns early, though negative has no listener attached. Each leaving path logs its own
        // analytics event when a tracker exists.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which == Dialog.BUTTON_NEUTRAL){
                    saveGame();
                    if (tracker != null) {
                        tracker.a(new f.a()
                                .a("Action")
                                .b("Game Saved")
                                .a());
                    }
                }else if(which == Dialog.BUTTON_POSITIVE){
                    if (tracker != null) {
                        tracker.a(new f.a()
                                .a("Action")
                                .b("Game Exited")
                                .a());
                    }
                }else return;
                // GameActivity.super is needed inside the anonymous listener to reach Activity's
                // back handling rather than this override, which would show the dialog again.
                GameActivity.super.onBackPressed();
                stopGameThread();
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.saveAndExitString))
                .setCancelable(true)
                .setNeutralButton(getString(R.string.saveAndExit), listener)
                .setPositiveButton(getString(R.string.exit), listener)
                .setNegativeButton(getString(R.string.neutral), null)
                .setOnCancelListener(null)
                .show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and views are set up only while skipSetup is still false.
        if(!skipSetup) {
            setContentView(R.layout.game_activity);
            setupViews();
        }
    }

    @Override
    public void onDestroy() {
        // State 2 is skipped once stopGameThread has set exiting, so it can't overwrite the reset
        // to 0 done there.
        if(!exiting)
            gameView.setWaitingOnStop(2);

        if(adView != null)
            adView.c();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(!exiting)
            gameView.setWaitingOnStop(2);

        if(adView != null)
            adView.b();

        super.onPause();
    }

    @Override
    public void onResume() {
        gameView.setWaitingOnStop(0);
        super.onResume();
        if(adView != null)
            adView.a();
    }

    @Override
    protected void onStop() {
        if(!exiting)
            gameView.setWaitingOnStop(2);
        super.onStop();
        // release runs on every stop, after the superclass handling.
        gameView.release();
    }

    //Event handler for showing game stats
    public void showStatsDialogBox(View view){

        final Dialog dialog = new Dialog(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.game_stats_dialog, (ViewGroup) findViewById(R.id.dialog));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        // The table is filled by the same builder that GameStatsActivity provides.
        GameStatsActivity.buildTotalsTable((TableLayout) dialog.findViewById(R.id.score_table), this);

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.show();
    }

    //Event handler for changing sound state
    public void togglesound(View view){

        String sound;

        // The toast goes through handler as message 3. The new state is stored in the same
        // "true"/"false" string form that setupViews reads back.
        if(gameView.getGameHolder().soundEnabled){
            handler.obtainMessage(3, getString(R.string.soundOff)).sendToTarget();
            gameView.getGameHolder().setSoundOn(false);
            sound = "false";
        }
        else{
            handler.obtainMessage(3, getString(R.string.soundOn)).sendToTarget();
            gameView.getGameHolder().setSoundOn(true);
            sound = "true";
        }

        Prefs.putString(this, SettingsActivity.soundKey, sound);

    }
}
