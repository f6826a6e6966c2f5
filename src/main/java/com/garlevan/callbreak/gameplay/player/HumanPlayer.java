/*
 * Lets a person bid and play through the view by blocking the game thread on a `WaitSlot` until a
 * reply arrives. `chooseCard` stores the legal cards so that `layoutHand`, run while the game
 * waits, can set the cards that can't be played lower in the fan. A rejected pick makes it ask
 * again.
 */
package com.garlevan.callbreak.gameplay.player;

import com.garlevan.callbreak.game.GameRuntimeException;
import com.garlevan.callbreak.game.HandLayout;
import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.gameplay.WaitSlot;
import com.garlevan.callbreak.sprites.Card;

import java.util.List;

/**
 * Human player.
 */
public class HumanPlayer extends AbstractPlayer {

    private GameView gameView;

    /**
     * Null outside a pending card choice; while a choice is pending it holds the legal cards.
     */
    private List<Card> playableCards = null;

    public HumanPlayer(GameView gameView, int seat, int offset) {

        super(seat, offset);

        this.gameView = gameView;
    }

    @Override
    public int bid() {

        gameView.notifyActivity();

        WaitSlot bidResponse = gameView.getHandsBidResponse();

        // Opens the slot and waits on its monitor, which releases the lock until another thread
        // notifies. The bid is then read as an Integer.
        synchronized (bidResponse) {

            bidResponse.setReady(true);

            try {

                bidResponse.wait();

            } catch (InterruptedException e) {

                throw new GameRuntimeException(e);
            }

            int hands = (Integer) bidResponse.getValue();

            bidResponse.setReady(false);

            return hands;
        }
    }

    @Override
    public Card chooseCard(int leadSuit, int trump, List<Card> playedCards) {

        // Computed before asking, so the layout can mark unplayable cards while the thread waits.
        playableCards = getLegalCards(playedCards, leadSuit);

        gameView.requestCardPlay();

        WaitSlot cardHandResponse = gameView.getCardPlayResponse();
        gameView.setDisplayText(gameView.getCardPlayString());

        synchronized (cardHandResponse) {

            cardHandResponse.setReady(true);

            try {

                cardHandResponse.wait();

            } catch (InterruptedException e) {

                throw new GameRuntimeException(e);
            }

            Card card = (Card) cardHandResponse.getValue();

            if (playableCards.contains(card)) {

                playableCards = null;
                removeCard(card, getCardsBySuit());
                cardHandResponse.setReady(false);
                gameView.setDisplayText(null);

                return card;

            } else {

                // An illegal pick recurses: legal cards are recomputed and the slot stays open for
                // another reply.
                return chooseCard(leadSuit, trump, playedCards);
            }
        }
    }

    @Override
    public void layoutHand(int playerIndex, HandLayout layout) {

        if (this.hand.size() == 0) {

            return;
        }

        // Centres the fan: it spans (n-1) spacings plus one card width. For example, 5 cards with
        // spacing 40 and width 100 in a 1000-wide view span 260, so x starts at 370.
        int x = (layout.viewWidth - (((this.hand.size() - 1) * layout.cardSpacing) + layout.cardWidth)) / 2;
        int y = layout.viewHeight - layout.cardHeight;

        for (Card card : this.hand) {

            card.setX(x);
            card.setY(y);

            x += layout.cardSpacing;
        }

        // Push down cards that cannot be played right now
        if ((playableCards != null) && (playableCards.size() != this.hand.size())) {

            for (int i = 0; i < this.hand.size(); i++) {

                if (!playableCards.contains(this.hand.get(i))) {

                    Card card = this.hand.get(i);
                    float cardY = card.getY() + 10 * GameView.getGameHolder().layout.scale;

                    card.setY((int) cardY);
                }
            }
        }
    }
}
