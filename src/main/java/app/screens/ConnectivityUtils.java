package app.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;

import it.galdelin.novisclocktower.R;

import java.util.Collections;

/**
 * Keeps the connectivity state that Android reports and builds the client of the town's
 * Google Calendar.
 */
public class ConnectivityUtils {

    private static boolean connected;

    /** Reads again the state of the active network from the ConnectivityManager. */
    public static void refresh(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        refresh(context);
        return connected;
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /** Tells the user when there is no connection. */
    public static void checkConnection(Context context) {
        if (!isConnected(context)) {
            Toast.makeText(context, R.string.txt_nessuna_connessione, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Calendar client, signed in with the account in "pref_account". The service's address is
     * the setting "calendar_root_url", the real service when it is not set.
     */
    public static Calendar calendarService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(CalendarScopes.CALENDAR));
        credential.setSelectedAccountName(prefs.getString("pref_account", null));
        return new Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(prefs.getString("calendar_root_url", Calendar.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    public static Calendar getCalendarService(Context context) {
        return calendarService(context);
    }
}
