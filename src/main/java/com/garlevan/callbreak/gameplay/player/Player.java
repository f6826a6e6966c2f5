package com.garlevan.callbreak.gameplay.player;

import com.garlevan.callbreak.sprites.Card;

import java.util.List;

/**
 * A player contract.
 */
public interface Player {

    /**
     * Gets hands bid at this instant.
     *
     * @return the hands bid
     */
    public int bid();

    /**
     * Plays a card of leadSuit after current trick cards were played.
     * Trump and playedCards are required to make more informed decision.
     *
     * @param leadSuit    led suit
     * @param trump       suit
     * @param playedCards played cards
     * @return the card to play
     */
    public Card chooseCard(int leadSuit, int trump, List<Card> playedCards);
}
