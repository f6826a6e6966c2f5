/*
 * Shows lifetime game statistics in a table. It reads the total, win, loss and draw counts that
 * Prefs holds under the keys defined by GameStatsActivity, turns each outcome into a percentage of
 * the total, and adds four label-and-value rows to the stats table. The background is a drawable
 * looked up by the name stored under "background", with "blue" as the default.
 */
package com.garlevan.callbreak;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlevan.callbreak.game.AppUtils;

/**
 * Activity for showing statistics of all played games
 */
public class AppStatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_stats);

        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.statsLayout);
        String background = Prefs.getString(this,"background","blue");
        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // leaves the layout with no background.
        int resId = getResources().getIdentifier(background , "drawable", getPackageName());
        mainLayout.setBackgroundResource(resId);

        int totalValue = Prefs.getInteger(this,GameStatsActivity.totalKey,0);
        int winValue = Prefs.getInteger(this,GameStatsActivity.winResult,0);
        int lostValue = Prefs.getInteger(this,GameStatsActivity.loseResult,0);
        int drawValue = Prefs.getInteger(this,GameStatsActivity.drawResult,0);

        // Multiplying by 10000, truncating to int and dividing by 100f keeps two decimals without
        // rounding: 2 wins of 3 games gives 0.6666 × 10000 = 6666.6, then 6666, then 66.66. With
        // no games at all, 0/0f is NaN, which the int cast turns into 0, so 0.0 is shown.
        float percentageWon = ((int)((winValue/(float)totalValue)*10000))/100f;
        float percentageLost = ((int)((lostValue/(float)totalValue) * 10000))/100f;
        float percentageDraw = ((int)((drawValue/(float)totalValue) * 10000))/100f;

        TableLayout scoreboard = (TableLayout) findViewById(R.id.stats_table);
        TableRow row = new TableRow(this);
        TextView text = AppUtils.createLabel(this);
        text.setText("Total Games");
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        // The total row shows only the count, while the three rows below also add the percentage,
        // for example "2 (66.66%)".
        String score = "" + totalValue;

        text = AppUtils.createLabel(this);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setText(score);
        row.addView(text);

        scoreboard.addView(row);

        row = new TableRow(this);
        text = AppUtils.createLabel(this);
        text.setText("Total Won");
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        score = winValue + " (" + percentageWon + "%)" ;

        text = AppUtils.createLabel(this);
        text.setText(score);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        scoreboard.addView(row);

        row = new TableRow(this);
        text = AppUtils.createLabel(this);
        text.setText("Total Lost");
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        score = lostValue + " (" + percentageLost + "%)" ;

        text = AppUtils.createLabel(this);
        text.setText(score);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        scoreboard.addView(row);

        row = new TableRow(this);
        text = AppUtils.createLabel(this);
        text.setText("Total Draw");
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        score = drawValue + " (" + percentageDraw + "%)" ;

        text = AppUtils.createLabel(this);
        text.setText(score);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text);

        scoreboard.addView(row);

    }
}
