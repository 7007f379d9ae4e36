/*
 * Tests ScreenSlidePagerActivity, a paged photo gallery, with the device offline. Before each test
 * it reports no active network and installs a Picasso singleton whose downloader either fails or
 * serves the bytes held in photo. After each test it shuts that instance down and clears Picasso's
 * singleton field by reflection, so the next test can install its own. page finds a row's fragment
 * by its "object" argument, and picture polls that page's ImageView while advancing the main
 * looper. One test covers the fallback image, the drag back to MainActivity and each page's info
 * and link buttons; the other checks that a downloaded photo is sized to its view.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTest {

    /** A photo Picasso's downloads answer with; while it is null they fail. */
    private static byte[] photo;

    /** The device is offline: no host the gallery names is reached. */
    @Before
    public void offline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Picasso refuses setSingletonInstance while a singleton is already set, so the field is
        // cleared first.
        picasso().set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new Downloader() {
            public okhttp3.Response load(okhttp3.Request request) throws IOException {
                // With no photo set, every download fails, as it would with no network.
                if (photo == null) {
                    throw new IOException("offline");
                }
                // A 200 response whose PNG body is the photo bytes, whatever URL was asked for.
                return new okhttp3.Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(okhttp3.MediaType.parse("image/png"), photo)).build();
            }

            public void shutdown() {
            }
        }).build());
    }

    @After
    public void stopPicasso() throws Exception {
        photo = null;
        // Taken before the field is cleared, so this exact instance is the one shut down.
        Picasso running = Picasso.get();
        picasso().set(null, null);
        running.shutdown();
    }

    private static Field picasso() throws Exception {
        // Picasso keeps its shared instance in this private static field, and set(null, null)
        // clears it.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        return singleton;
    }

    private static View page(ScreenSlidePagerActivity gallery, int row) {
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            // The "object" argument counts rows from 1, so row 0 is the fragment holding 1.
            if (f.getArguments().getInt("object") == row + 1) {
                return f.getView();
            }
        }
        // Null when the pager has not yet created that row's fragment.
        return null;
    }

    /** The page's picture, once Picasso's own threads have set it, on the test's clock. */
    private static Drawable picture(View page) throws InterruptedException {
        ImageView image = page.findViewById(R.id.imageview);
        // Picasso decodes on its own threads and then posts to the main looper. Each round sleeps
        // 50 ms of real time so those threads can work, then idles 100 ms of looper time, for at
        // most 50 rounds (about 2.5 s of sleep).
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return image.getDrawable();
    }

    @Test
    public void pagesShowTheirButtonsAndADragBackFromTheFirstReturnsToMain() throws Exception {
        ScreenSlidePagerActivity gallery = Robolectric.buildActivity(ScreenSlidePagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no active network, the gallery shows the no-connection toast within that simulated
        // second.
        assertEquals(gallery.getString(R.string.txt_nessuna_connessione), ShadowToast.getTextOfLatestToast());

        // Downloads fail, so the first page shows the torre_alfa1 drawable in place of a photo.
        assertEquals(R.drawable.torre_alfa1, shadowOf(picture(page(gallery, 0))).getCreatedFromResId());

        // a drag on the first page that ends without a page change
        ViewPager pager = gallery.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // A positive drag moves toward a previous page, but the first page has none. Ending the
        // drag therefore leaves the page unchanged, and that starts MainActivity.
        pager.fakeDragBy(200);
        pager.endFakeDrag();
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        // the first row has a comment and a link
        View info = page(gallery, 0).findViewById(R.id.floatingActionButton2);
        View link = page(gallery, 0).findViewById(R.id.floatingActionButton);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, link.getVisibility());
        info.performClick();
        // In galleryItems, column 1 of each row is the link and column 2 is the comment that the
        // info dialog shows.
        assertEquals(ScreenSlidePagerActivity.galleryItems[0][2],
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        link.performClick();
        Intent browser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ScreenSlidePagerActivity.galleryItems[0][1], browser.getDataString());

        // the ninth has no link
        pager.setCurrentItem(8, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The link button is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, page(gallery, 8).findViewById(R.id.floatingActionButton).getVisibility());
        assertEquals(View.VISIBLE, page(gallery, 8).findViewById(R.id.floatingActionButton2).getVisibility());
    }

    @Test
    public void aPhotoFillsItsPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 600 by 400 PNG, encoded here, is served to every download.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        photo = png.toByteArray();
        ScreenSlidePagerActivity gallery = Robolectric.buildActivity(ScreenSlidePagerActivity.class).setup().get();

        ImageView image = page(gallery, 0).findViewById(R.id.imageview);
        Bitmap shown = ((BitmapDrawable) picture(page(gallery, 0))).getBitmap();
        // Compared as "WxH" strings, so a failure shows both sizes; the bitmap must exactly match
        // the ImageView's size.
        assertEquals(image.getWidth() + "x" + image.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }
}
