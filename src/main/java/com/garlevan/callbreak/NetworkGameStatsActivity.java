/*
 * Shows the score table after a networked hand and turns the four totals from buildScoreTable into
 * a win, draw or loss. The advertising device acts as host and is the only one with a working
 * continue button. A client registers itself with NearbyManager and shows a disabled waiting
 * label. When the game is over the screen plays the result sound, records stats and shows the
 * result text, and back or continue then either open NetworkGameActivity or end the Nearby
 * session.
 */
package com.garlevan.callbreak;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garlevan.callbreak.analytics.AnalyticsApplication;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.GameState;
import com.garlevan.callbreak.gameplay.GameView;
import com.google.android.gms.analytics.f;

public class NetworkGameStatsActivity extends GameStatsActivity {

    @Override
    protected void initViews() {
        AppUtils.setResources(getResources());
        AppUtils.initialize(this);
        tracker = ((AnalyticsApplication)(getApplication())).getTracker();

        final RelativeLayout gameStatsLayout = (RelativeLayout) findViewById(R.id.gamestatsLayout);
        String backgroundName = Prefs.getString(this, "background", "blue");
        int gameBackgroundId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
        gameStatsLayout.setBackgroundResource(gameBackgroundId);

        boolean isServer = NearbyManager.getInstance().isAdvertising();

        continueButton = (Button) findViewById(R.id.continue_button);
        if (isServer) {
            // Only the host gets the press effect, since a client's button is made unclickable at
            // the end of initViews.
            WelcomeActivity.buttonEffect(continueButton);
        }

        // Once handsPlayed reaches handsPerGame, the game ends on this screen.
        if (GameView.getGameHolder().handsPlayed >= GameView.getGameHolder().handsPerGame) {
            isGameOver = true;
        }

        TableLayout scoreTable = (TableLayout)findViewById(R.id.score_table);
        int[] totals = buildScoreTable(scoreTable, this);

        int userScore = totals[0];
        int leftScore = totals[1];
        int topScore = totals[2];
        int rightScore = totals[3];

        String resultText;

        // A score strictly above all three others wins, and a tie for the top is a draw. For
        // example, totals 12, 12, 5, 3 fail this test and pass the second one.
        if (userScore > leftScore && userScore > topScore && userScore > rightScore) {
            resultText = getString(R.string.wonString);
            lastResult = winResult;
        } else if (userScore >= leftScore && userScore >= topScore && userScore >= rightScore) {
            resultText = getString(R.string.drawString);
            lastResult = drawResult;
        } else {
            resultText = getString(R.string.lostString);
            lastResult = loseResult;
        }


        if (isGameOver && tracker != null) {
            tracker.a(new f.a().a("Action").b("Multi Game Finished").a());
        }

        TextView winStatusView = (TextView) findViewById(R.id.win_status_view);

        if (!isServer) {
            NearbyManager.getInstance().setStatsActivity(this);
        }

        if (!isGameOver) {
            winStatusView.setVisibility(View.INVISIBLE);
            int textColor = Color.parseColor("#FFFFFF");
            winStatusView.setTextColor(textColor);
            winStatusView.setTextSize(40);
        } else {
            // Game is Over
            GameState state = GameView.getGameHolder();

            if (state.soundEnabled) {
                if (lastResult.equals(winResult)) {
                    // A loop count of -1 keeps the sound repeating until it is stopped, so the
                    // stream id is kept for onBackPressed to stop it.
                    soundStreamId = state.soundPool.play(state.gameWonSoundId, 1.0f, 1.0f, 1, -1, 1.0f);
                } else {
                    soundStreamId = state.soundPool.play(state.gameLoseSoundId, 1.0f, 1.0f, 1, -1, 1.0f);
                }
            }

            recordGameStats();
            winStatusView.setVisibility(View.VISIBLE);
            winStatusView.setText(resultText);
            if (isServer) {
                continueButton.setText(getString(R.string.newGameString));
            }
        }

        // This block runs after the game-over branch, so on a client it replaces any text set
        // above and the button stays inert.
        if (!isServer) {
            continueButton.setText(R.string.waitingForHost);
            continueButton.setBackground(null);
            continueButton.setClickable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Stopping is best effort: any exception from the sound pool is swallowed, so leaving the
        // screen still goes ahead.
        if (soundStreamId != -1) {
            try {
                GameState state = GameView.getGameHolder();
                state.soundPool.stop(soundStreamId);
            } catch (Exception e) {

            }
        }
        boolean isServer = NearbyManager.getInstance().isAdvertising();

        // A host in mid-game goes back to the table. A client in mid-game matches neither branch,
        // so back does nothing until the game ends.
        if (!isGameOver && isServer) {
            startActivity(new Intent(this, NetworkGameActivity.class));
            finish();
        } else if (isGameOver) {
            // Leaving a finished game ends the session, so a later score table names the bots.
            NearbyManager.getInstance().shutdown();
            superOnBackPressed();
        }
    }

    @Override
    public void onContinue(View view) {
        Intent intent;

        // Both branches open the same activity; a finished game also logs the restart and reloads
        // graphics first.
        if (!isGameOver) {
            intent = new Intent(this, NetworkGameActivity.class);
        } else {
            if (tracker != null) {
                tracker.a(new f.a().a("Action").b("Multi Game Started Continue").a());
            }
            GameView.reloadGraphics();
            intent = new Intent(this, NetworkGameActivity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the parent's onCreate
        // runs. initViews is then called here, after this class has set its own network layout.
        skipSetup = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_content_game_stats);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }
}
