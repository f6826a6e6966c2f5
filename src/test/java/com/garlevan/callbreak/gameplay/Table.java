package com.garlevan.callbreak.gameplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.HandLayout;
import com.garlevan.callbreak.sprites.Card;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app loaded as the loading screen loads it, and a player at the game.
 */
public class Table {

    /** Loads the deck, the GameState and the layout for a 470 x 320 landscape screen. */
    public static Application load() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.setResources(app.getResources());
        AppUtils.initialize(app);
        GameView.setupLayout(470, 320);
        return app;
    }

    /** The device's part: the surface is created, which starts the game thread. */
    static void startSurface(GameView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    static void tap(GameView view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * As the display would, a frame lays out the hand, where cards that may not be played are
     * lowered; the first card that is not is tapped where no other card covers it.
     */
    static void playFirstLegalCard(GameView view, Canvas canvas) {
        view.drawFrame(canvas);
        HandLayout layout = GameView.getGameHolder().layout;
        for (Card card : view.players.get(0).getHand()) {
            if (card.getY() == layout.viewHeight - layout.cardHeight) {
                tap(view, card.getX() + layout.cardWidth - 2, card.getY() + layout.cardHeight / 2);
                return;
            }
        }
    }
}
