package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.Preference;

import it.galdelin.novisclocktower.AlarmManagerBroadcastReceiver;
import it.galdelin.novisclocktower.R;

import java.util.Objects;

/**
 * Any preference change previews the chime, vibration or beep, reschedules the alarm and refreshes
 * both notifications.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        SharedPreferences prefs;
        String logTag="Log-MPF";
        Context context;

// constructor
public SettingsFragment(Context context) {
        // The stored context is used for preference access and for the package name in resource
        // lookups.
        this.context = context;
        }

// removing listener
@Override
public void onPause() {
        // Unregisters from the same object onResume registers on, so no changes arrive after this point.
        getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        }

// starting listener
@Override
public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
        }

// starting listener
@Override
public void onStart() {

        super.onStart();
        // Paired with the unregistration in onStop on the same object.
        getPreferenceScreen()
        .getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
        }

// removing listener
@Override
public void onStop() {
        super.onStop();
        getPreferenceScreen()
        .getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
        }



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        //Load from defined preferences
        setPreferencesFromResource(R.xml.preference, rootKey);
        Log.i(logTag, "Sono passato da onCreatePreferences ");

        prefs =   androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        String accountName = prefs.getString("pref_account","");

        //prendo la preferenza per configurare il suo valore alla struttura xml
        Preference Prefaccount = getPreferenceManager().findPreference("pref_account");
        // Shows the saved account as the summary. requireNonNull throws if the XML has no
        // "pref_account" entry.
        Objects.requireNonNull(Prefaccount).setSummary(accountName);


        //prende i dati della voce del file xml del nome account e crea un intent durante il suo clic in modo da aprire l'activity del picker
        Prefaccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,
                        getString(R.string.text_picker_account), "testo", null, null);
                // Request code 23 must match the check in onActivityResult.
                startActivityForResult(intent, 23);
                return true;
            }

        });

    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        String logTag2 = logTag;


        // Any result other than RESULT_CANCELED goes on to read the returned account.
        if (result_code == Activity.RESULT_CANCELED) {
            Log.d(logTag2, "devi scegliere un account");
        } else {

            Log.d(logTag2, "request_code= " + request_code + "\nresult_code= " + result_code + "\ndata= " + data.toString());
            if (request_code == 23) {
                String account = data.getStringExtra("authAccount");
                Log.d(logTag2, "account= " + account);

                //cambia il titolo della preference se l'account è stato scelto e l'utente ha cliccato su "ok".
                Preference Prefaccount = getPreferenceScreen().findPreference("pref_account");
                if (Prefaccount!=null){
                    Prefaccount.setSummary(account);
                }
                //setta l'account nelle preferenze pubbliche
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                String accountName = prefs.getString("pref_account", "");
                SharedPreferences.Editor editor = prefs.edit();
                // EventsFragment reads "pref_account" to choose its subtitle and hint dialog.
                editor.putString("pref_account", account);
                editor.apply();
            }
        }
        super.onActivityResult(request_code, result_code, data);
    }

    //listener activities
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {


        Log.i(logTag, "passo da onSharedPreferenceChanged");
        Log.i(logTag, " la stringa s è = "+ key);

        SharedPreferences prefs2 =   androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        Boolean fileRintocco = prefs2.getBoolean("flag_rintocco", false);
        String idfile = prefs2.getString("file_rintocco", String.valueOf(R.string.descrizione_bell_novi1));
        Boolean fileVibrazione = prefs2.getBoolean("flag_vibrazione", false);
        Boolean fileBeep = prefs2.getBoolean("flag_beep", false);
        String pref_account = prefs2.getString("pref_account", "");
        Log.i(logTag, "file_rintocco= " + idfile);
        Log.i(logTag, "flag_vibrazione= " + fileVibrazione);
        Log.i(logTag, "pref_account= " + pref_account);
        Log.i(logTag, "flag_beep= " + fileBeep);

    //ricavo il valore del file_rintocco
        Resources res = getResources();
        // getIdentifier gives 0 when no raw resource has this name, and then the preview below is
        // skipped.
        int rintocco  = res.getIdentifier(idfile, "raw", context.getPackageName());
        Log.i(logTag, "ResourceId del file_rintocco= "+rintocco);

    // la s=="flag_rintocco"  e il fileRintocco=true
        if((key.equals("flag_rintocco")||key.equals("file_rintocco"))&&fileRintocco==true) {
            Log.i(logTag, " sono nell'iff e la stringa s è = "+ key);
            Log.i(logTag, " sono nell'iff e ResourceId del file_rintocco= "+rintocco);
            if(rintocco!=0) {
                AlarmSoundPlayer.playChime(getActivity(), rintocco, 1);
            }
    }

    ///vibro //ma la s="flag_vibrazione" , ==true e filevibrazione==true
        else if(key.equals("flag_vibrazione")&&fileVibrazione==true) {
            AlarmSoundPlayer.vibrate(1);
        }
        else if(key.equals("flag_beep")&&fileBeep==true) {

        // Tone on the alarm stream at volume 100, lasting 200 ms.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        // Released once the tone is over, so its audio resources do not pile up.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, 200);

        }

        AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
        // This runs for every key, including the account, so any change reschedules the alarm.
        alarm.setAlarm(getActivity());

        StatusNotifier.refreshStatusNotification(getActivity());
        // Posts or cancels based on "flag_notifica_eventi" alone, not on whether any events exist.
        EventNotifier.showEventNotification(getActivity());

    }

}
