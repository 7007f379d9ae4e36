package app.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.util.Log;

import it.galdelin.novisclocktower.MyApplication;

public class AlarmSoundPlayer {

    //metodo per far partire il rintocco delle ore
    public static void playChime(Context context, int resourceId, int count) {
        Log.i("Log-MP", "Suono il ResourceId= "+resourceId+ " count= "+count);
        //just start a new Thread so the current one does not block
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Here vibration defaults to on when the key is unset, while SettingsFragment and
        // StatusNotifier default the same key to false.
        Boolean vibrateFlag = prefs.getBoolean("flag_vibrazione", true);
        // Playback runs on its own thread so the caller does not wait for the chimes.
        new Thread(new ChimePlaybackTask(context, resourceId, count, vibrateFlag)).start();
    }

    //metodo per far partire una breve vibrazione
    public static void vibrate(int count) {
        long milliseconds;
        long milliseconds2;

        milliseconds = (1 * 1000); // the length of time in milliseconds we want to vibrate
        milliseconds2 = (100);
        // No initial delay, vibrate 1000 ms, then pause 100 ms; a repeat index of -1 plays the
        // pattern once.
        long[] pattern = {0, milliseconds, milliseconds2};

        Vibrator v = (Vibrator) MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(pattern, -1);        //faccio partire la vibrazione in scala
        Log.i("Log-MP", "log MusicPlayer: played vibrator");
    }


}
