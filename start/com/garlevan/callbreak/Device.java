package com.garlevan.callbreak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.gameplay.player.AbstractPlayer;
import com.garlevan.callbreak.sprites.Card;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The start: Robolectric stands in for the Android device. It launches LoadingActivity in
 * landscape, then reads commands from standard input and does only the device's and the user's
 * part (README lists the commands).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = DeviceWindowManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /**
     * Controllers are pushed newest first, so peek is always the screen the user sees; step
     * removes finished ones.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * GameViews that have already had surfaceCreated fired. The Set's add result makes that happen
     * once per view.
     */
    private final Set<GameView> surfaces = new HashSet<>();
    private Application app;
    /**
     * Time up to which the main looper has been idled. It starts at construction, so the first
     * step advances only by the time since then.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Frames are drawn only when more than 50 ms have passed since this time.
     */
    private long lastFrame;
    /**
     * One bitmap is reused for every frame and is recreated only when the game view's size
     * changes.
     */
    private Bitmap frame;

    public static void main(String[] args) {
        // Running the test class through JUnitCore lets this work as a plain program. Failures are
        // printed, and the exit code is 0 only on success.
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A browser and a share sheet are installed; there is no store app and no mail app, so
        // intents for those fail as they do on such a device.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        handles(web, "browser");
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        handles(chooser, "chooser");

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so it runs on its own daemon thread and the loop below keeps stepping
        // the device while no input comes.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            // At end of input or on a read error, quit is queued so the loop ends instead of
            // waiting forever.
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        open();
        while (true) {
            // A null result after 20 ms still leads to a step, which keeps time flowing between
            // commands.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            step();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.trim().equals("quit")) {
                return;
            }
            try {
                // The line is split into the command word and the rest, at most two parts. For
                // example, "until Your turn 5000" gives "until" and "Your turn 5000".
                command(line.trim().split("\\s+", 2));
            } catch (Exception e) {
                // A failing command is reported and the loop goes on to the next line.
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            // Stepping right after the command lets its effects, such as a started activity or a
            // posted task, settle before the next line is read.
            step();
        }
    }

    /** Opens the app from its icon; commands are read once the loading screen has made way. */
    private void open() throws InterruptedException {
        // The loop waits in 50 ms passes until LoadingActivity is no longer on top, so the next
        // command sees the screen it hands over to.
        launch(new Intent(app, LoadingActivity.class));
        while (top() instanceof LoadingActivity) {
            pass(50);
        }
    }

    private void handles(IntentFilter filter, String name) {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void command(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        // While no activity is open, only commands that need no screen are accepted.
        if (stack.isEmpty() && !Arrays.asList("launch", "wait", "pref", "wifi", "net").contains(words[0])) {
            System.out.println("the app is closed: launch opens it");
            return;
        }
        switch (words[0]) {
            case "launch":
                open();
                break;
            case "screen":
                screen(arg);
                break;
            case "click":
                click(arg);
                break;
            case "item":
                shadowOf((AlertDialog) openDialog()).clickOnItem(Integer.parseInt(arg));
                break;
            case "grid": {
                String[] parts = arg.split(" ");
                AdapterView<?> grid = (AdapterView<?>) find(parts[0]);
                int position = Integer.parseInt(parts[1]);
                // getChildAt counts only visible children, so the adapter position is shifted by
                // the first visible one. For example, position 5 with first visible 3 gives child
                // 2.
                View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
                grid.performItemClick(child, position, position);
                break;
            }
            case "seek": {
                String[] parts = arg.split(" ");
                SeekBar bar = (SeekBar) find(parts[0]);
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                // The listener sees a whole drag: start, the new progress, then stop. This is what
                // code that acts only on stop would expect.
                listener.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(parts[1]));
                listener.onStopTrackingTouch(bar);
                break;
            }
            case "type":
                ((EditText) findIn(dialogRoot(), v -> v instanceof EditText)).setText(arg);
                break;
            case "card":
                tapCard(Integer.parseInt(arg));
                break;
            case "back":
                // Back goes to the open dialog first, as the topmost window, and only otherwise to
                // the activity.
                Dialog dialog = openDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                pass(Long.parseLong(arg));
                break;
            case "until": {
                // The regex splits off a trailing number as the timeout in ms. "Score 5000" gives
                // "Score" and 5000, while plain "Score" waits up to 60000 ms.
                String[] parts = arg.split(" (?=\\d+$)");
                long end = System.currentTimeMillis() + (parts.length > 1 ? Long.parseLong(parts[1]) : 60000);
                // The screen text is rebuilt every 50 ms, and the wait stops at the first match or
                // when the time runs out.
                while (!screenText().contains(parts[0])) {
                    if (System.currentTimeMillis() > end) {
                        System.out.println("not seen: " + parts[0]);
                        break;
                    }
                    pass(50);
                }
                break;
            }
            case "wifi":
                ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Any argument other than "on" marks Wi-Fi as disconnected.
                shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        arg.equals("on") ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        arg.equals("on") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
                break;
            case "net":
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // "on" makes a connected mobile network the active one; anything else leaves no
                // active network.
                shadowOf(cm).setActiveNetworkInfo(arg.equals("on") ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED) : null);
                break;
            case "pref":
                pref(arg.split(" ", 2));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Stores a string, or a number as the type the key already holds (int unless it ends in L). */
    private void pref(String[] keyValue) {
        // The type the key already holds decides how the value is stored. With a long key, "5" is
        // stored as the long 5. With no old value, "3" becomes an int and "3L" becomes a long.
        // With a String key, "3" stays a String.
        SharedPreferences prefs = app.getSharedPreferences(Prefs.PREFS_NAME, 0);
        Object old = prefs.getAll().get(keyValue[0]);
        String value = keyValue.length > 1 ? keyValue[1] : "";
        if (old instanceof Long || value.matches("-?\\d+L")) {
            // Only the L is removed before parsing, so a value that is not a number throws here,
            // and the command loop reports it.
            prefs.edit().putLong(keyValue[0], Long.parseLong(value.replace("L", ""))).commit();
        } else if (old instanceof Integer || (old == null && value.matches("-?\\d+"))) {
            prefs.edit().putInt(keyValue[0], Integer.parseInt(value)).commit();
        } else {
            prefs.edit().putString(keyValue[0], value).commit();
        }
    }

    // ##### the device's part: activities, surfaces, intents

    private Activity top() {
        // The stack's newest controller is the visible activity.
        return stack.peek().get();
    }

    /** Lets the main looper and the app's threads run for a while. */
    private void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while makes even a pass of 0 ms run one step. The 10 ms sleep lets the app's own
        // threads progress between steps.
        do {
            step();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The device's clock follows real time, so delayed work runs when it is due. */
    private void step() {
        long now = System.currentTimeMillis();
        // Idling by the real time elapsed means work posted with a delay runs once that much time
        // has truly passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        // All activities started since the last step are drained. Those in this app's package get
        // launched; the rest are only reported.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                System.out.println("intent for another app: " + describe(intent));
            }
        }
        boolean topFinished = false;
        // The loop iterates over a copy, since finished controllers are removed from the stack
        // inside it.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                // Only the top activity finishing brings another screen forward; a finishing
                // activity lower down just leaves the stack.
                topFinished |= controller == stack.peek();
                stack.remove(controller);
                if (!controller.get().isDestroyed()) {
                    // An activity already destroyed by its own path is only removed, not taken
                    // through the lifecycle again.
                    controller.pause().stop().destroy();
                    // As on a device, the windows a destroyed activity still holds go with it.
                    for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                        if (dialog.isShowing() && DeviceWindowManager.activityOf(dialog.getContext()) == controller.get()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        }
        if (stack.isEmpty()) {
            // "the app has closed" is printed only in the step where the last activity went, not
            // on every later step.
            if (topFinished) {
                System.out.println("the app has closed");
            }
            return;
        }
        if (topFinished) {
            // The activity below comes back to the foreground the way a device returns to the
            // previous screen.
            stack.peek().restart().resume();
            System.out.println("screen: " + top().getClass().getSimpleName());
        }
        GameView game = gameView();
        // add is true only the first time this GameView is seen, so its surface callbacks fire
        // once. Per Table's comment, this starts the game thread.
        if (game != null && surfaces.add(game)) {
            for (SurfaceHolder.Callback callback : shadowOf(game).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(game.getHolder());
            }
        }
        if (game != null && now - lastFrame > 50) {
            lastFrame = now;
            frame(game);
        }
        // A second idle runs whatever the launches, the surface callbacks or the frame posted for
        // now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        // The lower activity pauses before the new one is set up and stops after it, which follows
        // the Android lifecycle order. One that is already finishing is left for step to destroy.
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        Class<? extends Activity> type;
        try {
            // Only the component's class name is used, so intents reaching this point must name an
            // activity of this app.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        System.out.println("screen: " + type.getSimpleName());
    }

    private static String describe(Intent intent) {
        // Builds one line from the action plus whichever of data, component, type, text and
        // recipients are set. Newlines in the text are escaped so the line stays whole.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" ").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            text.append(" text=\"").append(intent.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n")).append("\"");
        }
        if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) {
            text.append(" to=").append(String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        }
        // A wrapped intent, such as the one a chooser carries, is described in brackets by
        // recursion.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            text.append(" [").append(describe(inner)).append("]");
        }
        return text.toString();
    }

    // ##### the user's part: looking, clicking, tapping

    private Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The list is scanned from its end, so the most recently shown dialog that is really on
        // screen wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dialog whose window was refused still says it is showing, but is not on the screen.
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().isAttachedToWindow()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View dialogRoot() {
        Dialog dialog = openDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    private View find(String idOrText) {
        // getIdentifier returns 0 when no id has this name, and the id != 0 test then leaves the
        // match to text alone.
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        // An open dialog is modal: only its views can be clicked.
        View root = dialogRoot();
        if (root == null) {
            root = top().getWindow().getDecorView();
        }
        // Matching by id comes first. A shown TextView whose text equals the argument, ignoring
        // case, is the fallback.
        View found = findIn(root, v -> v.isShown() && id != 0 && v.getId() == id);
        if (found == null) {
            found = findIn(root, v -> v.isShown() && v instanceof TextView
                    && ((TextView) v).getText().toString().equalsIgnoreCase(idOrText));
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + idOrText);
        }
        return found;
    }

    /**
     * Searches depth first, a parent before its children, and returns the first view that matches.
     */
    private static View findIn(View view, Predicate<View> match) {
        if (view == null) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String idOrText) {
        Dialog dialog = openDialog();
        if (dialog instanceof AlertDialog) {
            // AlertDialog buttons are checked by label first, in positive, negative, neutral
            // order, because they are clicked by their text.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && button.getText().toString().equalsIgnoreCase(idOrText)) {
                    button.performClick();
                    return;
                }
            }
        }
        View view = find(idOrText);
        // The press goes through the view's touch listener too, as a finger's would.
        long now = SystemClock.uptimeMillis();
        // Down then cancel lets the touch listener see a press. The cancel ends the gesture
        // without it counting as a click, so performClick fires the click exactly once.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        view.performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // The field is always looked up on GameView, so owner must be a GameView. The cast to T is
        // unchecked and relies on the caller's declared type.
        Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private GameView gameView() {
        // Returns null when the top activity has no view with this id or when that view is not a
        // GameView.
        View view = top().findViewById(R.id.gameViewActivity);
        return view instanceof GameView ? (GameView) view : null;
    }

    /** Taps a point that only this card of your hand holds, as the fan overlaps. */
    private void tapCard(int code) throws Exception {
        List<AbstractPlayer> players = field(gameView(), "players");
        // The hand is copied because the game thread may change it during the loop.
        for (Card card : new ArrayList<>(players.get(0).getHand())) {
            if (card.getCode() == code) {
                // The tap lands 2 px inside the card's right edge at half its height. For example,
                // a card at x 100 with width 60 is tapped at x 158.
                int x = card.getX() + GameView.getGameHolder().layout.cardWidth - 2;
                int y = card.getY() + GameView.getGameHolder().layout.cardHeight / 2;
                long now = SystemClock.uptimeMillis();
                gameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                gameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // An unknown code sends no touch and only prints a notice.
        System.out.println("not in your hand: " + code);
    }

    private String screenText() throws Exception {
        StringBuilder out = new StringBuilder("activity: " + top().getClass().getSimpleName() + "\n");
        texts(top().getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                if (alert.getTitle() != null && alert.getTitle().length() > 0) {
                    out.append("  title: ").append(alert.getTitle()).append("\n");
                }
                if (alert.getMessage() != null && alert.getMessage().length() > 0) {
                    out.append("  message: ").append(alert.getMessage()).append("\n");
                }
                if (((AlertDialog) dialog).getListView() != null && alert.getItems() != null) {
                    for (int i = 0; i < alert.getItems().length; i++) {
                        out.append("  item ").append(i).append(": ").append(alert.getItems()[i]).append("\n");
                    }
                }
            }
            // For an AlertDialog, title, message and items are written from the shadow, and then
            // the texts of every shown view in the dialog follow.
            texts(dialog.getWindow().getDecorView(), out);
        }
        // The most recent toast is reported even after it has gone from the screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        GameView game = gameView();
        if (game != null) {
            List<AbstractPlayer> players = field(game, "players");
            Map<Integer, Integer> bids = field(game, "bids");
            Map<Integer, Integer> won = field(game, "tricksWon");
            out.append("game: prompt=").append((String) field(game, "displayText"));
            out.append(", won/bid by seat (you, left, top, right):");
            for (int seat = 0; seat < 4; seat++) {
                // A seat with no bid or no tricks yet prints as null.
                out.append(" ").append(won.get(seat)).append("/").append(bids.get(seat));
            }
            out.append("\n  table:");
            // The lists are copied before reading because the game thread may change them.
            for (Card card : new ArrayList<Card>(field(game, "trickCards"))) {
                out.append(" ").append(card.getCode());
            }
            // A card that may not be played now is lowered; it is shown with a leading '-'.
            out.append("\n  your hand:");
            // This is the y of a card resting in the hand row, so a card with a greater y is one
            // that has been lowered.
            int handY = GameView.getGameHolder().layout.viewHeight - GameView.getGameHolder().layout.cardHeight;
            for (Card card : new ArrayList<>(players.get(0).getHand())) {
                out.append(card.getY() > handY ? " -" : " ").append(card.getCode());
            }
            out.append("\n");
        }
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so its children are never visited.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Only app resource ids, which have 0x7f in the top byte, are resolved to an entry
            // name; others print as "-".
            String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                    ? view.getResources().getResourceEntryName(view.getId()) : "-";
            out.append("  ").append(id).append(": ").append(((TextView) view).getText().toString().replace("\n", " ")).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Shows the game's next frame, as the display would: the fake surface gives the game no
     * canvas, so the frame is drawn here, under the lock the game's own render takes.
     */
    private void frame(GameView game) {
        if (frame == null || frame.getWidth() != game.getWidth() || frame.getHeight() != game.getHeight()) {
            // The size is at least 1 by 1 because createBitmap rejects a zero size, which a view
            // has before layout.
            frame = Bitmap.createBitmap(Math.max(1, game.getWidth()), Math.max(1, game.getHeight()), Bitmap.Config.ARGB_8888);
        }
        synchronized (game) {
            try {
                game.drawFrame(new Canvas(frame));
            } catch (RuntimeException e) {
                // The game thread changed a hand while it was drawn; the next frame shows it.
            }
        }
    }

    private void screen(String file) throws Exception {
        // The text report is always printed. An empty file name stops here without drawing a
        // picture.
        System.out.print(screenText());
        if (file.isEmpty()) {
            return;
        }
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        GameView game = gameView();
        if (game != null) {
            // The game draws on its own surface, which lies over the window.
            frame(game);
            int[] at = new int[2];
            game.getLocationInWindow(at);
            // The frame is drawn at the game view's offset within the window.
            canvas.drawBitmap(frame, at[0], at[1], null);
        }
        View dialog = dialogRoot();
        if (dialog != null) {
            // A translucent black layer dims the screen. The dialog is then drawn centred; for
            // example, a root 470 wide with a dialog 300 wide shifts it 85 px.
            canvas.drawARGB(100, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            // The file is written as a PNG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
