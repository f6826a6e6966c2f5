package com.garlevan.callbreak.game;

import android.content.Context;

import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.SettingsActivity;

/**
 * Card sizes and table positions worked out from the screen size, and the slide speed (the
 * number of animation steps) that follows the saved animation speed.
 */
public class HandLayout {

    public int viewWidth, viewHeight;
    public float scale;
    public int cardWidth, cardHeight, cardSpacing;
    public int sideX, sideY, topX, topY;
    public int leftX, farRightX, rowY, textX;
    public int bottomX, bottomY, leftSeatX, leftSeatY, topSeatX, topSeatY, rightSeatX, rightSeatY;
    public int slideSpeed;

    public static HandLayout create(int screenW, int screenH) {
        HandLayout layout = new HandLayout();
        layout.viewWidth = screenW;
        layout.viewHeight = screenH;
        layout.scale = screenH / 320f;
        layout.cardHeight = screenH / 4;
        layout.cardWidth = (int) (layout.cardHeight * 0.7f);
        int margin = (int) (10 * layout.scale);
        // Thirteen cards fan across the width with margins on both sides.
        layout.cardSpacing = Math.min(layout.cardWidth, (screenW - 2 * margin - layout.cardWidth) / 12);

        layout.sideX = margin;
        layout.sideY = (screenH - layout.cardHeight) / 2;
        layout.topX = (screenW - layout.cardWidth) / 2;
        layout.topY = margin;
        layout.leftX = layout.sideX;
        layout.farRightX = screenW;
        layout.rowY = layout.sideY;
        layout.textX = screenW / 2;

        // Played cards lie around the middle of the table, between the top and bottom hands.
        int centreX = screenW / 2;
        int centreY = (layout.topY + screenH) / 2;
        layout.bottomX = centreX - layout.cardWidth / 2;
        layout.bottomY = centreY - layout.cardHeight / 2 + layout.cardHeight / 3;
        layout.topSeatX = layout.bottomX;
        layout.topSeatY = centreY - layout.cardHeight / 2 - layout.cardHeight / 3;
        layout.leftSeatX = centreX - layout.cardWidth * 3 / 2;
        layout.leftSeatY = centreY - layout.cardHeight / 2;
        layout.rightSeatX = centreX + layout.cardWidth / 2;
        layout.rightSeatY = layout.leftSeatY;

        Context context = AppUtils.getContext();
        layout.slideSpeed = 10;
        layout.setAnimationSpeed(Prefs.getString(context, SettingsActivity.animationSpeedKey, context.getString(R.string.medium)));
        return layout;
    }

    /**
     * Takes the speed button's label; a label that matches none keeps the current speed.
     */
    public void setAnimationSpeed(String label) {
        Context context = AppUtils.getContext();
        if (label.equals(context.getString(R.string.slow))) {
            slideSpeed = 20;
        } else if (label.equals(context.getString(R.string.medium))) {
            slideSpeed = 10;
        } else if (label.equals(context.getString(R.string.fast))) {
            slideSpeed = 5;
        }
    }
}
