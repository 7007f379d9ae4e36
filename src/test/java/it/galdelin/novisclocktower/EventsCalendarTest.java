package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.screens.ConnectivityUtils;
import app.screens.EventsFragment;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.calendar.CalendarServer;

/** The events calendar's jobs against the Calendar API stand-in, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class EventsCalendarTest extends AppTest {

    static final String ME = "anna@gmail.com", CALENDAR = "YOUR_CALENDAR_ID@group.calendar.google.com";
    static final int Y = Calendar.getInstance().get(Calendar.YEAR) + 1;
    static final long H = 3600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private CalendarServer server;

    @Before
    public void startCalendar() throws IOException {
        server = CalendarServer.start(0);
        prefs.edit().putString("calendar_root_url", server.getRootUrl()).putString("pref_account", ME).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
    }

    @After
    public void stopCalendar() {
        server.stop();
    }

    @Test
    public void listShowsUpcomingEventsOpensTheDetailAndTheAddScreenOrThePicker() throws Exception {
        Event own = insert("Concerto", System.currentTimeMillis() + 50 * H, ME, "https://www.example.org/c");
        insert("Mercatino", System.currentTimeMillis() + 2 * H, "bruno@gmail.com", "");
        insert("Finito", System.currentTimeMillis() - 2 * H, ME, "");
        MainActivity main = openList().get();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NO", prefs.getString("dialog_non_dirmelo_piu", ""));

        assertEquals(Arrays.asList("Mercatino", "Concerto"), titles(main));
        View other = row(main, 0), mine = row(main, 1);
        assertEquals(View.GONE, other.findViewById(R.id.floatingActionButton_edit).getVisibility());
        assertEquals("Inserito da: " + ME, text(mine, R.id.account));
        assertEquals("Fonte: www.example.org", text(mine, R.id.link));
        assertEquals("Dove: Piazza 1 Maggio", text(mine, R.id.location));
        mine.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EventShowSingleActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(own.getHtmlLink(), detail.getStringExtra("html_link"));

        View add = main.findViewById(R.id.fab_add_event);
        add.performClick();
        assertEquals(EventAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().remove("pref_account").commit();
        add.performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME));
        assertEquals(ME, prefs.getString("pref_account", null));
    }

    @Test
    public void dailyCheckPostsNotification2ForTheNextDayAndCancelsItWithoutEvents() throws Exception {
        prefs.edit().putBoolean("flag_notifica_eventi", true).commit();
        Event soon = insert("Tombola", System.currentTimeMillis() + 5 * H, ME, "");
        insert("Dopodomani", System.currentTimeMillis() + 30 * H, ME, "");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        EventJobService job = Robolectric.setupService(EventJobService.class);
        synchronized (server) { // the calendar answers once this block ends: till then the job runs on
            job.onStartJob(null);
            Thread.sleep(300);
            assertFalse(shadowOf(job).getIsJobFinished());
        }
        idleUntil(() -> shadowOf(job).getIsJobFinished());
        assertNotNull(shadowOf(notifications).getNotification(2));

        ConnectivityUtils.calendarService(app).events().delete(CALENDAR, soon.getId()).execute();
        Robolectric.setupService(EventJobService.class).onStartJob(null);
        idleUntil(() -> shadowOf(notifications).getNotification(2) == null);
    }

    /** The "Must show": two events through the form, both in the list, one edited, one deleted. */
    @Test
    public void formInsertsEditsAndDeletesAndTheListFollows() throws Exception {
        ActivityController<MainActivity> list = openList();
        MainActivity main = list.get();
        main.findViewById(R.id.fab_add_event).performClick();
        list.pause();
        EventAddActivity add = Robolectric.buildActivity(EventAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(add, R.id.titolo_evento_val, "Concerto della banda");
        type(add, R.id.luogo_evento_val, "Piazza 1 Maggio");
        pick(add, R.id.startDateTime_evento_val, 4, 8, 10, 0);
        answerYes(add, R.id.floatingActionButton_add);
        idleUntil(() -> events().size() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing()); // then the form closes
        assertTrue(add.isFinishing());

        Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Fiera di giugno")
                .putExtra(Intent.EXTRA_TEXT, "https://www.example.org/fiera");
        add = Robolectric.buildActivity(EventAddActivity.class, shared).setup().get();
        add.findViewById(R.id.checkBox).performClick();
        pick(add, R.id.startDateTime_evento_val, 5, 1, 20, 30);
        pick(add, R.id.endDateTime_evento_val, 5, 11, 23, 0);
        answerYes(add, R.id.floatingActionButton_add);
        idleUntil(() -> events().size() == 2);

        list.resume();
        idleUntil(() -> titles(main).size() == 2);
        View one = row(main, 0), two = row(main, 1);
        assertEquals("Quando: l'8 maggio " + Y + " alle ore 10:00", text(one, R.id.date_start));
        assertEquals(View.GONE, one.findViewById(R.id.date_end).getVisibility());
        assertEquals("Quando: dall'1 giugno " + Y + " alle ore 20:30", text(two, R.id.date_start));
        assertEquals("fino all'11 giugno " + Y + " alle ore 23:00", text(two, R.id.date_end));
        assertEquals("Fonte: www.example.org", text(two, R.id.link));

        one.findViewById(R.id.floatingActionButton_edit).performClick();
        list.pause();
        add = Robolectric.buildActivity(EventAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Piazza 1 Maggio", text(add, R.id.luogo_evento_val));
        type(add, R.id.titolo_evento_val, "Concerto d'estate");
        answerYes(add, R.id.floatingActionButton_add);
        idleUntil(() -> events().get(0).getSummary().equals("Concerto d'estate"));
        list.resume();
        idleUntil(() -> titles(main).equals(Arrays.asList("Concerto d'estate", "Fiera di giugno")));

        row(main, 1).findViewById(R.id.floatingActionButton_edit).performClick();
        list.pause();
        add = Robolectric.buildActivity(EventAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.startDateTime_evento_val).performClick(); // the start's day, not the end's
        assertEquals(1, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        ShadowDialog.getLatestDialog().dismiss();
        answerYes(add, R.id.floatingActionButton_delete);
        idleUntil(() -> events().size() == 1);
        list.resume();
        idleUntil(() -> titles(main).equals(Collections.singletonList("Concerto d'estate")));
    }

    @Test
    public void formSetsItsFieldErrors() throws Exception {
        EventAddActivity add = Robolectric.buildActivity(EventAddActivity.class).setup().get();
        type(add, R.id.titolo_evento_val, "Fest");
        assertEquals("Devi inserire un titolo... (di almeno 5 caratteri)", text(add, R.id.titolo_evento_val_wrapper));
        type(add, R.id.titolo_evento_val, "");
        assertEquals("null", text(add, R.id.titolo_evento_val_wrapper));
        type(add, R.id.link_evento_val, "www.example.org");
        assertTrue(error(add, R.id.link_evento_val).startsWith("Link non corretto, forse devi far precedere http://"));
        type(add, R.id.startDateTime_evento_val, "1-5");
        assertEquals("Devi inserire una data", error(add, R.id.startDateTime_evento_val));
        type(add, R.id.endDateTime_evento_val, "2-5");
        assertEquals("Devi inserire una data", error(add, R.id.endDateTime_evento_val));
        type(add, R.id.account_user_evento_val, "0");
        assertEquals("Devi inserire un account", error(add, R.id.account_user_evento_val));

        answerYes(add, R.id.floatingActionButton_add); // no date picked: nothing sent, the user told, the form kept
        String notSent = "Evento non inviato. Controlla le date e il tuo collegamento internet.";
        idleUntil(() -> notSent.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    @Config(shadows = GeocoderBackend.class)
    public void detailShowsFieldsDateBoxesSourceMapAndMenu() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no map tiles
        Address piazza = new Address(Locale.ITALY);
        piazza.setLatitude(44.8925);
        piazza.setLongitude(10.9008);
        GeocoderBackend.found = Collections.singletonList(piazza);
        String html = server.getRootUrl() + "calendar/event?eid=x";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.name = "Browser";
        browser.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(html)), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/c")), browser);

        Intent intent = new Intent(app, EventShowSingleActivity.class).putExtra("titolo_evento", "Concerto")
                .putExtra("descrizione_evento", "Banda").putExtra("link_evento", "https://www.example.org/c")
                .putExtra("luogo_evento", "Piazza 1 Maggio").putExtra("html_link", html)
                .putExtra("startDateTime_evento", "08-05-" + Y + " 10:00").putExtra("endDateTime_evento", "09-05-" + Y + " 11:00");
        EventShowSingleActivity show = Robolectric.buildActivity(EventShowSingleActivity.class, intent).setup().get();
        assertEquals("Concerto", text(show, R.id.titolo_evento_val));
        assertEquals("maggio", text(show, R.id.mese_evento_val));
        assertEquals("8", text(show, R.id.giorno_evento_val));
        assertEquals("Fonte: www.example.org", text(show, R.id.link_evento_val));
        show.findViewById(R.id.linkButton).performClick();
        assertEquals("https://www.example.org/c", shadowOf(show).getNextStartedActivity().getDataString());
        Marker marker = null;
        for (Overlay overlay : show.mapView.getOverlays()) {
            marker = overlay instanceof Marker ? (Marker) overlay : marker;
        }
        assertEquals("Concerto", marker.getTitle());
        assertEquals(44.8925, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(10.9008, marker.getPosition().getLongitude(), 1e-9);

        shadowOf(show).clickMenuItem(R.id.action_link_alla_fonte);
        assertEquals("https://www.example.org/c", shadowOf(show).getNextStartedActivity().getDataString());
        shadowOf(show).clickMenuItem(R.id.action_share_event);
        Intent share = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Concerto\nBanda\ndal: 08-05-" + Y + " 10:00\n"));
        shadowOf(show).clickMenuItem(R.id.action_share_htmllink);
        assertEquals(html, shadowOf(show).getNextStartedActivity().getDataString());

        // a start in the past shows today; no valid link hides the source
        show = Robolectric.buildActivity(EventShowSingleActivity.class, intent.putExtra("link_evento", "")
                .putExtra("startDateTime_evento", "01-01-2020 10:00")).setup().get();
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(show, R.id.giorno_evento_val));
        assertEquals(View.GONE, show.findViewById(R.id.link_layout).getVisibility());
        shadowOf(show).clickMenuItem(R.id.action_link_alla_fonte);
        assertNull(shadowOf(show).getNextStartedActivity());
    }

    /** Android's geocoding backend, which Robolectric lacks for the blocking lookup the app makes. */
    @Implements(Geocoder.class)
    public static class GeocoderBackend {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return found;
        }
    }

    private Event insert(String title, long start, String account, String link) throws IOException {
        EventDateTime when = new EventDateTime().setDateTime(new DateTime(start));
        Event event = new Event().setSummary(title).setLocation("Piazza 1 Maggio").setStart(when).setEnd(when)
                .setExtendedProperties(new Event.ExtendedProperties().setPrivate(ImmutableMap.of("account", account, "link", link)));
        return ConnectivityUtils.calendarService(app).events().insert(CALENDAR, event).execute();
    }

    private List<Event> events() {
        try {
            return ConnectivityUtils.calendarService(app).events().list(CALENDAR).execute().getItems();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityController<MainActivity> openList() throws InterruptedException {
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("da_notifica_eventi", true)).setup();
        idleUntil(() -> !titles(list.get()).isEmpty() || events().isEmpty());
        return list;
    }

    private static ListAdapter adapter(MainActivity main) {
        return ((EventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListAdapter();
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(main).getCount(); i++) {
            titles.add(((Event) adapter(main).getItem(i)).getSummary());
        }
        return titles;
    }

    private static View row(MainActivity main, int position) {
        return adapter(main).getView(position, null, null);
    }

    /** The text a view shows; for a field's wrapper, its error. */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return String.valueOf(view instanceof TextView ? ((TextView) view).getText()
                : ((com.google.android.material.textfield.TextInputLayout) view).getError());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String error(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A tap on a date field, then the date and the time in the two pickers that follow. */
    private static void pick(Activity activity, int field, int month, int day, int hour, int minute) {
        activity.findViewById(field).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(Y, month, day);
        yes();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        yes();
    }

    private static void answerYes(Activity activity, int button) {
        activity.findViewById(button).performClick();
        yes();
    }

    /** The positive button of the dialog on top. */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
