package com.garlevan.callbreak.gameplay.player;

import com.garlevan.callbreak.game.HandLayout;
import com.garlevan.callbreak.sprites.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Abstract representation of a player.
 */
public abstract class AbstractPlayer implements Player {

    protected int seat;

    protected int offset;

    protected List<Card> hand;

    protected Random random = new Random(System.currentTimeMillis());

    /**
     * Built once from the hand as it stands at the first getCardsBySuit call; after that only
     * removeCard changes it, and cards added later do not appear in it.
     */
    Map<Integer, List<Card>> cardsBySuit;

    AbstractPlayer(int seat, int offset) {

        this.seat = seat;
        this.offset = offset;

        hand = new ArrayList<Card>();
    }

    /**
     * Finds the lowest ranked card outside the trump suit (4). Falls back to
     * the last card in hand when no such card is lower.
     *
     * @return the lowest card in hand
     */
    protected Card lowestCard() {

        // Starts from the last card, which may be trump; only a strictly lower non-trump card
        // replaces it. The hand must not be empty, or get throws.
        Card result = hand.get(hand.size() - 1);

        for (Card card : hand) {

            if ((card.getSuit() != 4) && card.getRank() < result.getRank()) {

                result = card;
            }
        }

        return result;
    }

    /**
     * Gets list of cards that are legal to play.
     *
     * @param playedCards the cards played
     * @param leadSuit    the lead suit
     * @return list of cards
     */
    public List<Card> getLegalCards(List<Card> playedCards, int leadSuit) {

        // A null or empty trick means this player leads, so every card in hand is legal.
        if ((playedCards != null) && !playedCards.isEmpty()) {

            // -1 means no card of that suit is in the trick yet; any real rank is above it.
            int leadRank = -1;
            int trumpRank = -1;

            for (Card card : playedCards) {

                if ((card.getSuit() == leadSuit) && (card.getRank() > leadRank)) {

                    leadRank = card.getRank();
                }

                // Suit 4 is the trump suit
                if ((card.getSuit() == 4) && (card.getRank() > trumpRank)) {

                    trumpRank = card.getRank();
                }
            }

            Map<Integer, List<Card>> cardsBySuit = getCardsBySuit();
            List<Card> legalCards = new ArrayList<Card>();
            List<Card> cards;

            // If lead is trump
            if (leadSuit == 4) {

                // With no trump to follow the trump lead, any card may be played.
                if (!cardsBySuit.containsKey(leadSuit)) {

                    return hand;
                }

                cards = cardsBySuit.get(4);

                for (Card c : cards) {

                    if (c.getRank() > trumpRank) {

                        legalCards.add(c);
                    }
                }

                // If no trump beats the highest trump played, any trump is still required.
                if (legalCards.isEmpty()) {

                    legalCards.addAll(cards);
                }

            } else if (cardsBySuit.containsKey(leadSuit) || cardsBySuit.containsKey(4)) {

                // Void in the lead suit: must trump, and beat any trump already played. If no
                // trump is high enough, legalCards stays empty and the whole hand is returned
                // below.
                if (!cardsBySuit.containsKey(leadSuit)) {

                    List<Card> trumpCards = cardsBySuit.get(4);

                    for (Card card : trumpCards) {

                        if (card.getRank() > trumpRank) {

                            legalCards.add(card);
                        }
                    }

                } else {

                    cards = cardsBySuit.get(leadSuit);

                    // Beating the lead card is required only while nobody has trumped.
                    if (trumpRank == -1) {

                        for (Card card : cards) {

                            if (card.getRank() > leadRank) {

                                legalCards.add(card);
                            }
                        }
                    }

                    // Cannot beat the trick, so any card of the lead suit is allowed.
                    if (legalCards.isEmpty()) {

                        legalCards.addAll(cards);
                    }
                }

            } else {

                return hand;
            }

            if (legalCards.isEmpty()) {

                // This and the other whole-hand returns give the live hand list, not a copy.
                legalCards = hand;
            }

            return legalCards;
        }

        return hand;
    }

    /**
     * Adds a card to hand.
     */
    public void addCard(Card card) {

        hand.add(card);
    }

    /**
     * Removes a card from hand. Additionally it removes from suitMap.
     */
    protected void removeCard(Card card, Map<Integer, List<Card>> suitMap) {

        hand.remove(card);

        // The card's suit must be in suitMap, or suitCards is null and remove throws.
        List<Card> suitCards = suitMap.get(card.getSuit());

        suitCards.remove(card);

        // Empty suits are dropped, so containsKey(suit) always means at least one card of that
        // suit is held; getLegalCards and BotPlayer depend on this.
        if (suitCards.isEmpty()) {

            suitMap.remove(card.getSuit());
        }
    }

    /**
     * Gets x and y coordinates for seat.
     *
     * @param playerIndex the player's index in the view's list
     * @param layout      the layout metrics
     * @return array with {x, y} position
     */
    public int[] getSeatPosition(int playerIndex, HandLayout layout) {

        // Seat rotated into screen position: 0 bottom, 1 left, 2 top, 3 right. Example: seat 3
        // with offset 2 gives position 1.
        int position = (seat + offset) % 4;

        int x = 0;
        int y = 0;

        if (position == 0) {

            x = (layout.viewWidth - layout.cardWidth) / 2;
            y = layout.viewHeight - layout.cardHeight;
        }

        if (position == 1) {

            x = layout.sideX;
            y = layout.sideY;
        }

        if (position == 2) {

            x = layout.topX;
            y = layout.topY;
        }

        if (position == 3) {

            // Mirror of position 1: the same sideX margin measured from the right edge.
            x = (layout.viewWidth - layout.cardWidth) - layout.sideX;
            y = layout.sideY;
        }

        return new int[]{x, y};
    }

    /**
     * Gets list of cards with player.
     *
     * @return list of cards
     */
    public List<Card> getHand() {

        return hand;
    }

    /**
     * Lays cards in hand using the given layout metrics.
     *
     * @param playerIndex the player's index in the view's list
     * @param layout      the layout metrics
     */
    public void layoutHand(int playerIndex, HandLayout layout) {

        if (this.hand.size() == 0) {

            return;
        }

        int position = (seat + offset) % 4;

        if (position == 0) {

            // Cards sit side by side with no overlap, centred. Example: viewWidth 1000, 5 cards of
            // width 100 gives a start x of 250.
            int x = (layout.viewWidth - (this.hand.size() * layout.cardWidth)) / 2;
            int y = layout.viewHeight - layout.cardHeight;

            for (Card card : this.hand) {

                card.setX(x);
                card.setY(y);

                x += layout.cardWidth;
            }
        }

        if (position == 1) {

            int x = layout.sideX;
            int y = layout.sideY;

            // The side and top positions put every card on the same spot.
            for (Card card : this.hand) {

                card.setX(x);
                card.setY(y);
            }
        }

        if (position == 2) {

            int x = layout.topX;
            int y = layout.topY;

            for (Card card : this.hand) {

                card.setX(x);
                card.setY(y);
            }
        }

        if (position == 3) {

            int x = (layout.viewWidth - layout.cardWidth) - layout.sideX;
            int y = layout.sideY;

            for (Card card : this.hand) {

                card.setX(x);
                card.setY(y);
            }
        }
    }

    /**
     * Gets a key/value map of each suit's cards. List of cards in each suit are
     * sorted in reverse order, highest first.
     *
     * @return a key/value map of suit's cards
     */
    protected Map<Integer, List<Card>> getCardsBySuit() {

        if (cardsBySuit == null) {

            cardsBySuit = new HashMap<Integer, List<Card>>();

            for (Card h : hand) {

                List<Card> cl = cardsBySuit.get(h.getSuit());

                if (cl == null) {

                    cl = new ArrayList<Card>();
                    cardsBySuit.put(h.getSuit(), cl);
                }

                cl.add(h);
            }

            for (Map.Entry<Integer, List<Card>> et : cardsBySuit.entrySet()) {

                // Each list is in descending natural order of Card. Callers treat index 0 as the
                // highest card and the last index as the lowest.
                Collections.sort(et.getValue(), Collections.reverseOrder());
            }
        }

        return cardsBySuit;
    }

    /**
     * Gets player seat.
     *
     * @return player seat
     */
    public int getSeat() {

        return seat;
    }
}
