/*
 * Robolectric tests of the rating and share prompts, run in landscape against the game that
 * Table.load sets up. They set the install date and the win and share counts through Prefs, reload
 * AppRater's launch data, and check which dialog opens, which activity a button starts, which
 * analytics event was logged last and what gets saved.
 */
package com.garlevan.callbreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garlevan.callbreak.game.GameState;
import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.gameplay.Table;
import com.google.android.gms.analytics.i;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AppRaterTest {

    /**
     * Two days in milliseconds, 2 * 86400000.
     */
    private static final long TWO_DAYS = 2 * 86400000L;

    private Application app;

    @Before
    public void loadGame() {
        app = Table.load();
    }

    /**
     * The launch data is reloaded after the write, so AppRater sees the new install date.
     */
    private void installed(long millisAgo) {
        Prefs.putLong(app, "install_date", System.currentTimeMillis() - millisAgo);
        AppRater.loadLaunchData(app);
    }

    /**
     * The message of the newest log item under the Analytics tag; it throws when nothing was
     * logged there.
     */
    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Fills the shared state with a finished six-hand game in which seat 0 scores 32 tenths each
     * hand against 10 for each other seat, then opens the stats screen and returns the latest
     * dialog.
     */
    private static AlertDialog wonGame() {
        GameState state = GameView.getGameHolder();
        state.handsPerGame = 6;
        for (int hand = 0; hand < 6; hand++) {
            state.scores.add(new int[] {32, 10, 10, 10});
        }
        state.handsPlayed = 6;
        Robolectric.buildActivity(GameStatsActivity.class).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aWonGameAsksForARatingThenForAShare() {
        installed(TWO_DAYS);
        AlertDialog rate = wonGame();
        assertEquals(app.getString(R.string.rta_dialog_title), shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the click posts has run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.garlevan.callbreak", store.getDataString());
        // After this one win the stored win count is 1.
        assertEquals(1, (int) Prefs.getInteger(app, GameStatsActivity.winResult, 0));

        // Opted out of rating, the fifth win asks for a share instead.
        AppRater.loadLaunchData(app);
        // Five wins are stored before the next win.
        Prefs.putInteger(app, GameStatsActivity.winResult, 5);
        GameView.reloadGraphics();
        AlertDialog share = wonGame();
        assertEquals(app.getString(R.string.shareDialogTitle), shadowOf(share).getTitle().toString());
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the send intent in its EXTRA_INTENT extra, so the action is read from
        // the inner intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(1, (int) Prefs.getInteger(app, "SHARED_APP", 0));
    }

    @Test
    public void rateRulesApplyInOrderAfterADayUnlessOptedOut() {
        i tracker = new i();
        installed(TWO_DAYS);
        // Each passing set of arguments logs its own happy event, 0 to 3 in turn; the fifth set
        // matches none and returns false.
        assertTrue(AppRater.maybePromptRate(0, 2, 12, 0, 1, 1, 100, app, tracker));
        assertEquals("{category=Action, action=happy0 shown}", lastEvent());
        assertTrue(AppRater.maybePromptRate(30, 6, 0, 6, 1, 0, 10, app, tracker));
        assertEquals("{category=Action, action=happy1 shown}", lastEvent());
        assertTrue(AppRater.maybePromptRate(0, 6, 0, 6, 1, 0, 10, app, tracker));
        assertEquals("{category=Action, action=happy2 shown}", lastEvent());
        assertTrue(AppRater.maybePromptRate(0, 2, 12, 0, 0, 5, 10, app, tracker));
        assertEquals("{category=Action, action=happy3 shown}", lastEvent());
        assertFalse(AppRater.maybePromptRate(0, 2, 0, 5, 0, 5, 10, app, tracker));

        // Later restarts the day.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRater.loadLaunchData(app);
        // The arguments that gave happy1 before now fail, because Later was pressed.
        assertFalse(AppRater.maybePromptRate(30, 6, 0, 6, 1, 0, 10, app, tracker));

        installed(TWO_DAYS);
        // Written straight to the preferences file and then reloaded, so opt_out alone blocks the
        // prompt even two days after install.
        app.getSharedPreferences(Prefs.PREFS_NAME, 0).edit().putBoolean("opt_out", true).commit();
        AppRater.loadLaunchData(app);
        assertFalse(AppRater.maybePromptRate(30, 6, 0, 6, 1, 0, 10, app, tracker));
    }

    @Test
    public void shareIsOfferedEveryFifthWinThenEveryTenthAfterSharing() {
        // Each row is wins, shared flag and whether a share is offered: without a share it is
        // offered at 5 and 10 wins but not at 0 or 4; after sharing, at 10 but not at 5.
        for (int[] winsSharedOffered : new int[][] {{0, 0, 0}, {4, 0, 0}, {5, 0, 1}, {10, 0, 1}, {5, 1, 0}, {10, 1, 1}}) {
            Prefs.putInteger(app, GameStatsActivity.winResult, winsSharedOffered[0]);
            Prefs.putInteger(app, "SHARED_APP", winsSharedOffered[1]);
            assertEquals(winsSharedOffered[2] == 1, AppRater.maybeShowShareDialog(app, null));
        }
    }
}
