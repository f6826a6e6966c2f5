package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garlevan.callbreak.NearbyManager;
import com.garlevan.callbreak.NetworkActivity;
import com.garlevan.callbreak.NetworkGameActivity;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leave() {
        NearbyManager.getInstance().reset();
        NearbyManager.getInstance().shutdown();
    }

    private static void receive(String message) {
        NearbyManager.getInstance().onMessageReceived("host", message.getBytes(), true);
    }

    @Test
    public void aJoinerInSeatTwoSitsAtTheBottomWithTheHostOpposite() throws Exception {
        receive("init;2");
        receive("init;x");
        assertEquals(2, NearbyManager.getInstance().getPlayerIndex());

        StringBuilder deck = new StringBuilder();
        for (Card card : GameView.deck) {
            deck.append(card.getCode()).append(',');
        }
        receive("Game Starting;7|0|0|" + deck + "|0#1#2#3#|Hana#Bo#Jo#Bi#");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkGameActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(lobby.isFinishing());

        NetworkGameView view = Robolectric.buildActivity(NetworkGameActivity.class, start).setup().get().findViewById(R.id.gameViewActivity);
        assertTrue(view.players.get(0) instanceof HumanPlayer);
        assertEquals(2, view.players.get(0).getSeat());
        assertTrue(view.players.get(2) instanceof NetworkPlayer);
        assertEquals(0, view.players.get(2).getSeat());
        assertEquals(Arrays.asList("Jo", "Bi", "Hana", "Bo"), view.endpointIds);
        assertEquals(2, view.leader);

        // The host deals card i to seat i mod 4: seat 2, here at the bottom, gets every fourth from
        // the third.
        view.dealCards(view.leader);
        List<Integer> hand = new ArrayList<Integer>();
        for (Card card : view.players.get(0).getHand()) {
            hand.add(card.getCode());
        }
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 2; i < 52; i += 4) {
            expected.add(GameView.deck.get(i).getCode());
        }
        assertEquals(expected, hand);

        // Anything else goes to the game view, in the joiner's seats.
        receive("HANDS;0,3");
        for (int i = 0; i < 100 && view.bids.get(2) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, (int) view.bids.get(2));
    }

    @Test
    public void theHostTakesThreePlayersAndIgnoresGameStarting() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("callbreak.nearby.port", "47691");
        lobby.findViewById(R.id.button_advertise).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NearbyManager host = NearbyManager.getInstance();
        receive("Game Starting;7|0|0|102,|0#|Hana#");
        assertNull(shadowOf(app).getNextStartedActivity());

        host.getConnectedEndpoints().addAll(Arrays.asList("endpoint-1", "endpoint-2", "endpoint-3"));
        host.onConnectionRequest("endpoint-4", "device", "Zed", null);
        assertNull("a fourth joiner is refused", ShadowDialog.getLatestDialog());
        host.getConnectedEndpoints().remove("endpoint-3");
        host.onConnectionRequest("endpoint-4", "device", "Zed", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.getGoogleClient().c();
    }
}
