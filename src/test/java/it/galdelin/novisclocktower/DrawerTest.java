/*
 * Drives MainActivity's navigation drawer one item at a time under Robolectric and checks where
 * each choice leads: a started activity, a fragment put into the fragment container, an asset page
 * loaded into a WebView, or a chooser intent. select opens the drawer, hands the menu item to
 * onNavigationItemSelected and runs the main looper until the drawer has closed. opened then
 * reduces that outcome to one string that can be compared. A second test follows the account
 * picker's result into preferences, and a third checks the about screen's layering and that each
 * about page asset is Italian HTML with a heading.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.screens.AboutFragment;
import app.screens.EventsFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTest {

    /**
     * The activity under test. Each test builds its own, and select and opened both read it, so it
     * must be set before either is called.
     */
    private MainActivity main;

    /** Picks the item from the open drawer; returns the activity it starts, if any. */
    private Intent select(int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so the item is picked from a drawer that is already
        // open. The later check that it is closed therefore shows that the selection itself closed
        // it.
        drawer.openDrawer(GravityCompat.START, false);
        // Drops intents left by earlier selections, so getNextStartedActivity below returns only
        // what this item started, or null.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id)));
        // One second of simulated time lets the drawer's close animation and any posted fragment
        // transaction run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the closing animation's last frame, which Robolectric does not draw
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Null when the item replaced the fragment or loaded a page in place instead of starting
        // an activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private String opened(int id) {
        Intent started = select(id);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A started activity wins and gives its short class name, such as ".MainActivity".
        // Otherwise an AboutFragment, whose view is a WebView, gives the URL it last loaded, and
        // any other fragment gives its simple class name, such as "EventsFragment".
        return started != null ? started.getComponent().getShortClassName()
                : shown instanceof AboutFragment ? shadowOf((WebView) shown.getView()).getLastLoadedUrl()
                : shown.getClass().getSimpleName();
    }

    @Test
    public void eachItemOpensWhatItsCaseSays() {
        // setup runs create, start and resume, so the drawer, the navigation view and the fragment
        // container all exist before select looks them up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(main).edit() // the events list asks this machine
                .putString("calendar_root_url", "http://127.0.0.1:9/").commit();
        // The compass item also starts MainActivity afresh rather than replacing the fragment in
        // place.
        assertEquals(".MainActivity", opened(R.id.nav_compass));
        assertEquals(".SlidePuzzleMain", opened(R.id.nav_puzzle));
        assertEquals(".AboutActivity", opened(R.id.action_about));
        assertEquals(".MyPreferenceActivity", opened(R.id.nav_bell));
        assertEquals(".ScreenSlidePagerActivity", opened(R.id.nav_gallery));
        assertEquals("EventsFragment", opened(R.id.nav_eventi));
        String asset = "file:///android_asset/";
        assertEquals(asset + "about_note.html", opened(R.id.nav_note));
        assertEquals(asset + "about_info_bell.html", opened(R.id.nav_info_bell));
        assertEquals(asset + "about_credit.html", opened(R.id.nav_credit));
        assertEquals(asset + "about_history.html", opened(R.id.nav_history));
        assertEquals(asset + "about_author.html", opened(R.id.nav_author));
        assertEquals(asset + "about_contrib.html", opened(R.id.nav_contrib));
        assertEquals(asset + "about_widget.html", opened(R.id.nav_widget));

        // The email and share items start a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent email = select(R.id.action_email_author);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("author@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = select(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.txt_condividi_testo), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAccountPickedReachesPrefAccountAndTheSettingsOpen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = select(R.id.action_account);
        // The account item starts its picker for a result with request code 23, and receiveResult
        // below answers that same intent.
        assertEquals(23, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A RESULT_OK answer carrying an account name should store that name under pref_account
        // and then start the settings activity.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chi@gmail.com"));
        assertEquals("chi@gmail.com", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_account", null));
        assertEquals(".MyPreferenceActivity", shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void theAboutItemOpensTheAppsPageAndEachAboutStringNamesAnItalianPage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AboutActivity is built from the very intent the about item started, so the extras that
        // item sets are the ones under test.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, select(R.id.action_about)).setup().get();
        WebView web = about.findViewById(R.id.webView);
        assertEquals("file:///android_asset/about_note.html", shadowOf(web).getLastLoadedUrl());
        ViewGroup container = about.findViewById(R.id.fragment_container);
        assertTrue(container.getChildCount() > 1); // the compass is there too
        for (int i = 0; i < container.getChildCount(); i++) { // the page lies over, and takes the touches of, the compass
            // Every child other than the WebView must have a strictly lower Z, so no sibling can
            // sit level with the page.
            assertTrue(container.getChildAt(i) == web || web.getZ() > container.getChildAt(i).getZ());
        }
        for (int page : new int[] {R.string.about_note, R.string.about_info_bell, R.string.about_credit,
                R.string.about_history, R.string.about_author, R.string.about_contrib, R.string.about_widget}) {
            // Each about string resource holds an asset file name. The "\\A" delimiter makes
            // next() return the whole stream, and the assertion message is the file name, so a
            // failure names the page.
            try (InputStream in = about.getAssets().open(about.getString(page))) {
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertTrue(about.getString(page), html.contains("<html lang=\"it\">") && html.contains("<h1>"));
            }
        }
    }
}
