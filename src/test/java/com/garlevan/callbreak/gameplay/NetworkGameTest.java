/*
 * Plays one networked hand between this test, acting as host Hana, and a second JVM that runs
 * Device as joiner Jo, on a fixed local port. The joiner is driven through text commands on its
 * standard input, and its printed replies are queued by a reader thread. The host side clicks
 * through its own lobby and game directly under Robolectric. In each pass of the game loop the
 * host plays any card it is asked for, the joiner's screen is read, and the joiner plays the first
 * card the regex finds. The loop ends when both devices have reached the stats screen, whose
 * scores must agree.
 */
package com.garlevan.callbreak.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.garlevan.callbreak.Device;
import com.garlevan.callbreak.NearbyManager;
import com.garlevan.callbreak.NetworkActivity;
import com.garlevan.callbreak.NetworkGameActivity;
import com.garlevan.callbreak.NetworkGameStatsActivity;
import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A host, in this test, and a joiner, a second run of the start, play a hand over Nearby.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NetworkGameTest {

    /**
     * Both the host, through the system property, and the joiner, through its -D flag, use this
     * port.
     */
    private static final String PORT = "47690";

    private Process joiner;
    private PrintStream toJoiner;
    /**
     * Filled by the reader thread with each line the joiner prints. The joiner helper takes lines
     * from it.
     */
    private final BlockingQueue<String> fromJoiner = new LinkedBlockingQueue<>();
    /**
     * Counts the marks so each mark is new. A reply to one mark can then never end the read for a
     * later one.
     */
    private int marks;

    /** Gives the joiner commands and returns what it printed for them. */
    private String joiner(String... commands) throws Exception {
        String mark = "mark" + marks++;
        for (String command : commands) {
            toJoiner.println(command);
        }
        // The joiner does not know the mark, so its "unknown command" reply shows that every
        // command before it has been handled.
        toJoiner.println(mark);
        toJoiner.flush();
        StringBuilder out = new StringBuilder();
        // Collects every line up to that reply, waiting up to 120 s for each line.
        for (String line; !(line = fromJoiner.poll(120, TimeUnit.SECONDS)).equals("unknown command: " + mark); ) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is showing, so a dialog that has closed does not
        // count.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @After
    public void stopJoiner() {
        if (joiner != null) {
            // The joiner JVM is killed so it does not keep running or hold the port after the
            // test.
            joiner.destroyForcibly();
        }
        NearbyManager.getInstance().reset();
        NearbyManager.getInstance().shutdown();
    }

    @Test
    public void hostAndJoinerPlayAHandToTheResults() throws Exception {
        // The joiner runs on this test's classpath with the same port. Its error output is
        // discarded, so only its printed replies reach the queue.
        joiner = new ProcessBuilder("java", "-Drobolectric.usePreinstrumentedJars=false", "-Dcallbreak.nearby.port=" + PORT,
                "-cp", System.getProperty("java.class.path"), Device.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        toJoiner = new PrintStream(joiner.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(joiner.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    fromJoiner.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        System.setProperty("callbreak.nearby.port", PORT);
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putString(app, "name", "Hana");
        Prefs.putString(app, SettingsActivity.animationSpeedKey, app.getString(R.string.fast));
        Table.load();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ActivityController<NetworkActivity> lobby = Robolectric.buildActivity(NetworkActivity.class).setup();
        idle(0);
        lobby.get().findViewById(R.id.button_advertise).performClick();
        idle(100);
        // The button only shows once advertising has started.
        assertEquals(View.VISIBLE, lobby.get().findViewById(R.id.anteena_button).getVisibility());

        // The joiner turns Wi-Fi on, sets its name and speed, and joins. It waits up to 30000 for
        // Hana to be listed and then picks the first entry.
        joiner("wifi on", "pref name Jo", "pref animationspeed Fast", "click Multiplayer", "click Join", "until Hana 30000", "item 0");
        // Waits up to 10 s for the host's dialog for Jo's connection request, then accepts it.
        for (int i = 0; i < 200 && openDialog() == null; i++) {
            idle(50);
        }
        ((AlertDialog) openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && lobby.get().findViewById(R.id.button_start_game).getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        lobby.get().findViewById(R.id.button_start_game).performClick();
        Intent start = shadowOf(lobby.get()).getNextStartedActivity();
        assertEquals(NetworkGameActivity.class.getName(), start.getComponent().getClassName());
        // The lobby is taken down before the game starts, as leaving it on a device would do.
        lobby.pause().stop().destroy();

        NetworkGameActivity game = Robolectric.buildActivity(NetworkGameActivity.class, start).setup().get();
        NetworkGameView view = game.findViewById(R.id.gameViewActivity);
        Table.startSurface(view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888));
        Intent results = null;
        String joinerScreen = "";
        for (long end = System.currentTimeMillis() + 240000; System.currentTimeMillis() < end; ) {
            idle(20);
            Dialog dialog = openDialog();
            // Only dialogs with an OK button are clicked.
            if (dialog != null && dialog.findViewById(R.id.ok_button) != null) {
                dialog.findViewById(R.id.ok_button).performClick();
            }
            if (view.getCardPlayResponse().isReady()) {
                Table.playFirstLegalCard(view, canvas);
            }
            if (results == null) {
                results = shadowOf(game).getNextStartedActivity();
            }
            // After letting the joiner run for 200, the test reads its screen, taps OK on a hand
            // view, and answers a turn prompt.
            joinerScreen = joiner("wait 200", "screen");
            if (joinerScreen.contains("hand_view")) {
                joiner("click OK");
            }
            // Matches a Your turn prompt, skips one line, and reads the hand. It passes over
            // leading entries printed with a minus sign and takes the first unsigned number.
            Matcher hand = Pattern.compile("prompt=Your turn.*\\n.*\\n  your hand:(?: -\\d+)* (\\d+)").matcher(joinerScreen);
            if (hand.find()) {
                joiner("card " + hand.group(1));
            }
            if (results != null && joinerScreen.contains("activity: NetworkGameStatsActivity")) {
                break;
            }
        }
        assertNotNull("the host's hand ends", results);
        assertEquals(NetworkGameStatsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue("the joiner's hand ends: " + joinerScreen, joinerScreen.contains("activity: NetworkGameStatsActivity"));
        int[] scores = GameView.getGameHolder().scores.get(0);
        // The host is seat 0 and the joiner seat 1. Scores are stored as ten times the shown
        // value, so 32 would show as 3.2.
        assertTrue(joinerScreen, joinerScreen.contains("-: Jo\n  -: " + scores[1] / 10d + "\n"));
        assertTrue(joinerScreen, joinerScreen.contains("-: Hana\n  -: " + scores[0] / 10d + "\n"));
    }
}
