/*
 * Shows upcoming events from one calendar in a list and offers a button for adding events.
 * LoadEventsTask fetches events from now on a background thread behind a progress dialog, then
 * appends them to the adapter held in eventAdapter. The add button opens the Google account picker
 * when no account is stored under "pref_account", and onActivityResult saves the chosen name
 * there; with an account stored, the button opens EventAddActivity instead. A hint dialog about
 * accounts appears on each view creation until the user picks "Non dirmelo più", which stores "NO"
 * under "dialog_non_dirmelo_piu".
 */
package app.screens;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import it.galdelin.novisclocktower.EventAddActivity;
import it.galdelin.novisclocktower.R;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class EventsFragment  extends ListFragment {

    private EventAdapter eventAdapter;

    @Override
    public void onResume() {
        // Runs on every return to the fragment and, unlike onViewCreated, does not check
        // connectivity first; results are appended to the current adapter, not swapped in.
        super.onResume();
        //aggiorno la listview quando torno sul fragment degli eventi
            new EventsFragment.LoadEventsTask(ConnectivityUtils.calendarService(getActivity())).execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This replaces the adapter made in onCreateView. Load results go to whichever adapter the field
        // holds when they arrive.
        this.eventAdapter = new EventAdapter(getActivity(), R.layout.row);
        setListAdapter(this.eventAdapter);
        getListView().setDividerHeight(10);

        // Loads only when online; onResume still starts its own load afterwards, so a first
        // display can run two loads.
        if(ConnectivityUtils.isOnline(getActivity())) {
            new EventsFragment.LoadEventsTask(ConnectivityUtils.calendarService(getActivity())).execute();
        }

        FloatingActionButton fab =  view.findViewById(R.id.fab_add_event);
        fab.show();

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Log-EF", "onLongClick url");
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Null when no account was ever saved; a saved name skips the picker.
                String accountName =  prefs.getString("pref_account", null);
                Log.d("Log-EF","accountName= "+accountName);

                if (accountName==null){

                    // The "com.google" type limits the picker to Google accounts. Request code 23
                    // must match the check in onActivityResult.
                    Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,
                            getString(R.string.text_picker_account), "testo", null, null);
                    // The result arrives in onActivityResult, which stores the chosen name so the
                    // next tap goes straight to EventAddActivity.
                    startActivityForResult(intent, 23);

                }else{
                    // in caso di account già presente aprire l'activity per l'inserimento dell'evento
                    Intent intent = new Intent(getActivity(), EventAddActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must hold before the account extra is read; a cancelled picker or a
        // different request code leaves the preference unchanged.
        if (requestCode == 23 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            String accontName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accontName != null) {
                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("pref_account", accontName);
                editor.apply();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Log-EF", "Sono in EventsFragment");
        // Inflate the layout for this fragment
        View view  =  inflater.inflate(R.layout.events_fragment, container, false);
        this.eventAdapter = new EventAdapter(getActivity(), R.layout.row);
        setListAdapter(this.eventAdapter);

        Toolbar toolbar = (Toolbar) (requireActivity().findViewById(R.id.toolbar));
        toolbar.setTitle("Eventi sotto la torre");
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to an empty string here, so a missing account takes the first branch.
        String accountName =  prefs.getString("pref_account", "");
        if(accountName.equals("")) {
            SharedPreferences prefs2 = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
            String test =  prefs2.getString("dialog_non_dirmelo_piu", "");
            // Objects.equals tolerates a null value; once "NO" is stored, neither branch shows the
            // dialog again.
            if (Objects.equals(test, "NO")) {
                return view;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Per inserire eventi");
            builder.setMessage("Non hai selezionato un account.\nPer inserire eventi vai in impostazioni e seleziona il tuo account @gmail.");
            builder.setPositiveButton("Ok. Grazie per il suggerimento", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Ok. Non dirmelo più", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The same key is written by the negative button in the other branch, so
                    // opting out in either dialog silences both.
                    editor.putString("dialog_non_dirmelo_piu", "NO");
                    editor.apply();
                    dialog.cancel();
                }
            });

            builder.show();
        }else {
            // The subtitle is set before the opt-out check, so it shows even when the dialog is
            // suppressed.
            toolbar.setSubtitle(accountName);
            SharedPreferences prefs2 = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
            String test =  prefs2.getString("dialog_non_dirmelo_piu", "");
            if (Objects.equals(test, "NO")) {
                return view;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Per inserire eventi");
            builder.setMessage("Puoi inserire eventi utilizzando il tuo account che hai selezionato:\n"+accountName);
            builder.setPositiveButton("Ok. Grazie per il suggerimento", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Ok. Non dirmelo più", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dialog_non_dirmelo_piu", "NO");
                    editor.apply();
                    dialog.cancel();
                }
            });

            builder.show();
        }

        return view;
    }

    /**
     * This inner task is not static: it reaches the fragment's context and adapter through
     * EventsFragment.this, so those must still be valid when onPreExecute and onPostExecute run on
     * the main thread.
     */
    private class LoadEventsTask extends AsyncTask<Void, Void, List<Event>> {
        private com.google.api.services.calendar.Calendar calendar;
        private ProgressDialog progressDialog = null;


        private LoadEventsTask( com.google.api.services.calendar.Calendar calendar){
            this.calendar = calendar;
        }


        @Override
        protected void onPreExecute() {
            // The final true makes the progress indeterminate, since the task reports no progress
            // while it loads.
            progressDialog = ProgressDialog.show(EventsFragment.this.getContext(),
                    "Calendario eventi sotto la torre.",
                    "Collegamento in corso...",
                    true);
            progressDialog.show();
        }

        @Override
        protected List<Event> doInBackground(Void... voids) {
            try {
                DateTime date = new DateTime(System.currentTimeMillis());
                Events events= null;
                try {
                    // Unlike CalendarEventsTask, there is no upper time bound, so every future
                    // event is returned, ordered by start; setSingleEvents(true) is required for
                    // that ordering.
                    events = calendar.events().list("YOUR_CALENDAR_ID@group.calendar.google.com")
                            .setTimeMin(date)
                            .setOrderBy("startTime")
                            .setSingleEvents(true)
                            .execute();
                } catch (UserRecoverableAuthIOException exception) {
                    Log.d("Log-EF","Errore in doinbackground= "+exception);
                    // UserRecoverableAuthIOException is an IOException subtype, so it is caught
                    // here first; both failure paths yield null.
                    return null;
                }
                Log.d("Log-EF", "eventi recuperati= "+events.getItems());

                return  events.getItems();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            if (progressDialog != null) {
                // The dialog is dismissed before the results are added, whether the load succeeded
                // or returned null.
                progressDialog.dismiss();

            }
            EventsFragment.this.eventAdapter.addAll(events);
        }


    }


}
