/*
 * Queries one calendar for events that start within the next 24 hours on a background thread. It
 * shows the event notification through EventNotifier when any exist and cancels it otherwise. The
 * caller supplies an authorized Calendar client and a Context. onPostExecute only logs, so the
 * notification is the task's visible effect, and both failure paths return null without touching
 * it.
 */
package app.screens;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.List;

public class CalendarEventsTask extends AsyncTask<Void, Void, List<Event>> {

    private com.google.api.services.calendar.Calendar calendar;
    private Context context;

    public CalendarEventsTask(Context context, Calendar calendar) {
        this.context = context;
        this.calendar = calendar;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<Event> doInBackground(Void... voids) {
        try {
            DateTime date = new DateTime(System.currentTimeMillis());
            // 1000*60*60*24 is 86,400,000 ms, which fits in an int, so the window ends exactly one
            // day after now.
            DateTime dateNex = new DateTime(System.currentTimeMillis()+(1000*60*60*24));
            Events events= null;
            try {
                // setSingleEvents(true) expands recurring events into separate instances, which
                // the Calendar API requires before it accepts ordering by startTime.
                events = calendar.events().list("YOUR_CALENDAR_ID@group.calendar.google.com")
                        .setTimeMin(date)
                        .setTimeMax(dateNex)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .execute();
            } catch (UserRecoverableAuthIOException exception) {
                // UserRecoverableAuthIOException is an IOException subtype, so catching it here
                // sends it down this path instead of the outer catch.
                Log.d("Log-ECT","Errore in doinbackground= "+exception);
                 return null;
            }
            Log.d("Log-ECT", "eventi recuperati= "+events.getItems());

            //si controlla se la lista eventi finale è vuota o meno.
            if(String.valueOf(events.getItems()).equals("[]")){
                Log.d("Log-ECT", "non ci sono eventi domani");
                EventNotifier.cancelEventNotification(context);
            }else{
                Log.d("Log-ECT", "ci sono eventi domani allora mando una notifica");
                EventNotifier.showEventNotification(context);
            }

            return  events.getItems();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Event> events) {
        Log.d("Log-ECT", "concluso scaricamento calendario");
    }


}
