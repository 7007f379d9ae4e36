package it.galdelin.novisclocktower;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.screens.EventNotifier;

/**
 * Re-arms the alarm whenever the service is created, started or destroyed.
 */
public class StartAtBootService extends Service { 
		
	AlarmManagerBroadcastReceiver alarmReceiver = new AlarmManagerBroadcastReceiver();
   
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/** Called when the service is first created. */
    @Override
    public void onCreate() {
        super.onCreate(); // if you override onCreate(), make sure to call super().
    		EventNotifier.showEventNotification(this);
    	alarmReceiver.setAlarm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {		
		alarmReceiver.setAlarm(this);		
        // Not restarted after being killed; the alarm is already set before returning.
        return START_NOT_STICKY;
    }

    /** called when the service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
	  super.onDestroy();			      
	  alarmReceiver.setAlarm(this);
    }
}
