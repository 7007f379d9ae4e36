/*
 * Runs once for each alarm intent and plays the tower's chime for the current time. It holds a
 * partial wake lock for at most 10 seconds, reads the clock and the chime preferences, beeps on
 * the hour and half hour if that is enabled, and asks AlarmSoundPlayer for the matching number of
 * strokes. When it is done it releases its own wake lock and passes the intent to
 * AlarmManagerBroadcastReceiver.completeWakefulIntent.
 */
package it.galdelin.novisclocktower;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.screens.AlarmSoundPlayer;

import java.util.Calendar;

public class MyIntentService extends IntentService{
	public MyIntentService() {
		super("MyIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myapp:WakeLockLauncher");
        // The 10 000 ms timeout ends the lock on its own, so the device is not kept awake for good
        // if the method stops before reaching release.
        wl.acquire(10000);

		final Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR is the 12-hour field (0–11), so 15:xx gives 3, and both midnight and noon
		// give 0.
		int ore = calendar.get(Calendar.HOUR);
		int minuti = calendar.get(Calendar.MINUTE);
		int secondi = calendar.get(Calendar.SECOND);

		Log.d("Log-MIS", "onHandleIntent Ore="+ore);
        Log.d("Log-MIS", "onHandleIntent Minuti="+minuti);
        Log.d("Log-MIS", "onHandleIntent Secondi="+secondi);
        // Ricarico la configurazione
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// These defaults apply until the settings screen has stored a value: no chime, no
		// vibration, no beep, and an empty file name.
		Boolean flag_rintocco=  (preferences.getBoolean("flag_rintocco",false));
		String file_rintocco = (preferences.getString("file_rintocco", ""));
		Boolean flag_vibrazione=  (preferences.getBoolean("flag_vibrazione",false));
		Boolean flag_beep = (preferences.getBoolean("flag_beep",false));
        Log.d("Log-MIS", "onHandleIntent flag rintocco= "+Boolean.toString(flag_rintocco));
		Log.d("Log-MIS", "onHandleIntent file rintocco= "+file_rintocco);
        Log.d("Log-MIS", "onHandleIntent flag vibrazione= "+Boolean.toString(flag_vibrazione));
        Log.d("Log-MIS", "onHandleIntent flag beep= "+Boolean.toString(flag_beep));

		// Only the minute is tested, so the beep fires on any run during minute 0 or 30, whatever
		// the seconds are.
		if (flag_beep && (minuti ==0 || minuti == 30)){
			ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
			// Released once the tone is over, so its audio resources do not pile up.
			SystemClock.sleep(200);
			mToneGenerator.release();
		}

		Resources res = getApplication().getResources();
		// getIdentifier returns 0 when no raw resource has that name, for example with the empty
		// default file name.
		int rintocco = res.getIdentifier(file_rintocco,"raw", getApplicationContext().getPackageName());
		Log.d("Log-MIS", "onHandleIntent ResourceId del file_rintocco= " + rintocco);

		Log.d("Log-MIS", "onHandleIntent: passo da switch ore="+ore+" minuti="+minuti+" secondi="+secondi);

		// Minutes other than 0 and 30 have no case, so those runs only log.
		switch (minuti){
			case 0:
				// On the hour, HOUR 1–11 chimes that many times, for example 15:00 gives 3
				// strokes.
				if (ore > 0 && flag_rintocco) {
					AlarmSoundPlayer.playChime(getApplicationContext(), rintocco, ore);
				}
				// HOUR vale 0 a mezzanotte e mezzogiorno: suono 12 rintocchi
				if (ore==0&&flag_rintocco) {
					AlarmSoundPlayer.playChime(getApplicationContext(), rintocco, 12);
				}
				break;
			case 30:
				if(flag_rintocco) {
					// The half hour always gets a single stroke, whatever the hour.
					AlarmSoundPlayer.playChime(getApplicationContext(), rintocco, 1);
				}
				break;
		}

	// This lock is released first; then completeWakefulIntent is called with the same intent that
	// started the service.
	wl.release();
	Log.d("Log-MIS", "onHandleIntent: Completed service @ " + SystemClock.elapsedRealtime());
	AlarmManagerBroadcastReceiver.completeWakefulIntent(intent);
	Log.d("Log-MIS", "onHandleIntent: Servizio finito rilascio il wake lock");
	}
}
