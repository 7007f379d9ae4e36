/*
 * Boots the app against local calendar and geocoding servers and reports its first screen instead
 * of asserting anything. start stores both server URLs in the default preferences and then calls
 * show, which launches MainActivity. show prints the title, the fragment in the container and
 * every drawer entry with its sub-entries, then renders the window into target/start.png. The
 * servers are stopped in a finally block, so a failure inside show still stops them. GraphicsMode
 * NATIVE makes drawing produce real pixels for the picture.
 */
package it.galdelin.novisclocktower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.calendar.CalendarServer;
import stubs.geocoding.GeocodingServer;

/**
 * The start command (README), not a test: starts the stand-in servers of stubs/server on 127.0.0.1,
 * points the app's settings at them, launches MainActivity in its host, Robolectric, prints what
 * the first screen shows and saves a picture of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        CalendarServer calendar = CalendarServer.start(0);
        GeocodingServer geocoding = GeocodingServer.startLocal();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("calendar_root_url", calendar.getRootUrl())
                .putString("geocoding_url", geocoding.getBaseUrl()).commit();
        try {
            show();
        } finally {
            calendar.stop();
            geocoding.stop();
        }
    }

    private void show() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time runs the work posted during startup before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Title: " + main.getTitle());
        System.out.println("Fragment: " + shown.getClass().getSimpleName());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Prints each top-level item and then its submenu items, indented; getSubMenu is null for
        // plain items, which ends the inner loop at once.
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
            Menu group = drawer.getItem(i).getSubMenu();
            for (int j = 0; group != null && j < group.size(); j++) {
                System.out.println("Drawer:   " + group.getItem(j).getTitle());
            }
        }

        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour for the
        // PNG.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the test run's working directory; if the target
        // folder does not exist, FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
