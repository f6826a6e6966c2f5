package com.garlevan.callbreak.game;

import com.garlevan.callbreak.sprites.Card;

/**
 * A card and the point it moves to. LoadingView also uses it to carry the screen size.
 */
public class CardPlacement {

    private final Card card;
    private final int first;
    private final int second;

    public CardPlacement(Card card, int x, int y) {
        this(x, y, card);
    }

    public CardPlacement(int first, int second, Card card) {
        this.card = card;
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public Card getCard() {
        return card;
    }
}
