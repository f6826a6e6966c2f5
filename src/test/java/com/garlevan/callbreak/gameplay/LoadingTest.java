/*
 * Starts the launcher activity and waits for it to load the deck and open the main menu. It then
 * checks the loaded state left in GameView.
 */
package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlevan.callbreak.LoadingActivity;
import com.garlevan.callbreak.WelcomeActivity;
import com.garlevan.callbreak.sprites.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LoadingTest {

    @Test
    public void launcherLoadsTheDeckAndOpensTheMainMenu() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = null;
        // Polls for up to 200 × 50 ms = 10 s, running the main looper each time, until the main
        // menu is started.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the main menu opens", next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Loading must have finished: the bar is full, all 52 cards have bitmaps, and the card
        // back is loaded.
        assertEquals(100, activity.getProgressBar().getProgress());
        assertEquals(52, GameView.deck.size());
        for (Card card : GameView.deck) {
            assertNotNull(card.getBitmap());
        }
        assertNotNull(GameView.getGameHolder().cardBack);
        // When nothing has been set, a game is 9 hands long.
        assertEquals(9, GameView.getGameHolder().handsPerGame);
    }
}
