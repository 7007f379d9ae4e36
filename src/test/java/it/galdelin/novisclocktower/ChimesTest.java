/*
 * Robolectric tests of the half-hourly alarm, the service that sounds the chimes, the boot path
 * that re-arms it and the home-screen widget. listen replaces every media player with a shadow
 * that plays 2 s and records, 10 ms in, the bell's resource name into chimes; heard waits for the
 * expected players and plays them to their end. clockAt moves the default time zone so the wall
 * clock reads a chosen time, and restoreZone puts it back after each test. The order is flags,
 * then clockAt, then listen, before anything that reads the settings, the clock or creates
 * players.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

import app.screens.StatusNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** The half-hour alarm, the service that chimes, the boot that re-arms it, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class ChimesTest extends AppTest {

    /**
     * Captured once when the class loads, before any test changes it.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    /** Per chime heard: the bell's raw name, "+vib" if vibrating. Keyed by player and instant, as
     *  Robolectric posts the event twice after a restart from the completion listener. */
    static final Map<String, String> chimes = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Filled by the create listener on whatever thread makes the player, so both lists are
     * copy-on-write and safe to read while it runs.
     */
    static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    static final List<Thread> threads = new CopyOnWriteArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        listen(app);
    }

    /** Chimes last 2 s; each is heard 10 ms after it starts. */
    static void listen(Context app) {
        // Cleared on each call, so every serviceAt run counts only its own chimes.
        chimes.clear();
        players.clear();
        threads.clear();
        // Records each player's shadow and its creating thread, so heard can wait for both.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            threads.add(Thread.currentThread());
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 2000 ms of playing time and no preparation delay for any source.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // Records whether the vibrator is on at the moment the chime is heard, so vibration is
            // tied to each chime.
            info.scheduleEventAtOffset(10, (player, shadow) -> chimes.put(System.identityHashCode(player)
                    + "@" + SystemClock.uptimeMillis(), app.getResources().getResourceEntryName(shadow.getSourceResId())
                    + (shadowOf(app.getSystemService(Vibrator.class)).isVibrating() ? "+vib" : "")));
            return info;
        });
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** The device clock reads hour:minute:05 now (the code reads the wall clock in the default zone). */
    static void clockAt(int hour, int minute) {
        long day = 86_400_000L;
        // The offset that makes the current time plus it fall on hour:minute:05 within a day;
        // adding day before the last modulus keeps it non-negative. For 15:00:05 (54,005,000 ms)
        // with the time of day now at 10:00:00 (36,000,000 ms), the offset is 18,005,000 ms.
        long offset = ((hour * 3600 + minute * 60 + 5) * 1000L - System.currentTimeMillis() % day + day) % day;
        // Offsets past half a day become negative, keeping the zone within about twelve hours
        // either way.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "clock"));
    }

    /** Waits for the players and the threads that start them (the clock must not move meanwhile),
     *  then plays them to their release. */
    static List<String> heard(int playerCount) throws InterruptedException {
        // Up to 2000 times 5 ms, 10 s in all, for the players to appear; a count of 0 skips the
        // wait.
        for (int i = 0; i < 2000 && players.size() < playerCount; i++) {
            Thread.sleep(5);
        }
        for (Thread thread : threads) {
            // Joining the creating threads ensures no player is still being set up when the looper
            // is idled.
            thread.join(10_000);
        }
        // Moves the main looper 5 s at a time, up to 100 times, until every player is in END, that
        // is, released.
        for (int i = 0; i < 100 && players.stream().anyMatch(p -> p.getState() != ShadowMediaPlayer.State.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        return new ArrayList<>(chimes.values());
    }

    /** "HH:mm:ss" of the next alarm, checked to be for the receiver within the next 30 minutes. */
    static String nextAlarm(Context context) {
        // peek leaves the alarm scheduled; null means nothing is armed.
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        if (alarm == null) return null;
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 30 * 60_000L);
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Formatted in the default zone, which clockAt set, so the text matches the moved clock.
        return new SimpleDateFormat("HH:mm:ss").format(alarm.triggerAtTime);
    }

    void flags(boolean ring, boolean vibrate, boolean beep) {
        // commit writes at once, so the code under test reads these values straight after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flag_rintocco", ring)
                .putString("file_rintocco", "novi1").putBoolean("flag_vibrazione", vibrate)
                .putBoolean("flag_beep", beep).commit();
    }

    List<String> serviceAt(int hour, int minute, int playerCount) throws InterruptedException {
        clockAt(hour, minute);
        listen(app);
        // onHandleIntent is called directly, so the service runs on the test thread.
        Robolectric.buildIntentService(MyIntentService.class).create().get().onHandleIntent(new Intent());
        return heard(playerCount);
    }

    @Test
    public void theAlarmStartsTheServiceWhichChimesTheHourVibratingAndBeeping() throws Exception {
        flags(true, true, true);
        clockAt(15, 0);
        AlarmManagerBroadcastReceiver receiver = new AlarmManagerBroadcastReceiver();
        // With the clock at 15:00:05 the alarm is set, then fired to the receiver, which starts
        // the service.
        receiver.setAlarm(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver has already armed the next half hour.
        assertEquals("15:30:00", nextAlarm(app));
        PowerManager.WakeLock wakeful = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeful.isHeld());
        // The service is built with the very intent the receiver started.
        Robolectric.buildIntentService(MyIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse("the service releases the receiver's wake lock", wakeful.isHeld());
        // The count follows the hour on a twelve-hour dial: 15 gives 3, with vibration on each.
        assertEquals(Collections.nCopies(3, "novi1+vib"), heard(1));
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void theNextAlarmIsOnTheNextHalfHour() {
        flags(false, false, true);
        // 10:17 goes to 10:30; 10:00:05 is already past the hour, so also 10:30; 10:30:05 goes to
        // 11:00; 23:59 crosses midnight to 00:00.
        int[][] times = {{10, 17}, {10, 0}, {10, 30}, {10, 45}, {23, 59}};
        String[] next = {"10:30:00", "10:30:00", "11:00:00", "11:00:00", "00:00:00"};
        for (int i = 0; i < times.length; i++) {
            clockAt(times[i][0], times[i][1]);
            new AlarmManagerBroadcastReceiver().setAlarm(app);
            assertEquals(next[i], nextAlarm(app));
        }
        // Unlike peek, this removes the armed alarm, so the check below sees only what onReceive
        // arms again.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
        assertEquals("beep alone re-arms too", "00:00:00", nextAlarm(app));
    }

    @Test
    public void theHourGivesTheChimesTheHalfHourOneAndOtherMinutesNone() throws Exception {
        flags(true, false, true);
        // Midnight and noon both give 12 chimes, 13 gives 1 and 23 gives 11; a half hour gives
        // one.
        assertEquals(Collections.nCopies(12, "novi1"), serviceAt(0, 0, 1));
        assertEquals(Collections.nCopies(12, "novi1"), serviceAt(12, 0, 1));
        assertEquals(Collections.nCopies(1, "novi1"), serviceAt(13, 0, 1));
        assertEquals(Collections.nCopies(11, "novi1"), serviceAt(23, 0, 1));
        assertEquals(Collections.nCopies(1, "novi1"), serviceAt(9, 30, 1));
        assertEquals(Collections.emptyList(), serviceAt(9, 15, 0));
        // Six runs give five tones: the 9:15 run plays nothing at all.
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void withEveryFlagOffNothingSoundsAndTheAlarmAndStatusAreCancelled() throws Exception {
        AlarmManagerBroadcastReceiver receiver = new AlarmManagerBroadcastReceiver();
        flags(true, false, false);
        receiver.setAlarm(app);
        StatusNotifier.refreshStatusNotification(app);
        // With only the chime flag on, an alarm is armed.
        assertTrue(nextAlarm(app) != null);
        flags(false, false, false);
        receiver.setAlarm(app);
        StatusNotifier.refreshStatusNotification(app);
        assertNull(nextAlarm(app));
        // Turning every flag off also leaves no notification with id 1.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));

        // onReceive with every flag off arms nothing.
        receiver.onReceive(app, new Intent());
        assertNull(nextAlarm(app));
        assertEquals(Collections.emptyList(), serviceAt(0, 0, 0));
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // The vibrator never ran.
        assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void aBootOnAndroid15StartsNoServiceAndTheBootServiceReArmsAndNotifies() {
        flags(true, false, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flag_notifica_eventi", true).commit();
        // At 8:40 the next half-hour alarm falls at 09:00.
        clockAt(8, 40);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nextAlarm(app));
        // Two receivers are declared for the boot broadcast, yet neither starts a service or arms
        // an alarm.
        assertEquals(2, app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).size());

        // Running StartAtBootService as a started service arms the alarm and posts notification 2,
        // since flag_notifica_eventi is on.
        Robolectric.buildService(StartAtBootService.class).create().startCommand(0, 1);
        assertEquals("09:00:00", nextAlarm(app));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2) != null);
    }

    @Test
    public void theWidgetIsRegisteredAndUpdatedWhenAdded() throws Exception {
        ComponentName provider = new ComponentName(app, MyWidgetProvider.class);
        // MyWidgetProvider is the receiver for widget updates, and its meta-data names widget_info
        // as the provider description.
        assertEquals(provider, app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), 0).get(0).getComponentInfo().getComponentName());
        assertEquals(R.xml.widget_info, app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Adding a widget sends the provider an update, seen in its log.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        assertTrue(ShadowLog.getLogsForTag("MyWidgetProvider").stream().anyMatch(l -> l.msg.equals("onUpdate method called")));
    }
}
