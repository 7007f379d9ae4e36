/*
 * Schedules a wake-up alarm at the next half-hour mark whenever any of four preference flags
 * (ring, vibration, beep, screen) is on, and passes each firing to MyIntentService. setAlarm reads
 * the flags from the default shared preferences and either cancels or arms the alarm, using a
 * different AlarmManager call for each API level. onReceive refreshes connectivity, re-arms from
 * KitKat on, and then starts the service with a wake lock that completeWakefulIntent releases.
 */
package it.galdelin.novisclocktower;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import app.screens.ConnectivityUtils;

import java.util.Calendar;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * The system creates manifest-declared receivers through this public no-argument constructor.
     */
    public AlarmManagerBroadcastReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Log-AMBR", "onReceive e ho ricevuto un alarme da:" + intent.getAction());

        ConnectivityUtils.refresh(context);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean bPlayRing = sharedPref.getBoolean("flag_rintocco", false);
        Log.d("Log-AMBR", "onReceive flag rintocco= " + bPlayRing);
        String keyPlayRing = sharedPref.getString("file_rintocco", "");
        Log.d("Log-AMBR", "onReceive file rintocco= " + keyPlayRing);
        Boolean bVibrate = sharedPref.getBoolean("flag_vibrazione", false);
        Log.d("Log-AMBR", "onReceive flag vibrazione= " + bVibrate);
        Boolean bScreen = sharedPref.getBoolean("flag_screen", false);
        Log.d("Log-AMBR", "onReceive flag screen= " + bScreen);
        Boolean bBeep = sharedPref.getBoolean("flag_beep", false);
        Log.d("Log-AMBR", "onReceive flag beep= " + bBeep);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("Log-AMBR", "onReceive: ho ricevuto un allarme e sono >=kitkat quindi setExact");
            // From KitKat on, the alarms set in setAlarm fire once, so each delivery must schedule
            // the next, for the same four flags setAlarm arms on.
            if (bPlayRing || bVibrate || bBeep || bScreen)setAlarm(context);//Riattivo l'allarme
        }

        // getIdentifier looks the file name up among the raw resources and returns 0 when nothing
        // matches; the value is only logged here.
        Log.d("Log-AMBR", "onReceive: ResourceId del file_rintocco= " + context.getResources().getIdentifier(keyPlayRing, "raw", context.getPackageName()));

        Intent intentStartService = new Intent(context, MyIntentService.class);

        Log.d("Log-AMBR", "onReceive: Lanciato service @ " + SystemClock.elapsedRealtime());
        // startWakefulService holds a wake lock while MyIntentService starts, so the device stays
        // awake after onReceive returns.
        WakefulBroadcastReceiver.startWakefulService(context, intentStartService);
        Log.d("Log-AMBR", "onReceive: Dopo startWakeFulService @ " + SystemClock.elapsedRealtime());
    }

    /**
     * Reads the same four flags as onReceive, so both agree on whether an alarm should exist;
     * calling it again replaces the pending alarm because the PendingIntent is the same.
     */
    public void setAlarm(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean bPlayRing = sharedPref.getBoolean("flag_rintocco", false);
        String keyPlayRing = sharedPref.getString("file_rintocco", "");
        Boolean bVibrate = sharedPref.getBoolean("flag_vibrazione", false);
        Boolean bBeep = sharedPref.getBoolean("flag_beep", false);
        Boolean bScreen = sharedPref.getBoolean("flag_screen", false);
        Log.d("Log-AMBR", "SetAlarm file rintocco= " + keyPlayRing);

        Log.d("Log-AMBR", "SetAlarm flag vibrazione= " + bVibrate);
        Log.d("Log-AMBR", "SetAlarm flag beep= " + bBeep);
        Log.d("Log-AMBR", "SetAlarm flag screen= " + bScreen);

        // With every flag off, nothing is armed and any earlier alarm is removed.
        if (!(bPlayRing || bVibrate || bBeep || bScreen)) {//se sono tutti falsi cancello l'allarme
            cancelAlarm(context);
        } else {
            //altrimenti setto un allarme alla prossima mezz'ora
            Calendar cal = java.util.Calendar.getInstance();//NB: The time zone is set to the Android device's current time zone.
            Calendar calNow = java.util.Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
            // Request code 0 and the same target class as cancelAlarm give a matching
            // PendingIntent, which is what lets the cancel find this alarm.
            PendingIntent intentPI = PendingIntent.getBroadcast(context, 0, intent, 0);
            int intMinutes = calNow.get(Calendar.MINUTE);
            Log.d("Log-AMBR", "SetAlarm: minuti= " + intMinutes);
            // Rounds down to the last half hour and adds 30: minute 17 gives 17 - 17 + 30 = 30;
            // minute 45 gives 45 - 15 + 30 = 60; minute 30 also gives 60, not 30.
            int next_bell = (intMinutes + 30) % 30;
            next_bell = intMinutes - next_bell + 30;
            // Calendar is lenient by default, so minute 60 rolls over to minute 0 of the next
            // hour.
            cal.set(Calendar.MINUTE, next_bell);
            cal.set(Calendar.SECOND, 0);
            long lCal = cal.getTimeInMillis();
            //Android sdk phone support
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Log.d("Log-AMBR", "SetAlarm: < kitkat quindi setRepeating");
                // Only on this path does the system repeat the alarm every half hour by itself,
                // which is why onReceive skips re-arming below KitKat.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lCal, AlarmManager.INTERVAL_HOUR / 2, intentPI);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.d("Log-AMBR", "SetAlarm: kitkat quindi setExact");
                // setAlarmClock comes only with Lollipop; onReceive sets the next one.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, lCal, intentPI);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d("Log-AMBR", "SetAlarm: >=LOLLIPOP quindi setAlarmClock");
                Log.d("Log-AMBR", "SetAlarm: next_bell= " + next_bell);
                // The same PendingIntent serves both as the trigger and as the intent shown for
                // the alarm clock.
                AlarmManager.AlarmClockInfo alarmInfo =
                        new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), intentPI);
                alarmManager.setAlarmClock(alarmInfo, intentPI);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("Log-AMBR", "SetAlarm: >=Oreo quindi setExactAndAllowWhileIdle");
                // This call fires even while the device is in Doze idle mode.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(), intentPI);
            }
            Log.d("Log-AMBR", "SetAlarm: allarme settato ai prossimi " + next_bell + " minuti e ogni 30");
            Log.d("Log-AMBR", "SetAlarm: flag rintocco= " + bPlayRing);
            Log.d("Log-AMBR", "SetAlarm: flag vibrazione= " + bVibrate);
        }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Log.d("Log-AMBR", "CancelAlarm: allarme cancellato");
    }


    public static void completeWakefulIntent(Intent intent) {
        // Releases the wake lock that startWakefulService took for this intent.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
