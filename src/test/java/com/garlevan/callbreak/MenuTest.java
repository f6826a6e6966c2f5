/*
 * Robolectric tests of the menu screens in landscape: statistics, settings, rules, the exit
 * confirmation, outside links and the what's-new notice. Each test starts from Table.load, builds
 * an activity with Robolectric, drives it by clicks, and checks saved Prefs values, view text,
 * backgrounds and the intents started. The settings test also checks that the controls reach the
 * GameState shared through GameView, such as the slide speed and the card back bitmap.
 */
package com.garlevan.callbreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlevan.callbreak.game.GameState;
import com.garlevan.callbreak.gameplay.GameView;
import com.garlevan.callbreak.gameplay.Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MenuTest {

    private Application app;

    @Before
    public void loadGame() {
        app = Table.load();
    }

    /**
     * Text of the TextView in that column of that table row; the stats values sit in column 1.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /**
     * The resource id the view's background drawable came from, so a test can tell a selected
     * button from a plain one.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void statisticsShowCountsWithTruncatedPercentages() {
        // With no games stored, the count shows 0 and the percentage 0.0%.
        TableLayout empty = Robolectric.buildActivity(AppStatsActivity.class).setup().get().findViewById(R.id.stats_table);
        assertEquals("0", cell(empty, 0, 1));
        assertEquals("0 (0.0%)", cell(empty, 1, 1));

        Prefs.putInteger(app, GameStatsActivity.totalKey, 9);
        Prefs.putInteger(app, GameStatsActivity.winResult, 7);
        Prefs.putInteger(app, GameStatsActivity.loseResult, 1);
        Prefs.putInteger(app, GameStatsActivity.drawResult, 1);
        TableLayout table = Robolectric.buildActivity(AppStatsActivity.class).setup().get().findViewById(R.id.stats_table);
        assertEquals("9", cell(table, 0, 1));
        // 7 of 9 is 77.777...%, shown cut to 77.77 rather than rounded to 77.78; 1 of 9 likewise
        // shows 11.11.
        assertEquals("7 (77.77%)", cell(table, 1, 1));
        assertEquals("1 (11.11%)", cell(table, 2, 1));
        assertEquals("1 (11.11%)", cell(table, 3, 1));
    }

    @Test
    public void settingsSaveEachControl() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GameState state = GameView.getGameHolder();

        settings.findViewById(R.id.name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Alice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK both saves the name and shows it on the control that opened the dialog.
        assertEquals("Alice", Prefs.getString(app, "name", ""));
        assertEquals("Alice", ((TextView) settings.findViewById(R.id.name)).getText().toString());

        settings.findViewById(R.id.silentButton).performClick();
        // The sound setting is stored as the string false, not as a boolean.
        assertEquals("false", Prefs.getString(app, SettingsActivity.soundKey, ""));
        // The chosen button gets the selected background and the other sound button keeps the
        // plain one.
        assertEquals(R.drawable.settings_selected, background(settings.findViewById(R.id.silentButton)));
        assertEquals(R.drawable.settings, background(settings.findViewById(R.id.fullSoundButton)));

        settings.findViewById(R.id.slowButton).performClick();
        assertEquals(app.getString(R.string.slow), Prefs.getString(app, SettingsActivity.animationSpeedKey, ""));
        assertEquals(R.drawable.settings_selected, background(settings.findViewById(R.id.slowButton)));
        // Slow gives 20 slide steps and fast gives 5, and the change reaches the shared layout
        // right away, with no restart.
        assertEquals(20, state.layout.slideSpeed);
        settings.findViewById(R.id.fastButton).performClick();
        assertEquals(5, state.layout.slideSpeed);

        SeekBar rounds = settings.findViewById(R.id.seekBar);
        // Starting and stopping a touch without moving the bar must leave the saved rounds at 9.
        shadowOf(rounds).getOnSeekBarChangeListener().onStartTrackingTouch(rounds);
        shadowOf(rounds).getOnSeekBarChangeListener().onStopTrackingTouch(rounds);
        assertEquals("a touch that moves nothing keeps the rounds", 9, (int) Prefs.getInteger(app, SettingsActivity.roundsKey, 0));
        shadowOf(rounds).getOnSeekBarChangeListener().onStartTrackingTouch(rounds);
        // Progress 1 saves 7 rounds, and the label then reads the rounds text followed by :7.
        rounds.setProgress(1);
        shadowOf(rounds).getOnSeekBarChangeListener().onStopTrackingTouch(rounds);
        assertEquals(7, (int) Prefs.getInteger(app, SettingsActivity.roundsKey, 0));
        assertEquals(app.getString(R.string.rounds) + ":7", ((TextView) settings.findViewById(R.id.roundsTextView)).getText().toString());

        Bitmap back = state.cardBack;
        GridView backs = settings.findViewById(R.id.cardback_gridview);
        // Item 1 is card_back_red, the second name in GameState.getCardBackNames.
        backs.performItemClick(backs.getChildAt(1), 1, 1);
        assertEquals("card_back_red", Prefs.getString(app, "card_back", ""));
        // Picking a back loads a new bitmap into the state, so the card back is a different
        // object.
        assertNotSame(back, state.cardBack);

        GridView backgrounds = settings.findViewById(R.id.background_gridview);
        backgrounds.performItemClick(backgrounds.getChildAt(1), 1, 1);
        assertEquals("green", Prefs.getString(app, "background", ""));
        // The background name is turned into a drawable id, and the scroll view's background must
        // come from that drawable.
        assertEquals(app.getResources().getIdentifier("green", "drawable", app.getPackageName()),
                background(settings.findViewById(R.id.scrollParentView)));
    }

    @Test
    public void rulesShowFiveRulesTheVersionAndThePrivacyLink() {
        RuleActivity rules = Robolectric.buildActivity(RuleActivity.class).setup().get();
        // The rules list holds five rows, and the version label is the version text followed by
        // 1.0.
        assertEquals(5, ((ListView) rules.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(app.getString(R.string.version) + "1.0", ((TextView) rules.findViewById(R.id.textViewVersion)).getText().toString());
        rules.findViewById(R.id.privacy).performClick();
        Intent browser = shadowOf(rules).getNextStartedActivity();
        // The privacy control opens its page through a view intent.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://studio.example/privacy/callbreak.html", browser.getDataString());
    }

    @Test
    public void backOnTheMenuAsksAndYesClosesMenuAndExitScreen() {
        WelcomeActivity menu = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back does not close the menu; it starts the exit screen.
        menu.onBackPressed();
        Intent exit = shadowOf(menu).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());

        // The same exit intent builds a second exit screen later, since the first one finishes.
        ExitActivity no = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        assertNotNull(no.findViewById(R.id.reservedAdViewId));
        no.findViewById(R.id.no_button).performClick();
        // No finishes only the exit screen and leaves the menu open.
        assertTrue(no.isFinishing());
        assertTrue(!menu.isFinishing());

        ExitActivity yes = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        yes.findViewById(R.id.yes_button).performClick();
        assertTrue(yes.isFinishing());
        // Yes finishes the exit screen and the menu that started it.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void mainMenuLinksReachOtherApps() {
        // A browser is installed; no store app, no mail app.
        shadowOf(app).checkActivities(true);
        // With activity checks on, a start succeeds only for intents some activity answers, so a
        // single browser that takes web links and choosers must cover every link below.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, chooser);

        WelcomeActivity menu = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        menu.findViewById(R.id.share_button).performClick();
        // The share goes through a chooser; the send intent is read from its EXTRA_INTENT extra.
        Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the store link plus an encoded referrer parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.garlevan.callbreak&referrer=utm_source%3Dself"));

        menu.findViewById(R.id.more_apps_button).performClick();
        assertEquals("http://play.google.com/store/apps/developer?id=samplestudio", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.other_game_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.samplestudio.looptheloop", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.email_button).performClick();
        // Mail also goes through a chooser, and the inner send intent carries the support address
        // as the first EXTRA_EMAIL entry.
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void whatsNewShowsOnceToAPlayerWhoHasPlayed() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNull("not to a first-time player", ShadowDialog.getLatestDialog());
        // A player with one game stored and multiplayer_shown at 0 gets the notice.
        Prefs.putInteger(app, "multiplayer_shown", 0);
        Prefs.putInteger(app, GameStatsActivity.totalKey, 1);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.multiplayer_available), shadowOf(notice).getMessage().toString());
        notice.dismiss();
        // A third launch after the dismissal shows nothing new; the latest dialog is still the
        // dismissed one.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Runs the tasks the launches posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
