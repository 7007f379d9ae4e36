/*
 * Builds an EventAdapter over the app theme, adds Calendar API events made by event(), and checks
 * the TextViews and buttons in the rows getView returns. Dates are built in the next year by at(),
 * so the expected strings carry the year Y.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import it.galdelin.novisclocktower.AppTest;
import it.galdelin.novisclocktower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

/** The rules of a row of the events list: the dates' wording, the relative day and the author. */
@RunWith(RobolectricTestRunner.class)
public class EventAdapterTest extends AppTest {

    /**
     * Next year keeps every date made by at() in the future, and the expected text repeats this
     * year number.
     */
    static final int Y = Calendar.getInstance().get(Calendar.YEAR) + 1;
    /**
     * One hour in milliseconds.
     */
    static final long H = 3600_000L;

    /** The 1st, 8th and 11th (with the apostrophe) are in EventsCalendarTest's list. */
    @Test
    public void datesSayIlOrDalFinoAl() {
        // Equal start and end give the single "il" wording and hide the end date.
        View row = row(at(5, 9, 10), at(5, 9, 10));
        assertEquals("Quando: il 9 maggio " + Y + " alle ore 10:00", text(row, R.id.date_start));
        assertEquals(View.GONE, row.findViewById(R.id.date_end).getVisibility());
        // A start and an end on different days give "dal" on the first line and "fino al" on the
        // second.
        row = row(at(6, 2, 9), at(6, 3, 12));
        assertEquals("Quando: dal 2 giugno " + Y + " alle ore 09:00", text(row, R.id.date_start));
        assertEquals("fino al 3 giugno " + Y + " alle ore 12:00", text(row, R.id.date_end));
    }

    @Test
    public void oggiWhileTheEventRunsOtherwiseTheDaysToItsStart() {
        long now = System.currentTimeMillis();
        // The event started an hour ago and ends an hour from now, so it is under way.
        assertEquals("Oggi", text(row(now - H, now + H), R.id.oggi));
        Calendar noon = Calendar.getInstance();
        // Two days ahead at noon, so the start sits in the middle of that day and the row counts 2
        // days to it.
        noon.add(Calendar.DATE, 2);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals("In 2 days", text(row(noon.getTimeInMillis(), noon.getTimeInMillis() + H), R.id.oggi));
    }

    /** An event entered in the calendar directly, listed after one of the account's own, has no author and no edit. */
    @Test
    public void aRowWithoutPropertiesKeepsNoAccountFromTheRowBefore() {
        // The same account as the first event's private "account" property, so that row shows its
        // author.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_account", "me@example.com").commit();
        EventAdapter adapter = adapter();
        adapter.add(event(at(5, 9, 10), at(5, 9, 11)).setExtendedProperties(
                new Event.ExtendedProperties().setPrivate(Collections.singletonMap("account", "me@example.com"))));
        adapter.add(event(at(5, 10, 10), at(5, 10, 11)));
        // The first row, owned by the stored account, shows the author.
        assertEquals(View.VISIBLE, adapter.getView(0, null, null).findViewById(R.id.account).getVisibility());
        View second = adapter.getView(1, null, null);
        assertEquals(View.GONE, second.findViewById(R.id.account).getVisibility());
        // Clicking edit on the second row must start no activity.
        second.findViewById(R.id.floatingActionButton_edit).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Milliseconds of a day of the next year. */
    private static long at(int month, int day, int hour) {
        // GregorianCalendar counts months from 0, so month takes 1 to 12 here.
        return new GregorianCalendar(Y, month - 1, day, hour, 0).getTimeInMillis();
    }

    private static EventAdapter adapter() {
        // The themed wrapper lets the row layout inflate with the app's style.
        return new EventAdapter(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), R.layout.row);
    }

    private static Event event(long start, long end) {
        // Every test event has the same summary, a creation time equal to its start and empty
        // reminders.
        return new Event().setSummary("Evento").setCreated(new DateTime(start)).setReminders(new Event.Reminders())
                .setStart(new EventDateTime().setDateTime(new DateTime(start)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(end)));
    }

    private static View row(long start, long end) {
        EventAdapter adapter = adapter();
        adapter.add(event(start, end));
        // A null convertView makes getView inflate a fresh row.
        return adapter.getView(0, null, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
