/*
 * Plays a four-seat card game over a nearby connection, with the hosting device running the game
 * and the other devices mirroring it through text messages. The host shuffles, broadcasts the deck
 * and seats, collects bids in seat order, then for each of 13 tricks gets each seat's card. After
 * each announcement it waits until every endpoint answers STATE APPLIED. Clients rebuild the deck
 * and players from the start message, apply HANDS and CARDS messages as they arrive, and block in
 * awaitTurnCards until ALL HANDS DONE or TURN DONE releases them. update runs on the game thread
 * while processMessageAsync feeds handleMessage on a single-thread executor; the two WaitSlot
 * monitors link the two threads. Global seat numbers are rotated by seatOffset so the local player
 * always sits in slot 0.
 */
package com.garlevan.callbreak.gameplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.garlevan.callbreak.NearbyManager;
import com.garlevan.callbreak.NetworkGameActivity;
import com.garlevan.callbreak.NetworkGameStatsActivity;
import com.garlevan.callbreak.game.Animations;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.CardPlacement;
import com.garlevan.callbreak.game.GameRuntimeException;
import com.garlevan.callbreak.gameplay.player.AbstractPlayer;
import com.garlevan.callbreak.gameplay.player.BotPlayer;
import com.garlevan.callbreak.gameplay.player.HumanPlayer;
import com.garlevan.callbreak.gameplay.player.NetworkPlayer;
import com.garlevan.callbreak.sprites.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkGameView extends GameView {

    /**
     * The size of this list is the number of STATE APPLIED replies the host waits for after each
     * announcement.
     */
    private List<String> endpoints; // Remote Devices
    private boolean isHost;
    private boolean connected;
    /**
     * Example: a client with player index 1 gets offset 3, so global seat 1 maps to slot (1+3)%4 =
     * 0 and the host's seat 0 maps to slot 3; the host's offset is 0.
     */
    private int seatOffset; // Rotates global seat indices so the local player sits at 0

    /**
     * Keyed by card code and built lazily from the deck, so the first lookup must happen while the
     * deck still holds every card.
     */
    Map<Integer, Card> cardIdToCardMap;

    // Messages are handled in order on this game's own thread, so a handler that waits for this
    // player, even after the game is left, holds up no other game or background task.
    private final ExecutorService messageThread = Executors.newSingleThreadExecutor();


    @Override
    public boolean showsPlayerNames() {
        return connected;
    }

    /** A network game is never saved, so a saved single-player game is not resumed into it. */
    @Override
    public boolean hasSavedGame() {
        return false;
    }

    /**
     * Both slots start not ready, so release messages that arrive before anyone waits are dropped
     * by the ready checks in handleMessage and releaseStateWait.
     */
    public NetworkGameView(Context context, AttributeSet attr) {
        super(context, attr);
        turnLock.setReady(false);
        stateAppliedSlot = new WaitSlot();
        stateAppliedSlot.setReady(false);
    }

    @Override
    public void initGame() {
        endpoints = NearbyManager.getInstance().getConnectedEndpoints();
        // A device that advertises is the host; only the host takes the player names from
        // NearbyManager, and clients get them from the start message.
        this.isHost = NearbyManager.getInstance().isAdvertising();
        if (isHost) {
            this.playerNames = NearbyManager.getInstance().getPlayerNames();
        }
        this.connected = NearbyManager.getInstance().isConnected();

        // On a client this message goes to handleMessage, whose Game Starting branch fills the
        // deck, the four player slots and the names before they are stored back.
        String initGameMsg = NearbyManager.getInstance().getLastMessage();
        int playerIndex = NearbyManager.getInstance().getPlayerIndex();
        this.seatOffset = playerIndex == 0 ? 0 : (4 - playerIndex);
        this.players = new ArrayList<>();
        // Example with one endpoint: slot 0 is the local human, slot 1 a network player, and slots
        // 2 and 3 are bots.
        if (isHost) {
            players.add(new HumanPlayer(this, 0, 0));
            for (int i = 0; i < endpoints.size(); i++) {
                players.add(new NetworkPlayer(this, i + 1, 0));
            }
            for (int i = endpoints.size(); i < 3; i++) {
                players.add(new BotPlayer(i + 1));
            }
        }
        else {
            handleMessage(initGameMsg);
            NearbyManager.getInstance().setPlayerNames(playerNames);
        }
        // The start seat is rotated into local slots; for example, start player 2 with offset 3
        // gives leader (2+3)%4 = 1.
        leader = (getGameHolder().startPlayer + seatOffset) % 4;

        bids = new HashMap<>();
        tricksWon = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            tricksWon.put(i, 0);
        }
        NearbyManager.getInstance().setGameView(this);
        handsBidResponse = new WaitSlot();
        handsBidResponse.setReady(false);
        cardPlayResponse = new WaitSlot();
        cardPlayResponse.setReady(false);
        cardReturnResponse = new WaitSlot();
        cardReturnResponse.setReady(false);
    }


    @Override
    public void update() {
        try {

            AppUtils.sleep(500);
            trumpSuit = 4;

            // The host sends the shuffled deck before dealing so clients can deal the same cards.
            // The deal animation runs on its own thread while this thread waits for every client
            // to acknowledge its own deal, and only then is that thread joined.
            if (isHost) {
                shuffleDeck();
                NearbyManager.getInstance().sendMessage(getGameStartedMessage());
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dealCards(leader);
                    }
                });
                t.start();
                waitForStateApplied();
                t.join();
            } else {
                // The client deals from the deck that handleMessage rebuilt in the host's order,
                // then acknowledges.
                dealCards(this.leader);
                NearbyManager.getInstance().sendMessage(getStateAppliedMessage());
            }

            for (AbstractPlayer player : players) {
                Collections.sort(player.getHand(), Collections.reverseOrder());
            }
            render();
            AppUtils.sleep(400);

            if (isHost) {
                // Bids go in seat order from the leader; for example, leader 2 bids in order 2, 3,
                // 0, 1. The host's offset is 0, so each slot number sent is also the global seat.
                for (int i = 0; i < 4; i++) {
                    int seat = (leader + i) % 4;
                    int handCount = players.get(seat).bid();
                    NearbyManager.getInstance().sendMessage(handsMessage(seat, handCount));
                    bids.put(seat, handCount);
                    AppUtils.sleep(400);
                    render();
                }
                NearbyManager.getInstance().sendMessage(getAllHandsDoneMessage());
            } else {
                // Wait until the host has announced all hands
                awaitTurnCards();
            }
            render();

            if (leader != 0) {
                AppUtils.sleep(1000);
            }

            for (int t = 0; t < 13; t++) {
                List<Card> trick = new ArrayList<Card>();

                if (isHost) {
                    int leadCardSuit = -1;
                    // A lead suit of -1 means no card has been played yet in this trick; the first
                    // card then sets it for the remaining three choices.
                    for (int i = 0; i < 4; i++) {
                        final int seat = (leader + i) % 4;
                        final Card card = players.get(seat).chooseCard(leadCardSuit, trumpSuit, trick);
                        trick.add(card);
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                playCard(card, seat);
                            }
                        });
                        // The card is announced before its animation thread starts.
                        // waitForStateApplied keeps the host from choosing the next card until
                        // every client has shown this one.
                        NearbyManager.getInstance().sendMessage(cardsMessage(seat, card.getCode()));
                        thread.start();
                        waitForStateApplied();
                        thread.join();
                        if (leadCardSuit == -1) {
                            leadCardSuit = card.getSuit();
                        }
                    }
                    // TURN DONE lists the trick in play order starting from the leader, so clients
                    // compute the same winner in finishTrick.
                    NearbyManager.getInstance().sendMessage(turnDoneMessage(trick));
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            finishTrick(trick);
                        }
                    });
                    thread.start();
                    waitForStateApplied();
                    thread.join();


                } else {
                    // Block until the host sends the card ID list of the trick
                    finishTrick(awaitTurnCards());
                    NearbyManager.getInstance().sendMessage(getStateAppliedMessage());
                }
            }

            // Scores and the stats screen follow only when getWaitingOnStop returns 0 or 2.
            if (getWaitingOnStop() == 0 || getWaitingOnStop() == 2) {
                updateScores();
                Intent intent = new Intent(activity, NetworkGameStatsActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }

        } catch (Exception e) {
            // Any exception, including one thrown from an interrupted wait, ends the round here
            // after printing, with no scoring.
            e.printStackTrace();
        }
    }

    /**
     * A client-side slot: awaitTurnCards waits on it. TURN DONE stores its card list in the value,
     * while ALL HANDS DONE only wakes the waiter.
     */
    WaitSlot turnLock = new WaitSlot();
    /**
     * A host-side slot whose value counts the STATE APPLIED replies still expected.
     */
    WaitSlot stateAppliedSlot;

    // ##### message relations - sending

    public String askCardMessage(int player, int leadCardSuit, int trumpSuit, List<Card> trickCards) {
        StringBuilder trickBuilder = new StringBuilder();
        trickBuilder.append("ASK CARD;").append(player).append(",").append(leadCardSuit)
                .append(",").append(trumpSuit).append(",");
        for (Card c : trickCards) {
            trickBuilder.append(c.getCode()).append("|");
        }
        return trickBuilder.toString();
    }

    /**
     * Format: "Game
     * Starting;gameId|startPlayer|handsPlayed|code,code,...,|seat#seat#...|name#name#...".
     * handleMessage reads these back as subparts 0 to 5, and split drops the trailing commas and
     * hashes.
     */
    public String getGameStartedMessage() {
        StringBuilder b = new StringBuilder();
        b.append("Game Starting").append(";").
                append(getGameHolder().gameId).append("|").
                append(getGameHolder().startPlayer).append("|").
                append(getGameHolder().handsPlayed).append("|");
        for (Card card : deck) {
            b.append(card.getCode()).append(",");
        }
        b.append("|");
        for (AbstractPlayer p: players) {
            b.append(p.getSeat()).append("#");
        }
        b.append("|");
        for (String playerName : playerNames) {
            b.append(playerName + "#");
        }
        return b.toString();
    }

    public String getStateAppliedMessage() {
        return "STATE APPLIED";
    }


    public String getAllHandsDoneMessage() {
        return "ALL HANDS DONE";
    }

    public String handsMessage(int playerIndex, int hand) {
        return "HANDS;" + playerIndex + "," + hand;
    }

    public String turnDoneMessage(List<Card> trickCards) {
        StringBuilder sb = new StringBuilder();
        for (Card card : trickCards) {
            sb.append(card.getCode() + ",");
        }
        return "TURN DONE;"+sb.toString();
    }

    public String askHandsMessage(int playerIndex) {
        return "ASK HANDS;"+playerIndex;
    }

    private String cardsMessage(int playerIndex, int code) {
        return "CARDS;" + playerIndex + "," + code;
    }

    // ##### message relations - receiving

    private void waitForStateApplied() {
        synchronized (stateAppliedSlot) {
            stateAppliedSlot.setReady(true);
            try {
                stateAppliedSlot.setValue(endpoints.size());
                stateAppliedSlot.wait();
            } catch (InterruptedException e) {
                throw new GameRuntimeException(e);
            }
            stateAppliedSlot.setReady(false);
        }
    }

    private void releaseStateWait() {
        // The unlocked check skips taking the lock when no one is waiting; it is repeated under
        // the lock because the waiter may have changed the slot in between.
        if (!stateAppliedSlot.isReady()) {
            return;
        }
        synchronized (stateAppliedSlot) {
            if (!stateAppliedSlot.isReady()) {
                return;
            }
            int remaining = (Integer)stateAppliedSlot.getValue();
            if (remaining == 1) {
                stateAppliedSlot.setReady(false);
                stateAppliedSlot.notifyAll();

            } else {
                stateAppliedSlot.setValue(remaining - 1);
            }
        }

    }
    /**
     * Blocks until a release message clears ready and notifies. A stored TURN DONE payload is
     * turned into cards through the code map; with no value stored, the method returns null.
     */
    private List<Card> awaitTurnCards() {
        synchronized (turnLock) {
            turnLock.setReady(true);
            try {
                turnLock.wait();
            } catch (InterruptedException e) {
                throw new GameRuntimeException(e);
            }
            turnLock.setReady(false);
            if (turnLock.getValue() != null) {
                List<Card> cards = new ArrayList<Card>();
                for (String id: ((String) turnLock.getValue()).split(",")) {
                    cards.add(getCardIdToCardMap().get(Integer.valueOf(id)));
                }
                return cards;
            }
        }
        return null;
    }


    /**
     * Messages have the form "KIND;payload", and the first field picks the branch. Any failure is
     * printed and rethrown as a RuntimeException to the caller.
     */
    public void handleMessage(String message) {
        final String[] parts = message.split(";");
        try {
            if (parts[0].equals("Game Starting")) {
                String[] subparts = parts[1].split("\\|");
                getGameHolder().gameId = Integer.valueOf(subparts[0]);
                getGameHolder().startPlayer = Integer.valueOf(subparts[1]);
                // The host sends its count of hands played, which is stored here as the round
                // index.
                getGameHolder().roundIndex = Integer.valueOf(subparts[2]);
                // The host sends the number of hands played, so 0 starts a new game, which
                // begins with no rounds scored, as on the host.
                if (getGameHolder().roundIndex == 0) {
                    reloadGraphics();
                    getGameHolder().savedTricksWon = new HashMap<>();
                    getGameHolder().savedTricks = new ArrayList<>();
                }
                String[] idArray = subparts[3].split(",");
                // The map is built here from the full old deck before the deck is cleared, so
                // every code in the host's order resolves to a card.
                Map<Integer, Card> cardMap = getCardIdToCardMap();
                deck.clear();
                for (String id : idArray) {
                    deck.add(cardMap.get(Integer.valueOf(id)));
                }
                String[] playerArray = subparts[4].split("#");
                // initGame left players empty, so four null slots are added first; players can
                // then be placed by rotated slot rather than by arrival order.
                players.add(null); players.add(null); players.add(null); players.add(null);

                playerNames = new ArrayList<>();
                playerNames.add(null);playerNames.add(null);playerNames.add(null); playerNames.add(null);
                String[] globalPlayerArray = subparts[5].split("#");
                int i = 0;
                for (String player : playerArray) {
                    int playerIndex = Integer.valueOf(player);
                    AbstractPlayer cp;
                    // The seat whose number matches this device's player index becomes the local
                    // human; every other seat, bots included, is mirrored as a network player.
                    if (playerIndex == NearbyManager.getInstance().getPlayerIndex()){
                        cp = new HumanPlayer(this, playerIndex, this.seatOffset);
                    }
                    else {
                        cp = new NetworkPlayer(this, playerIndex, this.seatOffset);
                    }
                    players.set((playerIndex + seatOffset)%4, cp);
                    // Names arrive in the same order as the seat list, so the i-th name goes to
                    // the same rotated slot as the i-th seat.
                    playerNames.set((playerIndex + seatOffset)%4, globalPlayerArray[i++]);
                }
            } else if (parts[0].equals("HANDS")) {
                String[] subparts = parts[1].split(",");
                int relativePlayerIndex =(Integer.valueOf(subparts[0]) + this.seatOffset) % 4;
                int hand = Integer.valueOf(subparts[1]);
                bids.put(relativePlayerIndex, hand);
                render();
            } else if (parts[0].equals("ASK HANDS")) {
                int requestedPlayer = Integer.valueOf(parts[1]);
                // Only the device whose slot-0 player has the requested seat answers, sending its
                // bid back to the host as FOR HOST HANDS.
                if (requestedPlayer == players.get(0).getSeat()) {
                    int hand = players.get(0).bid();
                    NearbyManager.getInstance().sendMessage(forHostHandsMessage(requestedPlayer, hand));
                }
            } else if (parts[0].equals("FOR HOST HANDS")) {
                // Only the host acts on FOR HOST messages; the other devices ignore them.
                if (!isHost) {
                    return;
                }
                String[] subparts = parts[1].split(",");
                int originalPlayer = Integer.valueOf(subparts[0]) % 4;
                int hand = Integer.valueOf(subparts[1]);
                int relativePosition = (originalPlayer + seatOffset) % 4;
                ((NetworkPlayer)players.get(relativePosition)).submitBid(hand);
                bids.put(relativePosition, hand);
                render();
            } else if (parts[0].equals("ALL HANDS DONE")) {
                // If the client is not waiting, the release is dropped without taking the lock.
                if (turnLock == null || !turnLock.isReady()) {
                    return;
                }
                synchronized (turnLock) {
                    if (turnLock.isReady()) {
                        turnLock.setReady(false);
                        turnLock.notifyAll();
                    }
                }
            } else if (parts[0].equals("CARDS")){
                String[] subparts = parts[1].split(",");
                int originalPlayer = Integer.valueOf(subparts[0]);
                int relativePosition = (originalPlayer + seatOffset) % 4;
                // The local player's own card was already played in the ASK CARD branch, so slot 0
                // is skipped to avoid playing it twice. The acknowledgement is sent either way so
                // the host's count still reaches zero.
                if (relativePosition != 0) {
                    Card c = getCardIdToCardMap().get(Integer.valueOf(subparts[1]));
                    players.get(relativePosition).getHand().remove(c);
                    playCard(c, relativePosition);
                    render();
                }
                NearbyManager.getInstance().sendMessage(getStateAppliedMessage());
            } else if (parts[0].equals("ASK CARD")) {
                // A limit of -1 keeps the empty last field of an empty trick, which the
                // empty-string check below then skips.
                String[] subparts = parts[1].split(",", -1);
                int originalPlayer = Integer.valueOf(subparts[0]);
                int leadCardSuit = Integer.valueOf(subparts[1]);
                int trumpSuit = Integer.valueOf(subparts[2]);
                List<Card> tricks = new ArrayList<Card>();
                if (!subparts[3].equals("")) {
                    for (String id : subparts[3].split("\\|")) {
                        Card c = getCardIdToCardMap().get(Integer.valueOf(id));
                        tricks.add(c);
                    }
                }
                if (originalPlayer == players.get(0).getSeat()) {
                    Card c = players.get(0).chooseCard(leadCardSuit, trumpSuit, tricks);
                    NearbyManager.getInstance().sendMessage(forHostCardMessage(originalPlayer, c.getCode()));
                    // The chosen card is sent to the host and animated locally at once in slot 0.
                    playCard(c, 0);
                }
            } else if (parts[0].equals("FOR HOST CARD")) {
                if (!isHost) {
                    return;
                }
                String[] subparts = parts[1].split(",");
                int originalPlayer = Integer.valueOf(subparts[0]) % 4;
                Card card = getCardIdToCardMap().get(Integer.valueOf(subparts[1]));
                int relativePosition = (originalPlayer + seatOffset) % 4;
                ((NetworkPlayer)players.get(relativePosition)).receiveCard(card);
                render();

            } else if (parts[0].equals("TURN DONE")){
                // The host announced the cards of the finished trick
                if (turnLock == null || !turnLock.isReady()) {
                    return;
                }
                synchronized (turnLock) {
                    if (turnLock.isReady()) {
                        // The comma-separated card codes are stored for awaitTurnCards to parse.
                        turnLock.setValue(parts[1]);
                        turnLock.setReady(false);
                        turnLock.notifyAll();
                    }
                }
            } else if (parts[0].equals("STATE APPLIED")) {
                releaseStateWait();
            } else if (parts[0].equals("EXIT")) {
                // Format: "EXIT;<who>;<player>". The dialog is built on the UI thread because this
                // code runs on the message executor. On OK, a message not marked HOST is relayed
                // once with the HOST marker, then the activity finishes.
                final String host = parts[1];
                final String player = parts[2];
                final String dialogMessage = "Player "+ player+ " exited. Stopping the game.";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity).
                                setMessage(dialogMessage).
                                setCancelable(false).
                                setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                ((NetworkGameActivity)activity).stopGameThread();
                                                if (!host.equals("HOST")) {
                                                    NearbyManager.getInstance().sendMessage("EXIT;HOST;" + player);
                                                }
                                                activity.finish();
                                            }
                                        }).
                                setOnCancelListener(null).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void showErrorDialog(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(message);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        b.setCancelable(false);
        b.show();
    }

    /**
     * Records the card, adds it to the current trick and slides it to that slot's played-card
     * position, with the play sound when sound is on.
     */
    private void playCard(Card card, int player) {
        if (getGameHolder().soundEnabled) {
            getGameHolder().soundPool.play(getGameHolder().playSoundId, 1, 1, 1, 0, 1f);
        }

        recordPlayedCard(card);
        trickCards.add(card);
        int[] targetPos = getPlayedCardPosition(player);
        Animations.slideSprite(card, targetPos[0], targetPos[1], getGameHolder().layout.slideSpeed, this);
    }

    // Moves the played cards to the trick winner and counts the trick
    private void finishTrick(List<Card> cards) {
        if (getGameHolder().soundEnabled) {
            getGameHolder().soundPool.play(getGameHolder().matchSoundId, 1, 1, 1, 0, 1f);
        }
        if (leader != 1) {
            AppUtils.sleep(200);
        }
        leader = (leader + trickWinnerIndex(cards)) % 4;
        tricksWon.put(leader, tricksWon.get(leader) + 1);
        final List<Bitmap> faces = new ArrayList<Bitmap>();
        for (Card card : trickCards) {
            faces.add(card.getBitmap());
            card.setBitmap(getGameHolder().cardBack);
        }
        int[] winnerPosition = getHandPosition(leader);
        List<CardPlacement> placements = new ArrayList<CardPlacement>();
        for (Card card : trickCards) {
            placements.add(new CardPlacement(card, winnerPosition[0], winnerPosition[1]));
        }
        Animations.slideSprites(placements, getGameHolder().layout.slideSpeed, this);
        for (int i = 0; i < trickCards.size(); i++) {
            trickCards.get(i).setBitmap(faces.get(i));
        }
        trickCards.clear();
        render();
    }

    public Activity getActivity() {
        return activity;
    }

    public Map<Integer, Card> getCardIdToCardMap() {
        if (cardIdToCardMap == null) {
            cardIdToCardMap = new HashMap<>();
            for (Card c: deck) {
                cardIdToCardMap.put(c.getCode(), c);
            }
        }
        return cardIdToCardMap;
    }

    /**
     * Runs one message through handleMessage off the UI thread; any exception is printed and
     * dropped.
     */
    class MessageTask extends AsyncTask<String, Void, Void> {

        private String message;
        private NetworkGameView view;

        public MessageTask(String msg, NetworkGameView view) {
            this.message = msg;
            this.view = view;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                view.handleMessage(this.message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ;
        }
    }



    /**
     * All messages share one single-thread executor, so they are applied one at a time in the
     * order they were queued.
     */
    public void processMessageAsync(String msg) {
        new MessageTask(msg, this).executeOnExecutor(messageThread);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The game's screen is gone, so a handler still waiting for this player is interrupted.
        messageThread.shutdownNow();
        super.onDetachedFromWindow();
    }

    /**
     * The reply a client sends the host with its chosen card and global seat.
     */
    private String forHostCardMessage(int originalPlayer, int code) {
        return "FOR HOST CARD;"+ originalPlayer+ "," + code;
    }

    private static String forHostHandsMessage(int requestedPlayer, int hand) {
        return "FOR HOST HANDS;"+ requestedPlayer+ "," + hand;
    }
}
