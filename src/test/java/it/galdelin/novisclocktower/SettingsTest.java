/*
 * Drives the settings screen hosted by MyPreferenceActivity and uses ChimesTest's helpers for the
 * clock, the heard sounds and the armed alarm. Clicking a switch previews its effect (chime,
 * vibration or tone), arms the next alarm and rewrites the text of notification 1. Switching all
 * three off cancels both the alarm and the notification. The account test checks that a picked
 * name reaches the summary and pref_account and is still there when the screen is reopened.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.screens.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The settings screen: the switches preview, arm the alarm and tell it in notification 1; the account entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Before
    public void listen() {
        ChimesTest.listen(RuntimeEnvironment.getApplication());
    }

    /**
     * TimeZone.setDefault is JVM-wide, so the zone is reset to ChimesTest.ZONE after every test to
     * keep it from reaching later tests.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(ChimesTest.ZONE);
    }

    /**
     * The fragment is looked up under android.R.id.content; the cast fails if any other fragment
     * sits there.
     */
    static SettingsFragment open() {
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns null when notification 1 is absent; otherwise it first asserts that the title is
     * text_torre_orologio and then returns the body text.
     */
    static String status(Activity activity) {
        Notification status = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        if (status == null) return null;
        assertEquals(activity.getString(R.string.text_torre_orologio), status.extras.getString(Notification.EXTRA_TITLE));
        return status.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void switchingTheBellOnChimesArmsAndNotifiesAndAllOffCancels() throws Exception {
        // With the clock at 10:17, the armed alarm is expected at 10:30:00.
        ChimesTest.clockAt(10, 17);
        SettingsFragment settings = open();
        Activity activity = settings.requireActivity();
        settings.findPreference("flag_rintocco").performClick();
        // One preview sound, novi1, is heard when the switch is turned on.
        assertEquals(Collections.singletonList("novi1"), ChimesTest.heard(1));
        assertEquals("10:30:00", ChimesTest.nextAlarm(activity));
        assertEquals("Rintocco. ", status(activity));

        settings.findPreference("flag_vibrazione").performClick();
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        settings.findPreference("flag_beep").performClick();
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Duration.ofMillis(200), ShadowToneGenerator.getPlayedTones().get(0).duration());
        // The notification text lists each enabled switch as its label followed by a period and a
        // space.
        assertEquals("Rintocco. Vibrazione. Beep. ", status(activity));

        // A second click on each switch turns it off.
        for (String flag : Arrays.asList("flag_rintocco", "flag_vibrazione", "flag_beep")) {
            settings.findPreference(flag).performClick();
        }
        assertNull(ChimesTest.nextAlarm(activity));
        assertNull(status(activity));
        // Turning the switch off plays no preview, so only the one sound from switching it on is
        // heard.
        assertEquals(1, ChimesTest.heard(1).size());
    }

    @Test
    public void aPickedAccountBecomesTheSummaryAndPrefAccount() {
        SettingsFragment settings = open();
        Preference account = settings.findPreference("pref_account");
        account.performClick();
        Intent picker = shadowOf(settings.requireActivity()).getNextStartedActivityForResult().intent;
        shadowOf(settings.requireActivity()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mario@example.com"));
        assertEquals("mario@example.com", account.getSummary().toString());
        assertEquals("mario@example.com", PreferenceManager.getDefaultSharedPreferences(settings.requireContext())
                .getString("pref_account", ""));
        // A freshly opened screen reads the stored account for its summary, so the value outlives
        // the first activity.
        assertEquals("mario@example.com", open().findPreference("pref_account").getSummary().toString());
    }
}
