/*
 * Checks the Nearby multiplayer rules without a second device. Each test opens the lobby as a
 * player named Jo. Messages go straight into the NearbyManager singleton as if a host had sent
 * them, and the singleton is reset and shut down after each test. The tests check how a joiner
 * maps the host's seats onto its own screen, how a host limits joiners, how an early answer is
 * kept, and that leaving clears the session. The helper tap puts the lobby into host or join mode,
 * and answer runs a remote player's blocking turn with a time limit.
 */
package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlevan.callbreak.GameStatsActivity;
import com.garlevan.callbreak.NearbyManager;
import com.garlevan.callbreak.NetworkActivity;
import com.garlevan.callbreak.NetworkGameActivity;
import com.garlevan.callbreak.NetworkGameStatsActivity;
import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.gameplay.player.HumanPlayer;
import com.garlevan.callbreak.gameplay.player.NetworkPlayer;
import com.garlevan.callbreak.sprites.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NearbyRulesTest {

    private Application app;
    private NetworkActivity lobby;

    @Before
    public void openLobby() {
        app = Table.load();
        Prefs.putString(app, "name", "Jo");
        lobby = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        // Runs pending main-looper work so the lobby has finished starting before any message
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leave() {
        // Resets and shuts down the singleton so no connection, seat or mode carries over into the
        // next test.
        NearbyManager.getInstance().reset();
        NearbyManager.getInstance().shutdown();
    }

    private static void receive(String message) {
        // Hands the manager a message from the endpoint "host", as it would arrive over Nearby.
        NearbyManager.getInstance().onMessageReceived("host", message.getBytes(), true);
    }

    @Test
    public void aJoinerInSeatTwoSitsAtTheBottomWithTheHostOpposite() throws Exception {
        receive("init;2");
        // A second init with no number must leave the seat from the first one.
        receive("init;x");
        assertEquals(2, NearbyManager.getInstance().getPlayerIndex());

        StringBuilder deck = new StringBuilder();
        for (Card card : GameView.deck) {
            // The start message carries the whole deck as a comma-separated list of card codes, in
            // GameView.deck order.
            deck.append(card.getCode()).append(',');
        }
        receive("Game Starting;7|0|0|" + deck + "|0#1#2#3#|Hana#Bo#Jo#Bi#");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkGameActivity.class.getName(), start.getComponent().getClassName());
        // The game is started from the application context, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue("a device refuses a start from the app's context that asks for no task",
                (start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(lobby.isFinishing());

        // A round left from a single-player game, and a saved one.
        GameView.getGameHolder().scores.add(new int[] {10, 10, 10, 10});
        Prefs.putInteger(app, "savedGame", 1);
        Prefs.putInteger(app, "saveRounds", 9);
        NetworkGameView view = Robolectric.buildActivity(NetworkGameActivity.class, start).setup().get().findViewById(R.id.gameViewActivity);
        // A hand number of 0 clears the leftover single-player round. The saved single-player game
        // is left alone.
        assertTrue("hand 0 starts a new game", GameView.getGameHolder().scores.isEmpty());
        assertEquals("the saved game is kept", 1, (int) Prefs.getInteger(app, "savedGame", 0));
        assertTrue(view.players.get(0) instanceof HumanPlayer);
        assertEquals(2, view.players.get(0).getSeat());
        assertTrue(view.players.get(2) instanceof NetworkPlayer);
        assertEquals(0, view.players.get(2).getSeat());
        // Every list is rotated so that the local seat 2 comes first. Host seat 0 lands at index
        // 2, opposite, and names "Hana#Bo#Jo#Bi#" become Jo, Bi, Hana, Bo.
        assertEquals(Arrays.asList("Jo", "Bi", "Hana", "Bo"), view.playerNames);
        assertEquals(2, view.leader);

        // The host deals card i to seat i mod 4: seat 2, here at the bottom, gets every fourth from
        // the third.
        view.dealCards(view.leader);
        List<Integer> hand = new ArrayList<Integer>();
        for (Card card : view.players.get(0).getHand()) {
            hand.add(card.getCode());
        }
        List<Integer> expected = new ArrayList<Integer>();
        // Host seat i gets deck cards i, i+4, …, so seat 2 gets cards 2, 6, …, 50, which is 13
        // cards.
        for (int i = 2; i < 52; i += 4) {
            expected.add(GameView.deck.get(i).getCode());
        }
        assertEquals(expected, hand);

        // Anything else goes to the game view, in the joiner's seats.
        receive("HANDS;0,3");
        // Waits up to 100 × 20 ms = 2 s for the HANDS message to put a bid of 3 in seat 2.
        for (int i = 0; i < 100 && view.bids.get(2) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, (int) view.bids.get(2));

        // While the joiner is asked for a card, the app's other background work goes on.
        receive("ASK CARD;2,-1,4,");
        CountDownLatch other = new CountDownLatch(1);
        // A task on AsyncTask's shared executor must still run within 5 s while the card question
        // is waiting for an answer.
        AsyncTask.execute(other::countDown);
        assertTrue(other.await(5, TimeUnit.SECONDS));
    }

    /** Turns Wi-Fi on and taps Host or Join. */
    private NearbyManager tap(int button) {
        // Reports a connected Wi-Fi network and sets the Nearby port system property before the
        // button is clicked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("callbreak.nearby.port", "47691");
        lobby.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return NearbyManager.getInstance();
    }

    /** Runs a remote player's turn on its own thread, and gives its result within 5 s. */
    private static <T> T answer(Callable<T> turn) throws Exception {
        // The turn runs on a daemon thread so that a turn which never returns cannot keep the JVM
        // alive. get throws TimeoutException after 5 s.
        FutureTask<T> task = new FutureTask<T>(turn);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theHostTakesThreePlayersAndIgnoresGameStarting() {
        NearbyManager host = tap(R.id.button_advertise);
        // A host must not start a game from a Game Starting message, so no activity is opened.
        receive("Game Starting;7|0|0|102,|0#|Hana#");
        assertNull(shadowOf(app).getNextStartedActivity());

        host.getConnectedEndpoints().addAll(Arrays.asList("endpoint-1", "endpoint-2", "endpoint-3"));
        host.onConnectionRequest("endpoint-4", "device", "Zed", null);
        // Three connected endpoints fill the table, so a request from a fourth gets no accept
        // dialog. Once one leaves, the same request is offered.
        assertNull("a fourth joiner is refused", ShadowDialog.getLatestDialog());
        host.getConnectedEndpoints().remove("endpoint-3");
        host.onConnectionRequest("endpoint-4", "device", "Zed", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.getGoogleClient().c();
    }

    @Test
    public void theHostKeepsAnAnswerThatComesBeforeItWaits() throws Exception {
        NearbyManager host = tap(R.id.button_advertise);
        final NetworkPlayer[] joiner = new NetworkPlayer[1];
        final Card ace = new Card(414);
        // The joiner answers while the host is still sending the question.
        NetworkGameView view = new NetworkGameView(lobby, null) {
            @Override
            public String askHandsMessage(int playerIndex) {
                joiner[0].submitBid(5);
                return super.askHandsMessage(playerIndex);
            }

            @Override
            public String askCardMessage(int player, int leadCardSuit, int trumpSuit, List<Card> trickCards) {
                joiner[0].receiveCard(ace);
                return super.askCardMessage(player, leadCardSuit, trumpSuit, trickCards);
            }
        };
        joiner[0] = new NetworkPlayer(view, 1, 0);
        joiner[0].getHand().add(ace);
        assertEquals(5, (int) answer(joiner[0]::bid));
        // The chosen card must be the very object received, and it must leave the player's hand.
        assertSame(ace, answer(() -> joiner[0].chooseCard(-1, 4, new ArrayList<Card>())));
        assertTrue(joiner[0].getHand().isEmpty());
        host.getGoogleClient().c();
    }

    @Test
    public void aJoinerConnectsToTheHostItPicksAndALostHostOnlyLeavesTheList() {
        NearbyManager joiner = NearbyManager.getInstance();
        joiner.onEndpointFound("ann", "device", "service", "Ann");
        // Each found host opens its own pick dialog, so ann and ben are separate dialogs.
        AlertDialog ann = (AlertDialog) ShadowDialog.getLatestDialog();
        joiner.onEndpointFound("ben", "device", "service", "Ben");
        AlertDialog ben = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(ann).clickOnItem(0);
        // The connect attempt is checked through the NearbyManager log line, which carries the
        // endpoint id and the name.
        assertTrue(ShadowLog.getLogsForTag("NearbyManager").stream().anyMatch(log -> log.msg.equals("connectTo:ann:Ann")));
        assertTrue(ben.isShowing());

        joiner.onEndpointLost("ben");
        // Losing a host that was only listed keeps the same manager instance. It just closes that
        // host's dialog.
        assertSame("still discovering", joiner, NearbyManager.getInstance());
        assertTrue("its list closes, and no error shows", !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!lobby.isFinishing());
    }

    private String firstScoreName() {
        TableLayout table = new TableLayout(app);
        // Fills a new table with the totals and returns the name in row 1, the first seat's row.
        GameStatsActivity.buildTotalsTable(table, lobby);
        return ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void leavingTheLobbyOrAFinishedGameEndsTheSessionSoAScoreTableNamesTheBots() {
        tap(R.id.button_discover);
        // Leaving the lobby while discovering ends the session, so the table names the local
        // player You.
        lobby.onBackPressed();
        assertEquals("You", firstScoreName());

        // The lobby is opened again by hand so that the host part starts from a fresh lobby.
        openLobby();
        tap(R.id.button_advertise);
        GameView.getGameHolder().scores.add(new int[] {10, 10, 10, 10});
        // Marking every hand as played makes the stats screen's back press end the hosted session.
        GameView.getGameHolder().handsPlayed = GameView.getGameHolder().handsPerGame;
        Robolectric.buildActivity(NetworkGameStatsActivity.class).setup().get().onBackPressed();
        assertEquals("You", firstScoreName());
    }
}
