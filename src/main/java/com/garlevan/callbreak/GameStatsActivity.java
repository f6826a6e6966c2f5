/*
 * Builds the score screen from the round scores in GameView's shared game holder, where each round
 * holds one int per seat in tenths. Unless skipSetup is set, onCreate runs initViews once.
 * initViews fills the round-by-round table and compares seat 0's total with the other three to
 * choose WIN, DRAW or LOSE. Only when the game is over does it update the stored win streak and
 * result counts, possibly offer a rating, share or interstitial step, and loop a result sound.
 * That sound's stream id is kept so the back, pause, stop and destroy handlers can stop it, and
 * while the game still runs, back and continue return to GameActivity.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.GameState;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Score screen shown between rounds and at game end. The game counts as over once the holder's
 * handsPlayed has reached handsPerGame.
 */
public class GameStatsActivity extends Activity {
    /**
     * The result strings double as Prefs keys: recordGameStats counts games under lastResult, so
     * each of these names its own counter.
     */
    public static String winResult = "WIN";
    public static String loseResult = "LOSE";
    public static String drawResult = "DRAW";
    /**
     * Key of the count of finished games, raised once for every recorded result alongside the
     * per-result counter.
     */
    public static String totalKey = "TOTAL";
    /**
     * Key of the current win streak: raised on a WIN at game end and set back to 0 on a DRAW or
     * LOSE.
     */
    public static String consecutiveWinsKey = "CONSECUTIVE_WINS";

    /**
     * Set in initViews from the holder's hand counts; it decides which views are shown, whether
     * stats are recorded, and where back and continue lead.
     */
    protected boolean isGameOver = false;
    /**
     * Empty until initViews sets it to winResult, drawResult or loseResult; recordGameStats uses
     * it as a Prefs key.
     */
    protected String lastResult = "";
    protected LinearLayout buttonsLayout;
    protected Button continueButton;
    protected AdView adView;
    protected i tracker;
    // -1 while no result sound is playing
    protected int soundStreamId = -1;
    /**
     * When true, onCreate sets no content view and skips initViews, so it must be set before
     * onCreate runs and the views set up elsewhere.
     */
    protected boolean skipSetup = false; 

    /**
     * Builds a header row of round numbers and one row per player, in seat order 0 to 3. Scores
     * are stored as integer tenths and shown divided by 10, so a stored 32 shows as "3.2". Returns
     * the raw, unscaled totals. The players list must hold at least four names, and each scores
     * entry needs at least four ints; otherwise get() throws.
     */
    public static int[] buildScoreTable(TableLayout scoreTable, Activity activity) {
    	List<String> players = new ArrayList<String>();
    	// When isConnected() is true, the network player names are used instead of the fixed local
    	// labels.
    	if (NearbyManager.getInstance().isConnected())
    		players = NearbyManager.getInstance().getPlayerNames();
    	else {
	    	players.add("You");
	        players.add(activity.getString(R.string.playerLeft));
	        players.add(activity.getString(R.string.playerTop));
	        players.add(activity.getString(R.string.playerRight));
    	}

        int[] totals = new int[4];

        TableRow headerRow = new TableRow(activity);
        TextView tv = AppUtils.createLabel(activity);
        tv.setText("Round");
        headerRow.addView(tv);
        // One header column per stored round, numbered from 1: with three rounds the header reads
        // Round, 1, 2, 3, Total.
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            tv = AppUtils.createLabel(activity);
            tv.setText("" + (i + 1));
            headerRow.addView(tv);
        }
        tv = AppUtils.createLabel(activity);
        tv.setText("Total");
        headerRow.addView(tv);
        scoreTable.addView(headerRow);

        TableRow row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(0));
        row.addView(tv);
        int total = 0;
        // Seat 0's row: each round cell turns red when the stored value is below zero, and the
        // running sum feeds both the Total cell and totals[0]. Rounds 32, -15 and 41 show 3.2,
        // -1.5 in red and 4.1, with a sum of 58 shown as 5.8.
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            tv = AppUtils.createLabel(activity);
            if (GameView.getGameHolder().scores.get(i)[0] < 0) {
                tv.setTextColor(Color.RED);
            }
            tv.setText("" + (GameView.getGameHolder().scores.get(i)[0]) / 10d);
            total += GameView.getGameHolder().scores.get(i)[0];
            row.addView(tv);
        }
        tv = AppUtils.createLabel(activity);
        totals[0] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        // Seats 1 to 3 repeat the same steps, each reading its own index of every scores entry.
        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(1));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            tv = AppUtils.createLabel(activity);
            if (GameView.getGameHolder().scores.get(i)[1] < 0) {
                tv.setTextColor(Color.RED);
            }
            tv.setText("" + (GameView.getGameHolder().scores.get(i)[1]) / 10d);
            total += GameView.getGameHolder().scores.get(i)[1];
            row.addView(tv);
        }
        tv = AppUtils.createLabel(activity);
        totals[1] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(2));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            tv = AppUtils.createLabel(activity);
            if (GameView.getGameHolder().scores.get(i)[2] < 0) {
                tv.setTextColor(Color.RED);
            }
            tv.setText("" + (GameView.getGameHolder().scores.get(i)[2]) / 10d);
            total += GameView.getGameHolder().scores.get(i)[2];
            row.addView(tv);
        }
        tv = AppUtils.createLabel(activity);
        totals[2] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(3));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            tv = AppUtils.createLabel(activity);
            if (GameView.getGameHolder().scores.get(i)[3] < 0) {
                tv.setTextColor(Color.RED);
            }
            tv.setText("" + (GameView.getGameHolder().scores.get(i)[3]) / 10d);
            total += GameView.getGameHolder().scores.get(i)[3];
            row.addView(tv);
        }
        tv = AppUtils.createLabel(activity);
        totals[3] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);
        return totals;
    }

    /**
     * Uses the same names and sums as buildScoreTable but shows only a Player and a Total column,
     * with no red marking; it returns the raw totals in tenths and needs the same four names and
     * four ints per round.
     */
    public static int[] buildTotalsTable(TableLayout scoreTable, Activity activity) {
        List<String> players = new ArrayList<String>();
        if (NearbyManager.getInstance().isConnected())
            players = NearbyManager.getInstance().getPlayerNames();
        else {
            players.add("You");
            players.add(activity.getString(R.string.playerLeft));
            players.add(activity.getString(R.string.playerTop));
            players.add(activity.getString(R.string.playerRight));
        }
        int[] totals = new int[4];

        TableRow headerRow = new TableRow(activity);
        TextView tv = AppUtils.createLabel(activity);
        tv.setText("   Player   ");
        headerRow.addView(tv);
        tv = AppUtils.createLabel(activity);
        tv.setText("   Total   ");
        headerRow.addView(tv);
        scoreTable.addView(headerRow);

        TableRow row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(0));
        row.addView(tv);
        int total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            total += GameView.getGameHolder().scores.get(i)[0];
        }
        tv = AppUtils.createLabel(activity);
        totals[0] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(1));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            total += GameView.getGameHolder().scores.get(i)[1];
        }
        tv = AppUtils.createLabel(activity);
        totals[1] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(2));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            total += GameView.getGameHolder().scores.get(i)[2];
        }
        tv = AppUtils.createLabel(activity);
        totals[2] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);

        row = new TableRow(activity);
        tv = AppUtils.createLabel(activity);
        tv.setText(players.get(3));
        row.addView(tv);
        total = 0;
        for (int i = 0; i < GameView.getGameHolder().scores.size(); i++) {
            total += GameView.getGameHolder().scores.get(i)[3];
        }
        tv = AppUtils.createLabel(activity);
        totals[3] = total;
        tv.setText("" + (total / 10d));
        row.addView(tv);
        scoreTable.addView(row);
        return totals;
    }

    protected void initViews() {
        // AppUtils gets the resources and this context before any of its helpers below are called.
        AppUtils.setResources(getResources());
        AppUtils.initialize(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gamestatsLayout);
        // The saved background name defaults to blue and is resolved by name to a drawable id;
        // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0) leaves no
        // background.
        String back = Prefs.getString(this, "background", "blue");
        layout.setBackgroundResource(getResources()
                .getIdentifier(back, "drawable", getPackageName()));

        adView = (AdView) findViewById(R.id.adViewStats);
        adView.a(AppUtils.buildAdRequest());

        tracker = ((AnalyticsApplication) getApplication()).getTracker();

        buttonsLayout = (LinearLayout) findViewById(R.id.linearLayoutButtons);
        continueButton = (Button) findViewById(R.id.continue_button);
        WelcomeActivity.buttonEffect(continueButton);
        WelcomeActivity.buttonEffect(findViewById(R.id.new_game_button));
        WelcomeActivity.buttonEffect(findViewById(R.id.main_menu_button));
        if (GameView.getGameHolder().handsPlayed >= GameView.getGameHolder().handsPerGame) {
            isGameOver = true;
        }
        TableLayout tbl = (TableLayout) findViewById(R.id.score_table);
        int[] totals = buildScoreTable(tbl, this);
        String text = getString(R.string.wonString);
        // Seat 0 wins only when its total is strictly above all three others; equalling the best
        // without beating it is a draw, and anything lower is a loss. Totals 40, 40, 20, 10 give
        // DRAW, and 30, 40, 20, 10 give LOSE; on a win, text keeps wonString.
        if (!(totals[0] > totals[1] && totals[0] > totals[2] && totals[0] > totals[3])) {
            if (totals[0] >= totals[1] && totals[0] >= totals[2]
                    && totals[0] >= totals[3]) {
                text = getString(R.string.drawString);
                lastResult = drawResult;
            } else {
                text = getString(R.string.lostString);
                lastResult = loseResult;
            }
        } else {
            lastResult = winResult;
        }
        if (isGameOver) {
            boolean ratedApp = false;
            boolean shareDialogShown = false;
            // The streak and prompts are touched only at game end: a win raises the stored streak,
            // and any other result clears it to 0.
            if (lastResult.equals(winResult)) {
                int consecutiveWins = Prefs
                        .getInteger(this, consecutiveWinsKey, 0);
                consecutiveWins += 1;
                Prefs.putInteger(this, consecutiveWinsKey, consecutiveWins);

                // The rating prompt gets seat 0's raw total, hands per game, the derived score
                // figures, the new streak and the best opponent total; the share dialog is tried
                // only when the rating prompt did not come up.
                if (AppUtils.isNetworkAvailable()) {
                    int max = Math.max(Math.max(totals[1], totals[2]), totals[3]);
                    ratedApp = AppRater.maybePromptRate(totals[0], GameView.getGameHolder().handsPerGame, getTotalScore(), consecutiveWins, getNegativeRoundCount(), getBonusSum(), max, this, tracker);
                    if (!ratedApp) {
                        shareDialogShown = AppRater.maybeShowShareDialog(this, tracker);
                        if (shareDialogShown) {
                            if (tracker != null) {
                                tracker.a(new f.a()
                                        .a("Action").b("Share Dialog Show").a());
                            }
                        }
                    }
                }
            } else {
                Prefs.putInteger(this, consecutiveWinsKey, 0);
            }
            // This interstitial branch is reached only when neither the rating prompt nor the
            // share dialog appeared.
            if ( !ratedApp && !shareDialogShown && AppUtils.getInterstitial() != null && AppUtils.getInterstitial().b()) {
                AppUtils.getInterstitial().c();
            }
            // Game Finished is sent once per finished game, whatever the result, whenever tracker
            // is non-null.
            if (tracker != null) {
                tracker.a(new f.a()
                        .a("Action").b("Game Finished").a());
            }
        }
        TextView view = (TextView) findViewById(R.id.status_view);
        // Mid-game, the status text and buttonsLayout are hidden, and continueButton keeps the
        // visibility the layout gives it.
        if (!isGameOver) {
            view.setVisibility(View.INVISIBLE);
            view.setTextColor(Color.parseColor("#FFFFFF"));
            view.setTextSize(40.0f);
            buttonsLayout.setVisibility(View.INVISIBLE);

        } else {
            GameState state = GameView.getGameHolder();
            // A loop argument of -1 makes SoundPool repeat the sound until it is stopped, which is
            // why the back and lifecycle handlers stop soundStreamId. A draw plays the lose sound,
            // since only WIN selects gameWonSoundId.
            if (state.soundEnabled) {
                if (lastResult.equals(winResult))  {
                    soundStreamId =  state.soundPool.play(state.gameWonSoundId, 1, 1, 1, -1, 1f);
                }
                else {
                    soundStreamId = state.soundPool.play(state.gameLoseSoundId, 1, 1, 1, -1, 1f);
                }
            }
            // The result counters are written only here, once each time this screen is built for a
            // finished game.
            recordGameStats();
            view.setVisibility(View.VISIBLE);
            view.setText(text);
            // At game end, continue is hidden and buttonsLayout is shown in its place.
            continueButton.setVisibility(View.INVISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
        AppUtils.verifyBanner(adView);
    }

    /**
     * The dialog can't be dismissed by back or by tapping outside; OK is the only way out, and it
     * closes this screen.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Adds one to the counter stored under lastResult and one to the TOTAL counter: with earlier
     * counts of WIN 4 and TOTAL 9, a win leaves 5 and 10.
     */
    protected void recordGameStats() {
        int resultCount = Prefs.getInteger(this, lastResult, 0);
        resultCount += 1;
        Prefs.putInteger(this, lastResult, resultCount);

        int total = Prefs.getInteger(this, totalKey, 0);
        total += 1;
        Prefs.putInteger(this, totalKey, total);
    }
    
    /**
     * Runs Activity's default back handling directly, bypassing any override of onBackPressed.
     */
    protected void superOnBackPressed() {
    	super.onBackPressed();
    }

    /**
     * For each of seat 0's rounds, adds the stored value's whole part plus its last digit rather
     * than the value itself. A stored 32 adds 3 + 2 = 5, and -32 adds -3 + -2 = -5, because Java
     * division and remainder keep the sign.
     */
    public int getTotalScore() {
      int totalScore = 0;
      for (int round = 0; round < GameView.getGameHolder().scores.size(); round++) {
        int roundScore = GameView.getGameHolder().scores.get(round)[0];
        totalScore = totalScore + (roundScore / 10) + (roundScore % 10);
      }
      return totalScore;
    }

    /**
     * Sums the last digit of seat 0's stored value in each round, keeping its sign: rounds 32, 41
     * and -30 give 2 + 1 + 0 = 3.
     */
    public int getBonusSum() {
      int totalSum = 0;
      for (int round = 0; round < GameView.getGameHolder().scores.size(); round++) {
        totalSum = totalSum + (GameView.getGameHolder().scores.get(round)[0] % 10);
      }
      return totalSum;
    }

    /**
     * Counts the rounds where seat 0's stored value is below zero; a round at exactly zero does
     * not count.
     */
    public int getNegativeRoundCount() {
      int negativeRoundCount = 0;
      for (int round = 0; round < GameView.getGameHolder().scores.size(); round++) {
        if (GameView.getGameHolder().scores.get(round)[0] < 0)
          negativeRoundCount++;
      }
      return negativeRoundCount;
    }
    @Override
    public void onBackPressed() {
        // Any exception while stopping the looping result sound is swallowed, so the back action
        // still goes ahead.
        if (soundStreamId != -1) {
  	      try {
  	    	  GameView.getGameHolder().soundPool.stop(soundStreamId);
  	      }
  	      catch (Exception e) {
  	    	  
  	      }
        }
        // While the game runs, back reopens GameActivity and closes this screen; after the game it
        // uses the default back handling.
        if (isGameOver == false) {
            startActivity(new Intent(this, GameActivity.class));
            finish();
        } else {
	        superOnBackPressed();
        }
    }

    /**
     * Both branches open GameActivity; after a finished game, the event is logged and
     * GameView.reloadGraphics runs first.
     */
    public void onContinue(View view) {
        Intent intent;
        if (isGameOver == false) {
            intent = new Intent(this, GameActivity.class);
        } else {
            if (tracker != null) {
                tracker.a(new f.a()
                        .a("Action").b("Game Started Continue").a());
            }
            GameView.reloadGraphics();
            intent = new Intent(this, GameActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!skipSetup) {
	        // The layout must be in place before initViews, which looks up every view by id.
	        setContentView(R.layout.content_game_stats);
	        initViews();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.c();
        }
        // soundStreamId is not reset after a stop, so each later handler calls stop on the same id
        // again inside its own try.
        if (soundStreamId != -1) {
    	      try {
    	    	  GameView.getGameHolder().soundPool.stop(soundStreamId);
    	      }
    	      catch (Exception e) {
    	    	  
    	      }
          }
        super.onDestroy();
    }

    /**
     * Finishing returns to whatever activity sits below this one in the task.
     */
    public void onMainMenu(View view) {
        finish();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.b();
        }
        // The result sound stops on pause, and onResume does not start it again.
        if (soundStreamId != -1) {
    	      try {
    	    	  GameView.getGameHolder().soundPool.stop(soundStreamId);
    	      }
    	      catch (Exception e) {
    	    	  
    	      }
          }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.a();
        }
    }
    @Override
    protected void onStop() {
        if (adView != null) {
            adView.b();
        }
        if (soundStreamId != -1) {
    	      try {
    	    	  GameView.getGameHolder().soundPool.stop(soundStreamId);
    	      }
    	      catch (Exception e) {
    	    	  
    	      }
          }
        super.onStop();
    }
}
