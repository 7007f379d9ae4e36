/*
 * Keeps a single status notification, ID 1, in step with five feature preferences: chime,
 * vibration, beep, screen and event notification, each read with a default of false. When all five
 * are off, the notification is cancelled. Otherwise it is rebuilt with text naming each active
 * feature and posted again, replacing the previous one under the same ID. Tapping it opens
 * MyPreferenceActivity.
 */
package app.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.galdelin.novisclocktower.MyPreferenceActivity;
import it.galdelin.novisclocktower.R;

//classe per la notifica di stato

public class StatusNotifier {

    public static void refreshStatusNotification(Context context){
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        Boolean flagRintocco = prefs.getBoolean("flag_rintocco", false);
        Boolean flag_vibrazione = prefs.getBoolean("flag_vibrazione", false);
        Boolean flag_beep = prefs.getBoolean("flag_beep", false);
        Boolean flag_screen = prefs.getBoolean("flag_screen", false);
        Boolean flag_notificaEventi = prefs.getBoolean("flag_notifica_eventi", false);

        //in caso di tutte le voci disattivate cancella la notifica di stato
        if (!flagRintocco && !flag_vibrazione && !flag_beep && !flag_screen && !flag_notificaEventi)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager!=null){
                notificationManager.cancel(1);
            }
        }
        else{
            //builder per icona, titolo e messaggio a seconda della voce selezionata
            NotificationCompat.Builder mBuilder = new  NotificationCompat.Builder(context, "my_channel");
            Log.i("Log-N", "sono >=kitkat quindi posso usare vector");
            mBuilder.setSmallIcon(R.drawable.ic_notifications_active_white_24px);
            mBuilder.setContentTitle(context.getResources().getString(R.string.text_torre_orologio));

            //aggiunge nel testo della notifica le tipologie di notifiche attive
            String stringMessage = "";
            if (flagRintocco) {
                stringMessage += context.getResources().getString(R.string.text_rintocco) + ". ";
            }
            if (flag_vibrazione) {
                stringMessage += context.getResources().getString(R.string.text_vibrazione) + ". ";
            }
            if (flag_beep) {
                stringMessage += context.getResources().getString(R.string.text_beep) + ". ";
            }
            if (flag_screen) {
                stringMessage += context.getResources().getString(R.string.text_screen) + ". ";
            }
            if (flag_notificaEventi) {
                stringMessage += context.getResources().getString(R.string.text_evento) + ". ";
            }

            mBuilder.setContentText(stringMessage);
            mBuilder.setAutoCancel(true);
            // Ongoing prevents dismissal by swiping; auto-cancel removes the notification on tap
            // until the next refresh posts it again.
            mBuilder.setOngoing(true);
            Intent intent = new Intent(context, MyPreferenceActivity.class);
            // Request code 0 and flags 0 mean a matching existing PendingIntent is reused as it
            // is.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            mBuilder.setContentIntent(pendingIntent);

            // Build the notification and notify it using notification manager.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification notification = mBuilder.build();
                // Posting again with the same ID updates the existing notification in place rather
                // than adding a second one.
                notificationManager.notify(1, notification);
            }
        }
    }
}
