/*
 * Logs each broadcast's action and, only for a boot-completed broadcast, calls
 * ConnectivityUtils.refresh.
 */
package it.galdelin.novisclocktower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.screens.ConnectivityUtils;

public class EventMyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        Log.d("Log-EMBR", "onReceive e ho ricevuto un alarme da:" + intentAction);
        // Every other action is only logged.
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("Log-EMBR", "sono dentro all'if:" + intentAction);

            ConnectivityUtils.refresh(context);
        }

    }

}
