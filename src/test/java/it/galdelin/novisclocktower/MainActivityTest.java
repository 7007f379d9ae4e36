/*
 * Launches MainActivity twice under Robolectric, first plainly and then from an Intent carrying
 * the notification extra, and checks which fragment fills the container each time. The calendar
 * root URL is stored in the default shared preferences before either launch. The test then looks
 * through the pending jobs for those with id 12, requires exactly one and requires it to name
 * EventJobService. It also checks that the notification channel exists.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.screens.CompassFragment;
import app.screens.EventsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.calendar.CalendarServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsOnTheCompassOrTheEventsAndSchedulesTheDailyJobOnce() throws Exception {
        CalendarServer calendar = CalendarServer.start(0);
        // commit writes synchronously, unlike apply, so the URL is stored before setup() creates
        // the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("calendar_root_url", calendar.getRootUrl()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CompassFragment);
        assertEquals(main.getString(R.string.main_activity_title), main.getTitle().toString());

        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("da_notifica_eventi", true);
        // A second, separate activity instance; with the extra set to true, the container must
        // hold the events list instead of the compass.
        MainActivity events = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertTrue(events.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventsFragment);

        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only jobs with id 12 are counted, and each match must point at EventJobService, so jobs
        // under other ids do not affect the count of one.
        int jobs = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == 12) {
                jobs++;
                assertEquals(EventJobService.class.getName(), job.getService().getClassName());
            }
        }
        assertEquals(1, jobs);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannel("my_channel") != null);
        calendar.stop();
    }
}
