package com.garlevan.callbreak.game;

import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.sprites.BitmapSprite;

import java.util.List;

/**
 * Slides run on the game thread: each step moves the sprites an equal part of the way, redraws
 * the view and sleeps one frame. The speed is the number of steps, so a lower speed is faster.
 */
public class Animations {

    private static final long FRAME_MILLIS = 15;

    public static void slideSprite(BitmapSprite sprite, int x, int y, int speed, GameView view) {
        int startX = sprite.getX();
        int startY = sprite.getY();
        for (int step = 1; step <= speed; step++) {
            sprite.setX(startX + (x - startX) * step / speed);
            sprite.setY(startY + (y - startY) * step / speed);
            view.render();
            AppUtils.sleep(FRAME_MILLIS);
        }
    }

    public static void slideSprites(List<CardPlacement> placements, int speed, GameView view) {
        int[] startX = new int[placements.size()];
        int[] startY = new int[placements.size()];
        for (int i = 0; i < placements.size(); i++) {
            startX[i] = placements.get(i).getCard().getX();
            startY[i] = placements.get(i).getCard().getY();
        }
        for (int step = 1; step <= speed; step++) {
            for (int i = 0; i < placements.size(); i++) {
                CardPlacement placement = placements.get(i);
                placement.getCard().setX(startX[i] + (placement.getFirst() - startX[i]) * step / speed);
                placement.getCard().setY(startY[i] + (placement.getSecond() - startY[i]) * step / speed);
            }
            view.render();
            AppUtils.sleep(FRAME_MILLIS);
        }
    }
}
