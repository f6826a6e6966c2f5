package com.garlevan.callbreak.sprites;

import com.garlevan.callbreak.game.AppUtils;

/**
 * A playing card. Its code is suit * 100 + rank: suits 1 to 4 (4 is spades, the trump) and ranks
 * 2 to 14 (14 is the ace). Cards order by code, so a reversed sort groups a hand by suit, highest
 * first.
 */
public class Card extends BitmapSprite implements Comparable<Card> {

    private final int code;

    public Card(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getSuit() {
        return code / 100;
    }

    public int getRank() {
        return code % 100;
    }

    /**
     * Loads this card's face, the drawable named card_ and the code, at the given size.
     */
    public void loadBitmap(int width, int height) {
        bitmap = AppUtils.loadBitmap("card_" + code, "drawable", width, height);
    }

    @Override
    public int compareTo(Card other) {
        return Integer.compare(code, other.code);
    }
}
