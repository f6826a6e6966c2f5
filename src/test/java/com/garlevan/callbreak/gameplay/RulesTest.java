/*
 * Checks the game's rules against fixed hands. A GameView taken from a built GameActivity decides
 * trick winners and applies scores. A BotPlayer given chosen card codes reports its legal cards
 * and its bid. Every test starts from Table.load, so the deck, game state and layout exist before
 * the activity is built.
 */
package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import com.garlevan.callbreak.GameActivity;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.gameplay.player.BotPlayer;
import com.garlevan.callbreak.sprites.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RulesTest {

    private GameView view;

    @Before
    public void openGame() {
        // Table.load has to come before buildActivity because the activity's view is built against
        // the loaded state and layout.
        Table.load();
        // The GameView is found by its layout id in the set-up activity, and the score test writes
        // into its maps directly.
        view = Robolectric.buildActivity(GameActivity.class).setup().get().findViewById(R.id.gameViewActivity);
    }

    /**
     * Cards are made in the order given, and that order is the play order that trickWinnerIndex
     * and getLegalCards receive.
     */
    private static List<Card> cards(int... codes) {
        List<Card> cards = new ArrayList<Card>();
        for (int code : codes) {
            cards.add(new Card(code));
        }
        return cards;
    }

    /**
     * Cards are added one by one in the order given, so the hand order matches the order the
     * assertions expect back.
     */
    private static BotPlayer holding(int... codes) {
        BotPlayer player = new BotPlayer(1);
        for (Card card : cards(codes)) {
            player.addCard(card);
        }
        return player;
    }

    /**
     * Returns the codes of the legal cards in the order getLegalCards yields them, so the
     * assertions compare order as well as membership.
     */
    private static List<Integer> legal(BotPlayer player, int leadSuit, int... trick) {
        List<Integer> codes = new ArrayList<Integer>();
        for (Card card : player.getLegalCards(cards(trick), leadSuit)) {
            codes.add(card.getCode());
        }
        return codes;
    }

    @Test
    public void trickGoesToTheHighestTrumpElseTheHighestOfTheLedSuit() {
        // Each expected value is a position within the given list of four cards.
        assertEquals(2, view.trickWinnerIndex(cards(210, 214, 402, 305)));
        assertEquals(1, view.trickWinnerIndex(cards(110, 114, 112, 305)));
        assertEquals(0, view.trickWinnerIndex(cards(110, 305, 214, 209)));
    }

    @Test
    public void legalCardsFollowAndBeatElseTrumpElseAny() {
        assertEquals(Arrays.asList(212), legal(holding(212, 205, 402, 110), 2, 208));
        assertEquals(Arrays.asList(212, 205), legal(holding(212, 205, 402, 110), 2, 213));
        assertEquals(Arrays.asList(212, 205), legal(holding(212, 205, 402, 110), 2, 208, 403));
        assertEquals(Arrays.asList(402), legal(holding(402, 110), 2, 208));
        assertEquals(Arrays.asList(402, 110), legal(holding(402, 110), 2, 208, 405));
        assertEquals(Arrays.asList(110, 305), legal(holding(110, 305), 2, 208));
        // With lead suit -1 and an empty trick, the whole hand is expected back in the order it
        // was added.
        assertEquals(Arrays.asList(212, 205, 402, 110), legal(holding(212, 205, 402, 110), -1));
    }

    @Test
    public void botBidsStayBetweenOneAndEight() {
        assertEquals(1, holding(102, 103, 104, 105, 106, 202, 203, 204, 205, 302, 303, 304, 305).bid());
        assertEquals(8, holding(402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414).bid());
    }

    @Test
    public void madeBidsScoreTenTimesPlusOvertricksAndMissedOnesLoseTenTimes() {
        // Traced against the expected row: seat 0 bids 3 and wins 5, giving 30 + 2 = 32. Seat 1
        // bids 4 and wins 2, giving -40. Seat 2 makes exactly 2, giving 20. Seat 3 bids 1 and wins
        // 4, giving 10 + 3 = 13.
        int[] bids = {3, 4, 2, 1};
        int[] won = {5, 2, 2, 4};
        for (int seat = 0; seat < 4; seat++) {
            view.bids.put(seat, bids[seat]);
            view.tricksWon.put(seat, won[seat]);
        }
        view.updateScores();
        // The first hand's scores are row 0 of the holder's score list, and a single updateScores
        // call counts as one hand played.
        assertArrayEquals(new int[] {32, -40, 20, 13}, GameView.getGameHolder().scores.get(0));
        assertEquals(1, GameView.getGameHolder().handsPlayed);
        assertEquals(1, GameView.getGameHolder().handLeader);
    }
}
