/*
 * On a boot broadcast, logs the action and, below Android 8, starts StartAtBootService; from Oreo
 * on it only logs.
 */
package it.galdelin.novisclocktower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Objects;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action throws NullPointerException here.
        String bootFire = Objects.requireNonNull(intent.getAction());
        Log.d("Log-BCR", bootFire);

        Intent serviceIntent = new Intent(context, StartAtBootService.class);


        // From Oreo on, nothing is started on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Log-BCR", "sono in oreo o superiore");

        } else {
            Log.d("Log-BCR", "sono inferiore a android 8  oreo");
            context.startService(serviceIntent);
        }
    }

}
