/*
 * Checks the main menu's promo button, which is driven by a JSON config read from the URL stored
 * under config_url. Each test first uses serve to write a config and icon into a temporary folder,
 * point the preference at it, and open one menu so the config is read. It then opens a second menu
 * and checks what that menu shows. The key urlKey is how the tests see that a read has finished.
 */
package com.garlevan.callbreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.garlevan.callbreak.gameplay.Table;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PromoTest {

    /**
     * The config file and its icon are written into this folder, and JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private Application app;

    @Before
    public void loadGame() {
        // Table.load sets up the game and returns the Application that the preference calls below
        // are made against.
        app = Table.load();
    }

    /** Serves the config from a folder; the first main menu of the day reads it. */
    private void serve(String config) throws Exception {
        File file = server.newFile();
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        // The icon is copied into the folder's root, next to the config, so the relative name
        // icon.png in a config can refer to it.
        Files.copy(Paths.get("stubs/promo/icon.png"), new File(server.getRoot(), "icon.png").toPath());
        Prefs.putString(app, "config_url", file.toURI().toString());
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Polls for up to 200 × 25 ms = 5 s until urlKey holds something, which shows that the
        // first menu has read and stored the config.
        for (int i = 0; i < 200 && Prefs.getString(app, "urlKey", "").isEmpty(); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void theNextMenuShowsTheConfigsIconAndOpensItsLink() throws Exception {
        serve("{\"url\": \"https://example.com/promo\", \"icon\": \"icon.png\"}");
        WelcomeActivity menu = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View promo = menu.findViewById(R.id.promo_button);
        assertEquals(View.VISIBLE, promo.getVisibility());
        assertTrue(promo.getBackground() instanceof BitmapDrawable);
        promo.performClick();
        assertEquals("https://example.com/promo", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyHidesThePromoAndAnUnreadableConfigChangesNothing() throws Exception {
        // The config's url is "empty". After this first read, the preference is moved to a file
        // that does not exist.
        serve("{\"url\": \"empty\"}");
        Prefs.putString(app, "config_url", new File(server.getRoot(), "missing.json").toURI().toString());
        // Zeroing the stored load time lets the next menu read again, this time from the missing
        // file.
        Prefs.putLong(app, "LAST_GROUP_LOADED_TIME", 0L);
        WelcomeActivity menu = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.promo_button).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.playText).getVisibility());
        // Gives the failed read time to finish, then checks that it left the stored "empty" in
        // place.
        Thread.sleep(500);
        assertEquals("empty", Prefs.getString(app, "urlKey", ""));
    }
}
