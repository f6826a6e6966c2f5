package com.garlevan.callbreak.gameplay.player;

import com.garlevan.callbreak.NearbyManager;
import com.garlevan.callbreak.game.GameRuntimeException;
import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.gameplay.NetworkGameView;
import com.garlevan.callbreak.gameplay.WaitSlot;
import com.garlevan.callbreak.sprites.Card;

import java.util.List;

/**
 * Network player.
 */
public class NetworkPlayer extends AbstractPlayer {

    private WaitSlot bidResponse;

    private WaitSlot cardResponse;

    private NetworkGameView gameView;

    public NetworkPlayer(GameView gameView, int seat, int offset) {

        super(seat, offset);

        this.gameView = ((NetworkGameView) gameView);

        bidResponse = new WaitSlot();
        bidResponse.setReady(true);

        cardResponse = new WaitSlot();
        cardResponse.setReady(true);
    }

    @Override
    public Card chooseCard(int leadSuit, int trumpSuit, List<Card> playedCards) {

        // Setting ready before the ask opens the slot for a reply however soon it comes. wait
        // releases this monitor so receiveCard can enter it, fill the slot and notify; a reply that
        // came first has already closed the slot, so there is nothing to wait for.
        cardResponse.setReady(true);

        NearbyManager.getInstance().sendMessage(gameView.askCardMessage(seat, leadSuit, trumpSuit, playedCards));

        synchronized (cardResponse) {

            try {

                while (cardResponse.isReady()) {
                    cardResponse.wait();
                }

            } catch (InterruptedException e) {

                // Interruption is rethrown unchecked, which ends the turn rather than returning a
                // null card.
                throw new GameRuntimeException(e);
            }

            Card card = (Card) cardResponse.getValue();

            // The remote card is taken out of the local hand and suit map so the next legality
            // checks see the same cards.
            removeCard(card, getCardsBySuit());

            // Closing the slot makes receiveCard ignore late or repeated messages until the next
            // ask.
            cardResponse.setReady(false);

            return card;
        }
    }

    /**
     * Submit bid received remotely.
     *
     * @param hands the hands submitted
     */
    public void submitBid(int hands) {

        // The unlocked check skips the lock when the slot is closed. It is repeated under the lock
        // because the flag can change in between.
        if (bidResponse.isReady()) {

            synchronized (bidResponse) {

                if (bidResponse.isReady()) {

                    // Clearing ready first turns a second submission in the same round into a
                    // no-op.
                    bidResponse.setReady(false);
                    bidResponse.setValue(hands);
                    bidResponse.notifyAll();
                }
            }
        }
    }

    /**
     * Receive card played remotely.
     *
     * @param card play
     */
    public void receiveCard(Card card) {

        if (cardResponse.isReady()) {

            synchronized (cardResponse) {

                if (cardResponse.isReady()) {

                    cardResponse.setReady(false);
                    cardResponse.setValue(card);
                    cardResponse.notifyAll();
                }
            }
        }
    }

    @Override
    public int bid() {

        bidResponse.setReady(true);

        NearbyManager.getInstance().sendMessage(gameView.askHandsMessage(seat));

        synchronized (bidResponse) {

            try {

                while (bidResponse.isReady()) {
                    bidResponse.wait();
                }

            } catch (InterruptedException e) {

                throw new GameRuntimeException(e);
            }

            // The slot holds an Integer, which is unboxed here.
            int hands = (Integer) bidResponse.getValue();
            bidResponse.setReady(false);

            return hands;
        }
    }
}
