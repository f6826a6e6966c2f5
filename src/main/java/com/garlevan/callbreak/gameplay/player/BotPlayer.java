/*
 * Plays the bot's seat in the game: it bids by counting the tricks each suit's top cards are
 * likely to win, and picks a card by where it sits in the current trick. Both `bid` and
 * `chooseCard` work from the suit map cached by `getCardsBySuit`, whose lists run highest rank
 * first. `chooseCard` reads the cards played so far per suit from `GameView`, then hands its pick
 * to `removeCard`, so the hand and the cached map stay in step across tricks.
 */
package com.garlevan.callbreak.gameplay.player;

import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.sprites.Card;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A player type that is backed by an algorithmic mind.
 */
public class BotPlayer extends AbstractPlayer {
    
    /**
     * Drives the random choices: the coin flip for ace-queen in bidding, the random lead suit, and
     * the random mid-rank winner in second or third seat.
     */
    Random r = new Random();
    
    /**
     * Creates BotPlayer.
     * 
     * @param seat the seat
     */
    public BotPlayer(int seat) {
        
        super(seat, 0);
    }

    /**
     * Counts 1 for an ace, plus 1 for a second sure honour when the suit has 2 to 6 cards. For
     * example A,K,5 gives 2, K,9 gives 1, and A,Q gives 1 or 2 on a coin flip. A suit of 7 or more
     * cards only gets its ace counted.
     */
    private int estimateSuitTricks(int suit, Map<Integer, List<Card>> cardsBySuit) {
        
        int estimate = 0;
        
        if (cardsBySuit.containsKey(suit)) {
            
            List<Card> cl = cardsBySuit.get(suit);
            
            // Ranks: 14 ace, 13 king, 12 queen
            estimate = (cl.get(0).getRank() == 14) ? 1 : 0;
            
            if ((cl.size() > 1) && (cl.size() <= 6)) {
                
                if ((cl.get(0).getRank() == 14) && (cl.get(1).getRank() == 13)) {
                    
                    estimate++;
                    
                } else if ((cl.get(0).getRank() == 14) && (cl.get(1).getRank() == 12)) {
                    
                    if (r.nextInt(2) == 0) {
                        estimate++;
                    }
                    
                } else if (cl.get(0).getRank() == 13) {
                    
                    estimate++;
                }
            }
        }
        
        return estimate;
    }
    
    /**
     * Counts the cards of this suit played in earlier tricks that outrank the card, skipping any
     * in the current trick. The card is top when every rank above it is accounted for. For
     * example, a king with the ace already played gives 14 - 1 = 13, so it is top. When following,
     * a suit with no cards played yet never counts as top.
     */
    private boolean isHighestRemaining(Card card, List<Card> playedCards, List<Card> playedInSuit, boolean forLead) {
        
        if (!forLead && ((playedInSuit == null) || playedInSuit.isEmpty())) {
            
            return false;
        }
        

        int cardRank = card.getRank();
        
        int higherCount = 0;
        
        if (playedInSuit != null) {
            
            for (Card pc : playedInSuit) {
                
                if (!playedCards.contains(pc) && (pc.getRank() > cardRank)) {
                    
                    higherCount++;
                }
            }
        }
        
        // 14 is the ace's rank
        return ((14 - higherCount) == cardRank);
    }
    
    @Override
    public Card chooseCard(int leadSuit, int trumpSuit, List<Card> playedCards) {

        // Pauses 200 ms so the bot's play is not instant.
        AppUtils.sleep(200);

        Map<Integer, List<Card>> cardsBySuit = getCardsBySuit();
        Map<Integer, List<Card>> playedCardsBySuit = GameView.getSuitToPlayedCards();
        
        // A lead suit of -1 means the bot leads this trick, so it picks a suit first.
        if (leadSuit == -1) {

            loop:
            while (leadSuit == -1) {

                leadSuit = r.nextInt(4) + 1;

                if (!cardsBySuit.containsKey(leadSuit)) {

                    // When the random suit is not held, falls back to the first key of the
                    // HashMap, whose order is not sorted.
                    leadSuit = cardsBySuit.keySet().iterator().next();
                }
                
                // Leads trump only if the hand is all trump or its top trump can't be beaten;
                // otherwise it resets to -1 and draws again.
                if (leadSuit == trumpSuit) {
                    
                    List<Card> cl = cardsBySuit.get(leadSuit);
                    
                    // Has all trump, with no checking further.
                    if (cl.size() == hand.size()) {
                        
                        break loop;
                    }
                    
                    List<Card> playedInSuit = playedCardsBySuit.get(leadSuit);
                    
                    if (isHighestRemaining(cl.get(0), playedCards, playedInSuit, true)) {
                        
                        break loop;
                    }
                    
                    leadSuit = -1;
                }
            }
        }

        // Tracks the highest lead-suit and trump ranks already in the trick; -1 means none were
        // played.
        int playedLeadRank = -1;
        int playedTrumpRank = -1;
        Card card = null;

        for (Card c : playedCards) {

            if ((c.getSuit() == leadSuit) && (c.getRank() > playedLeadRank)) {

                playedLeadRank = c.getRank();
            }

            if ((c.getSuit() == trumpSuit) && (c.getRank() > playedTrumpRank)) {

                playedTrumpRank = c.getRank();
            }
        }

        List<Card> cl = cardsBySuit.get(leadSuit);
        List<Card> playedInSuit = playedCardsBySuit.get(leadSuit);

        // Void in the lead suit: with no trump either it discards its lowest card, otherwise it
        // tries to trump.
        if ((cl == null) || cl.isEmpty()) {

            if (!cardsBySuit.containsKey(leadSuit) && !cardsBySuit.containsKey(trumpSuit)) {

                card = lowestCard();

            } else if (!cardsBySuit.containsKey(leadSuit)) {

                List<Card> tl = cardsBySuit.get(trumpSuit);

                // The list runs highest first, so the count of trumps that beat the best played
                // trump, minus one, indexes the lowest winning trump. For example, with trumps
                // 12,9,4 against a played 8, the count is 2 and it plays the 9.
                if (tl.get(0).getRank() > playedTrumpRank) {

                    int idx = 0;

                    for (Card c : tl) {

                        if (c.getRank() > playedTrumpRank) {

                            idx++;
                        }
                    }

                    card = tl.get(idx - 1);

                } else {

                    // Can't win with trump: plays the lowest trump only when nothing else is held,
                    // else discards via `lowestCard`.
                    if (tl.size() == hand.size()) {

                        card = tl.get(tl.size() - 1);

                    } else {

                        card = lowestCard();
                    }
                }
            }

        } else if (playedCards.isEmpty()) {

            // Leading a held suit: plays the top card when it is the only one, an ace or a sure
            // winner, else the lowest.
            if ((cl.size() == 1) || (cl.get(0).getRank() == 14) || isHighestRemaining(cl.get(0), playedCards, playedInSuit, false)) {
                
                card = cl.get(0);

            } else {

                card = cl.get(cl.size() - 1);
            }

        } else if ((playedCards.size() == 1) || (playedCards.size() == 2)) {

            // Second or third seat can only win in the lead suit if trump was led or nobody has
            // trumped yet.
            if (((leadSuit == trumpSuit) || (playedTrumpRank == -1)) && (cl.get(0).getRank() > playedLeadRank)) {

                int idx = 0;

                if ((cl.size() == 1) || (cl.get(0).getRank() == 14) || isHighestRemaining(cl.get(0), playedCards, playedInSuit, false)) {
                    
                    idx = 0;
                    
                } else {
                    
                    int count = 0;

                    for (Card c : cl) {

                        if (c.getRank() > playedLeadRank) {

                            count++;
                        }
                    }

                    if (count > 1) {

                        // Picks at random among the winning cards below the top one, so idx falls
                        // in 1..count-1. For example, holding 12,10,7,3 against a lead of 8, the
                        // count is 3 and it plays the 10 or the 7. With one winner, idx stays 0.
                        idx = r.nextInt(count - 1) + 1;
                    }
                }

                card = cl.get(idx);

            } else {

                card = cl.get(cl.size() - 1);
            }

        } else {

            // Last seat: the winner count minus one gives the cheapest card that still takes the
            // trick.
            if (((leadSuit == trumpSuit) || (playedTrumpRank == -1)) && (cl.get(0).getRank() > playedLeadRank)) {

                int idx = 0;

                for (Card c : cl) {

                    if (c.getRank() > playedLeadRank) {

                        idx++;
                    }
                }

                idx--;

                card = cl.get(idx);

            } else {

                card = cl.get(cl.size() - 1);
            }
        }

        // Removing through the cached map keeps the suit lists used by later calls in step with
        // the hand.
        removeCard(card, cardsBySuit);

        return card;
    }

    @Override
    public int bid() {

        Map<Integer, List<Card>> cardsBySuit = getCardsBySuit();
        
        // Suits 1 to 3 are the side suits; suit 4 is handled below as trump.
        int hands = estimateSuitTricks(1, cardsBySuit) 
                + estimateSuitTricks(2, cardsBySuit)
                + estimateSuitTricks(3, cardsBySuit);
        
        // Ends as the shortest side-suit length, or 0 if any side suit is missing.
        int minimumEntries = Integer.MAX_VALUE;
        
        if (cardsBySuit.containsKey(1)) {
            
            minimumEntries = (minimumEntries > cardsBySuit.get(1).size()) 
                    ? cardsBySuit.get(1).size()
                            : minimumEntries;
        } else {
            
            minimumEntries = 0;
        }
        
        if (cardsBySuit.containsKey(2)) {
            minimumEntries = (minimumEntries > cardsBySuit.get(2).size()) 
                    ? cardsBySuit.get(2).size()
                            : minimumEntries;
        } else {

            minimumEntries = 0;
        }
        
        if (cardsBySuit.containsKey(3)) {

            minimumEntries = (minimumEntries > cardsBySuit.get(3).size()) 
                    ? cardsBySuit.get(3).size()
                            : minimumEntries;
        } else {

            minimumEntries = 0;
        }
        
        // Suit 4 is the trump suit
        List<Card> trumpCards = cardsBySuit.get(4);
        
        if ((trumpCards != null) && !trumpCards.isEmpty()) {
            
            int trumpTricks = ((trumpCards.get(0).getRank() == 14) ? 1 : 0);
            
            if (trumpCards.size() > 1) {
                
                if ((trumpCards.get(0).getRank() == 14) && (trumpCards.get(1).getRank() == 13)) {
                    
                    trumpTricks++;
                    
                } else if ((trumpCards.get(0).getRank() == 14) && (trumpCards.get(1).getRank() == 12)) {
                    
                    if (r.nextInt(2) == 0) {
                        trumpTricks++;
                    }
                    
                } else if (trumpCards.get(0).getRank() == 13) {
                    
                    trumpTricks++;
                }
            }
            
            hands += trumpTricks;
            
            // A short or void side suit lets spare trumps ruff. Trumps beyond the ones already
            // counted plus a reserve add tricks, and the reserve is bigger when the short suit
            // still has 1 or 2 cards. For example, A,K,9,7,5,3 of trump with a void suit gives 6 -
            // (2 + 2) = 2 extra.
            if (minimumEntries <= 2) {
                
                if ((trumpCards.size()) > 2) {
                    
                    int reserve = 2;
                    
                    if ((minimumEntries == 2) && (trumpCards.size() <= 5)) {
                        
                        reserve = 4;
                        
                    } else if ((minimumEntries == 1) && (trumpCards.size() <= 5)) {
                        
                        reserve = 3;
                    }
                    
                    int count = (trumpCards.size() - (trumpTricks + reserve));
                    
                    if (count > 0) {
                        
                        hands += count;
                    }
                }
            }
        }
        
        // Clamps the bid to 1..8.
        return (hands == 0) ? 1 : (hands > 8) ? 8 : hands;
    }
}
