/*
 * Shows or removes the notification that announces upcoming events. It always uses the fixed ID 2,
 * so both methods act on the same notification and it stays apart from the status notification
 * under ID 1. showEventNotification reads the "flag_notifica_eventi" preference, default false,
 * and posts the notification only when that flag is on, cancelling it otherwise.
 * cancelEventNotification removes it regardless of the preference.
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

import it.galdelin.novisclocktower.MainActivity;
import it.galdelin.novisclocktower.R;

//classe per la notifica degli eventi
public class EventNotifier {

    public static void cancelEventNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null){
            notificationManager.cancel(2);
        }
    }

    public static void showEventNotification(Context context) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        boolean accendinotifiche = prefs.getBoolean("flag_notifica_eventi", false);
        if (accendinotifiche) {

            NotificationCompat.Builder
                    mBuilder = new  NotificationCompat.Builder(context, "my_channel");
            Log.i("Log-NE", "sono >=kitkat quindi posso usare vector");
            mBuilder.setSmallIcon(R.drawable.ic_notifications_active_white_24px);
            mBuilder.setContentTitle(context.getResources().getString(R.string.text_titolo_notifica_eventi_sotto_la_torre));
            // Ongoing keeps the user from swiping the notification away, while auto-cancel still
            // removes it when it is tapped.
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(true);

            mBuilder.setContentText("Prossimi eventi a Novi di Modena. ");

            Intent launchIntent = new Intent(context, MainActivity.class);
            // This extra marks launches of MainActivity that come from this notification.
            launchIntent.putExtra("da_notifica_eventi", true);

            // FLAG_UPDATE_CURRENT with request code 0 reuses any existing matching PendingIntent
            // but replaces its extras with the ones just set.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);

            // Build the notification and notify it using notification manager.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification notification = mBuilder.build();
                notificationManager.notify(2, notification);
                Log.d("Log-NE", "inviata notifica ");
            }

        } else {
            // With event notifications turned off, any event notification already showing is
            // removed.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(2);
            }
        }
    }
}
