/*
 * Plays and checks single-player games through the real GameActivity and GameView under
 * Robolectric. Each test starts from Table.load and then reads and changes the game state held by
 * GameView. The first test drives a whole hand by clicking dialog OK buttons and playing the first
 * legal card until the stats screen starts, then checks the bids, tricks and scores. The other
 * tests check resuming a saved game and the score and sound controls.
 */
package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlevan.callbreak.GameActivity;
import com.garlevan.callbreak.GameStatsActivity;
import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.SettingsActivity;
import com.garlevan.callbreak.game.GameState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {

    /**
     * This is the game holder shared by GameView. The tests seed it before an activity starts and
     * read it afterwards.
     */
    private GameState state;

    @Before
    public void loadGame() {
        Application app = RuntimeEnvironment.getApplication();
        // Fast animation is set so that a full hand finishes inside the 120 s loop below.
        Prefs.putString(app, SettingsActivity.animationSpeedKey, app.getString(R.string.fast));
        Table.load();
        state = GameView.getGameHolder();
    }

    @Test
    public void aHandIsBidPlayedAndScored() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameView view = activity.findViewById(R.id.gameViewActivity);
        Table.startSurface(view);
        // An offscreen 470×320 bitmap canvas, passed to Table.playFirstLegalCard when it plays a
        // card.
        Canvas canvas = new Canvas(Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888));
        boolean tappedBeside = false;
        Intent next = null;
        // Each pass of this loop runs the main looper, accepts any dialog that is showing, and
        // plays a card whenever the view is waiting for one. The loop stops when GameStatsActivity
        // is started or when 120 s have passed.
        for (long end = System.currentTimeMillis() + 120000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.findViewById(R.id.ok_button).performClick();
            }
            if (view.getCardPlayResponse().isReady()) {
                // A tap at (1, 1), away from the cards, is made once. The view must still be
                // waiting for a card afterwards.
                if (!tappedBeside) {
                    Table.tap(view, 1, 1);
                    tappedBeside = true;
                    assertTrue("a tap beside the cards is ignored", view.getCardPlayResponse().isReady());
                }
                Table.playFirstLegalCard(view, canvas);
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the hand ends", next);
        assertEquals(GameStatsActivity.class.getName(), next.getComponent().getClassName());
        // Waits up to 5 s for the game thread to stop before the hand's results are read.
        view.thread.join(5000);
        assertTrue(activity.isFinishing());
        assertEquals(1, state.handsPlayed);
        assertEquals(1, state.handLeader);
        assertEquals(1, state.scores.size());
        int tricks = 0;
        for (int seat = 0; seat < 4; seat++) {
            int bid = view.bids.get(seat);
            int won = view.tricksWon.get(seat);
            tricks += won;
            assertTrue(bid >= 1 && bid <= 8);
            // A made bid scores bid×10 plus the overtricks: bid 3 and won 5 gives 32. A missed bid
            // scores −10×bid: bid 4 and won 2 gives −40.
            assertEquals(won >= bid ? bid * 10 + won - bid : -10 * bid, state.scores.get(0)[seat]);
            assertTrue(view.players.get(seat).getHand().isEmpty());
        }
        // The four seats together must have taken all 13 tricks.
        assertEquals(13, tricks);
    }

    @Test
    public void aSavedGameIsResumed() throws Exception {
        // Seeds a game that is one hand in. The same values must come back after the save and
        // reload below.
        state.scores.add(new int[] {32, -40, 20, 13});
        state.handsPlayed = 1;
        state.handLeader = 1;
        state.playerPositions.put(1, Arrays.asList(new int[] {2, 3}, new int[] {4, 5}));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Table.startSurface((GameView) activity.findViewById(R.id.gameViewActivity));
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button of the back-press dialog finishes the activity. Later assertions show
        // that the game was saved.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The next Play starts a new game, which the saved one replaces.
        GameView.reloadGraphics();
        // reloadGraphics has reset the holder, so any hand count seen after the next start must
        // come from the save.
        assertEquals(0, state.handsPlayed);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(1, state.handsPlayed);
        assertEquals(1, state.handLeader);
        assertArrayEquals(new int[] {32, -40, 20, 13}, state.scores.get(0));
        List<int[]> pulls = state.playerPositions.get(1);
        assertArrayEquals(new int[] {2, 3}, pulls.get(0));
        assertArrayEquals(new int[] {4, 5}, pulls.get(1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.resumeString), ShadowToast.getTextOfLatestToast());
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A third start finds no save, because the save was used up by the resume.
        assertFalse("a save resumes once", ((GameView) again.findViewById(R.id.gameViewActivity)).hasSavedGame());
    }

    @Test
    public void scoreDialogShowsTotalsAndTheToggleSwitchesSound() {
        // Scores are stored as ten times the shown value. You have 32 + 10 = 42, which is shown as
        // 4.2.
        state.scores.add(new int[] {32, -40, 20, 13});
        state.scores.add(new int[] {10, 21, -30, 20});
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.findViewById(R.id.score_button).performClick();
        TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.score_table);
        TableRow you = (TableRow) table.getChildAt(1);
        assertEquals("You", ((TextView) you.getChildAt(0)).getText().toString());
        assertEquals("4.2", ((TextView) you.getChildAt(1)).getText().toString());
        // Row 3 is the third seat: 20 + (−30) = −10, which is shown as −1.0. Row 0 of the table is
        // not a seat.
        assertEquals("-1.0", ((TextView) ((TableRow) table.getChildAt(3)).getChildAt(1)).getText().toString());

        // Each click flips the sound setting in the holder and in the soundKey preference. The
        // first click turns sound off.
        activity.findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.soundEnabled);
        assertEquals("false", Prefs.getString(activity, SettingsActivity.soundKey, ""));
        assertEquals(activity.getString(R.string.soundOff), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.soundEnabled);
        assertEquals("true", Prefs.getString(activity, SettingsActivity.soundKey, ""));
    }
}
