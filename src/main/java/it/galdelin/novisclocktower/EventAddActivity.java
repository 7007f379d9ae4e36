/*
 * Lets the user create, edit or delete one Google Calendar event. onCreate fills the public string
 * fields from an ACTION_SEND share or from the extras of an existing event, shows them in the
 * form, and attaches watchers that copy each field's text back into those strings as it changes.
 * Start and end come from date-then-time dialogs that write a display string and an offset-bearing
 * insert string. Place suggestions come from loadPlaces, which the location listener classes
 * start. Save and delete confirm in a dialog, then run an AsyncTask that reads the strings off the
 * main thread and ends in tellFailureOrFinish.
 */
package it.galdelin.novisclocktower;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.screens.ConnectivityUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * The public fields are the form's shared state: field watchers write them, the location and
 * country listener classes read and write place and placeField, and both tasks read them when
 * their background work runs.
 */
public class EventAddActivity extends AppCompatActivity {

    static final String LOG_TAG = "Log-EAA";
    /**
     * Rebuilt by every loadPlaces call from the geocoding_url preference, falling back to the
     * default base, plus the encoded place; it is used only for the log and the request.
     */
    private static String geocodingUrl="";
    private static final String[] countries = new String[]{
            "Belgium", "France", "Italy", "Germany", "Spain"};
    /**
     * Empty for a new event, which hides the delete button. In edit mode onCreate takes it from
     * the id_evento extra, and SaveEventTask then sends an update for this id instead of an
     * insert.
     */
    public String eventId = "";
    public String title = "";
    public String description = "";
    public String link = "";
    public String linkHost="";
    public String place = "";
    /**
     * startDateTime and endDateTime hold the dd-MM-yyyy HH:mm text shown in the form;
     * startDateTimeInsert and endDateTimeInsert hold the same moments as yyyy-MM-dd'T'HH:mm:ss
     * plus a zone offset, which SaveEventTask turns into DateTime values.
     */
    public String startDateTime = null;
    public String startDateTimeInsert = null;
    public String endDateTime = null;
    public String endDateTimeInsert = null;
    public String account = null;
    /**
     * The moments the pickers open on and write to; onCreate starts both at the current time and
     * moves them to the edited event's times when the extras parse.
     */
    Calendar startCalendar,endCalendar;
    /**
     * Backs the place field's dropdown; loadPlaces clears and refills it after each successful
     * geocoding response.
     */
    public ArrayAdapter<String> placeAdapter;
    private EditText startDateField;
    private EditText endDateField;
    public ArrayList<String >placeNames=new ArrayList<>();
    /**
     * The place AutoCompleteTextView, the same view as placeText in onCreate; several listeners
     * look it up again and give it placeAdapter again.
     */
    public AutoCompleteTextView placeField;


    /**
     * The toolbar's up arrow closes the screen without saving anything; returning true reports the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Starts an asynchronous geocoding lookup and returns at once; the result reaches the form
     * only in the callback. Uri.encode percent-escapes the place, so spaces and the newline that
     * the place picker stores become escapes in the path. It runs when the place field gains focus
     * with a non-empty place and after a country is chosen in the focus dialog.
     */
    public void loadPlaces() {

        // The query is the current place text. A successful response replaces the names in placeAdapter
        // and filters them again by the field's text. A failure keeps the names of the last lookup.
        geocodingUrl=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("geocoding_url", "https://api.maptiler.com")+"/geocoding/"+Uri.encode(this.place)+".json?key=YOUR_MAPTILER_KEY";
            Log.d(LOG_TAG,"richiedo il json da maptiler"+ geocodingUrl);
            Ion.with(EventAddActivity.this)
                    .load(geocodingUrl)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            // On failure, three toasts are shown and placeAdapter is left unchanged.
                            if (e != null) {
                                String err = "Create: Error downloading file";
                                Toast.makeText(EventAddActivity.this, err, Toast.LENGTH_LONG).show();
                                err = "Create: Reading local file";
                                Toast.makeText(EventAddActivity.this, err, Toast.LENGTH_LONG).show();
                                err = "Create: Attenzione dati non aggiornati. Controlla il tuo collegamento internet.";
                                Toast.makeText(EventAddActivity.this, err, Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                String mess = "Create: File downloading complete";
                                Toast.makeText(EventAddActivity.this, mess, Toast.LENGTH_LONG).show();
                                Log.d(LOG_TAG, String.valueOf(jsonObject));

                                ArrayList<String> locList=new ArrayList<String>();

                                Log.d(LOG_TAG,"jsonObject= "+ jsonObject);
                                JsonArray jsonArrayLoc = jsonObject.getAsJsonArray("features");
                                Log.d(LOG_TAG, String.valueOf(jsonArrayLoc));
                                // Cleared only after a successful response, so the old suggestions
                                // vanish even when the new response has an empty features array.
                                placeAdapter.clear();


                                for (JsonElement json : jsonArrayLoc) {
                                    try {
                                        // Each feature is turned back into text and reparsed with
                                        // org.json, so one without a place_name string throws
                                        // JSONException there and is skipped while the others are
                                        // still added.
                                        JSONObject j = new JSONObject(String.valueOf(json));
                                        String str = j.getString("place_name");
                                        Log.d(LOG_TAG, str);
                                        placeAdapter.add(str) ;
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // The adapter's filter is rerun with the field's current text, so
                                // the new names appear in the dropdown without waiting for another
                                // keystroke.
                                placeAdapter.getFilter().filter(placeField.getText());
                            }
                        }
                    });
    }

     /**
      * Picks the end in two steps: a date dialog opened on endCalendar's date, then a time dialog.
      * Dismissing the date dialog changes nothing; dismissing the time dialog leaves the new date
      * in endCalendar but the end field and endDateTimeInsert unchanged.
      */
     public void pickEndDateTime(){
        new DatePickerDialog(EventAddActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at zero, as Calendar's do, so they are stored as given;
                // hour and minute stay as they were until the time step.
                endCalendar.set(year, month, dayOfMonth);
                // Created inside onDateSet, so the time is asked only after a date is confirmed;
                // it opens on endCalendar's current hour and minute, and the final true selects
                // the 24-hour clock.
                TimePickerDialog timePickerDialog = new TimePickerDialog(EventAddActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);

                        Log.d(LOG_TAG, "The choosen one date_end= "+endCalendar.getTime());
                        // Holds the old text only briefly: the setText below runs the end field's
                        // watcher, whose onTextChanged sets endDateTime to the new display text.
                        endDateTime = endDateField.getText().toString();
                        SimpleDateFormat sdff1 =
                                new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN);
                        endDateField.setText(sdff1.format(endCalendar.getTime()));
                        SimpleDateFormat sdff2 =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ITALIAN);
                        // For hour 18 and minute 5 the field shows 18:05 after the date, and this
                        // string has T18:05 followed by the seconds and the zone offset.
                        endDateTimeInsert = sdff2.format(endCalendar.getTime());
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY ), endCalendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }

        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
        // These logs run as soon as the date dialog is shown, since show does not wait, so they
        // print the values from before the user's choice.
        Log.d(LOG_TAG, "Date start = "+startCalendar.getTime());
        Log.d(LOG_TAG, "Date end = "+endCalendar.getTime());
    }

    /**
     * Works like pickEndDateTime, on startCalendar; in addition, when the end field is still empty
     * once a time is set, the start is copied into the end display and insert strings, so an event
     * with one time gets an end equal to its start.
     */
    public void pickStartDateTime() {
        new DatePickerDialog   (EventAddActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startCalendar.set(year, month, dayOfMonth);
                TimePickerDialog timePickerDialog = new TimePickerDialog(EventAddActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minute);

                        Log.d(LOG_TAG, "The choosen one date_start= "+startCalendar.getTime());
                        // As in pickEndDateTime, the setText below runs the start field's watcher,
                        // which replaces this old text with the new display text.
                        startDateTime = startDateField.getText().toString();
                        SimpleDateFormat sdff =
                                new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN);
                        startDateField.setText(sdff.format(startCalendar.getTime()));
                        SimpleDateFormat sdff2 =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ITALIAN);
                        startDateTimeInsert = sdff2.format(startCalendar.getTime());
                        endDateTime = endDateField.getText().toString();
                        // endDateTime is read fresh from the field, so this holds only while no
                        // end has been shown yet, such as for a new event with no end picked.
                        if(endDateTime.equals("")) {
                           // This setText runs the end field's watcher, which copies the same text
                           // into endDateTime and, the two display strings now being equal, puts
                           // the equal-dates note on the end wrapper.
                           endDateField.setText(sdff.format(startCalendar.getTime()));
                            endDateTimeInsert = sdff2.format(startCalendar.getTime());
                        }
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
        if (endDateTime.equals(""))
        {endCalendar = startCalendar;}
       Log.d(LOG_TAG, "Date start = "+startCalendar.getTime());
        Log.d(LOG_TAG, "Date end = "+endCalendar.getTime());
    }

    /**
     * Receives two results: request 23 is the account picker started from the account field,
     * request 1 a PlaceAutocomplete result; other request codes are passed to the superclass.
     */
    @Override
       public void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case  23 :
                    // Make sure the request was successful
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        Log.d(LOG_TAG, requestCode + resultCode + data.toString());
                        String accountName = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        Log.d(LOG_TAG, "account= " + accountName);
                        // A chosen name is saved as pref_account, which onCreate reads when no
                        // account extra is given, and shown in the account field, whose watcher
                        // copies it into account.
                        if (!(accountName == null)) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putString("pref_account", accountName);
                            editor.apply();
                            EditText accountText = (EditText) findViewById(R.id.account_user_evento_val);
                            accountText.setText(accountName);
                        }
                    }
                    break;
                case 1:
                    if (resultCode == RESULT_OK) {
                        Place stuff=PlaceAutocomplete.getPlace(EventAddActivity.this, data);
                        Log.i(LOG_TAG, "Place:" + stuff.toString());
                        // The stored place is the name and the getAddress() text, separated by a newline.
                        place = stuff.getName().toString()+"\n";
                        place += stuff.getAddress();
                        // Setting the text runs LocationTextWatcher, which copies the same text
                        // into place again and reattaches the adapter.
                        EditText  placeText=(EditText) findViewById(R.id.luogo_evento_val);
                        placeText.setText(place);

                    } else if (resultCode == PlaceAutocomplete.RESULT_ERROR){
                        // Any result code other than RESULT_OK or RESULT_ERROR is ignored.
                        Log.i(LOG_TAG, PlaceAutocomplete.getStatus(EventAddActivity.this, data).getStatusMessage());
                    }
                      break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;

            }
            super.onActivityResult(requestCode, resultCode, data);

        }

    /**
     * Handles clicks on a CheckBox with id checkbox: unchecking copies startDateTime into
     * endDateTime and puts the equal-dates note on the end wrapper, checking clears that note. A
     * CheckBox with any other id changes nothing.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        TextInputLayout endDate =(TextInputLayout) findViewById(R.id.endDateTime_evento_val_wrapper);
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox:
                String err = null;
                if (!checked) {
                    endDateTime=startDateTime;
                    err ="le date di inizio e fine sono uguali. La data di fine non verrà quindi mostrata" ;
                }
                endDate.setError(err);
                break;

        }
    }

    /**
     * Order matters here: the calendars and strings are set from the intent first, then each field
     * is filled with setText before its watcher is added, so the initial fill runs no validation,
     * no country dialog and no equal-dates check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_add);
        setTitle("Aggiungi/Modifica un evento");


        // AUTOCOMPLETE

         placeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, placeNames);
         // This view is the place field used throughout: placeField, placeText and the views the
         // location listeners look up by luogo_evento_val are all the same.
         placeField = (AutoCompleteTextView)
                findViewById(R.id.luogo_evento_val);
        placeField.setAdapter(placeAdapter);

        final TextInputLayout endDateLayout =(TextInputLayout) findViewById(R.id.endDateTime_evento_val_wrapper);

        final CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox);

        // The end-date wrapper starts hidden and unchecked; the click listener below shows it only
        // while the box is checked, and edit mode shows it when the event's end is after its
        // start.
        endDateLayout.setVisibility(View.GONE);
        checkBox.setChecked(false);
        String str = "Data fine? Da inserire per eventi di più giorni o anche per indicare la conclusione di un evento in giornata.";
        checkBox.setText(str);
            checkBox.setOnClickListener(new View.OnClickListener()   {
            public void onClick(View v) {
                if (!checkBox.isChecked()) {
                    endDateLayout.setVisibility( View.GONE );
                } else {
                    endDateLayout.setVisibility( View.VISIBLE);
                }
            }
        });
        Intent intent = getIntent();
        Log.d(LOG_TAG, "Intent ricevuto= " + intent);
        // Asign default start/end now
        final Calendar c = Calendar.getInstance();
        // Start and end are two Calendar objects, so the end extras do not overwrite the start.
        startCalendar=c;
        endCalendar=(Calendar) c.clone();

        // The intent is read only on first creation; with saved state the extras are skipped and
        // the calendars stay at the current time.
        if (savedInstanceState == null && intent != null) {
            Log.d(LOG_TAG, "intent != null");

            // A share from another app: its text becomes the link and its subject the title.
            // Either may be missing; the field's setText below then shows nothing, and the
            // read-back turns the string into an empty one.
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
                Log.d(LOG_TAG, "intent.getAction().equals(Intent.ACTION_SEND)");
                Log.d(LOG_TAG, "testo ricevuto= " + intent.getStringExtra(Intent.EXTRA_TEXT));
                setTitle("Inserisci un nuovo evento");
                link = intent.getStringExtra(Intent.EXTRA_TEXT);
                title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            } else {
                // Any other intent with extras is taken as an edit of an existing event, each
                // field coming from its own key; a missing key leaves that field null.
                Bundle mss = intent.getExtras();
                Log.d(LOG_TAG, "extras= " + mss);
                if (mss != null) {
                    setTitle("Modifica l'evento");
                    eventId = mss.getString("id_evento");
                    title = mss.getString("titolo_evento");
                    description = mss.getString("descrizione_evento");
                    link = mss.getString("link_evento");
                    place = mss.getString("luogo_evento");
                    startDateTime = mss.getString("startDateTime_evento");
                    startDateTimeInsert = mss.getString("startDateTime_evento_insert");
                    endDateTime = mss.getString("endDateTime_evento");
                    endDateTimeInsert = mss.getString("endDateTime_evento_insert");
                    account = mss.getString("account_evento_insert");
                    Log.d(LOG_TAG, "titolo evento ricevuto in buble extra= " + title);
                    Log.d(LOG_TAG, " ricevo da bundle" + mss.toString());
                    // The single M also parses two-digit months, so the dd-MM-yyyy text that the
                    // pickers write is read as well.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "dd-M-yyyy HH:mm", Locale.ITALIAN);
                    Date date_s;
                    Date date_e;
                    try {
                        // If either string fails to parse, the catch below skips the rest, so the
                        // checkbox stays unchecked and both calendars stay at the current time.
                        date_s = dateFormat.parse(startDateTime);
                        date_e = dateFormat.parse(endDateTime);
                        // Only an end strictly after the start counts as a separate end; equal
                        // moments keep the end field hidden, as for an event with a single time.
                        if (date_e.after(date_s)) {
                            checkBox.setChecked(true);
                            endDateLayout.setVisibility( View.VISIBLE);
                            endDateLayout.getEditText().setText(endDateTime);
                            Log.d(LOG_TAG, "Data: sia inizio che fine");
                        } else{
                            checkBox.setChecked(false);
                            Log.d(LOG_TAG, "Data: solo inizio");
                        }
                        Log.d(LOG_TAG, "date_s= "+ date_s.toString());

                        // Moving the calendars makes both pickers open on the edited event's times
                        // rather than on now.
                        startCalendar.setTime(date_s);
                        endCalendar.setTime(date_e);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
             }

        //START Listeners and Action
            final TextInputLayout titleLayout =(TextInputLayout) findViewById(R.id.titolo_evento_val_wrapper);
            final TextInputEditText titleField =(TextInputEditText) findViewById(R.id.titolo_evento_val);
            titleField.setText(title);
            // Reading the text back keeps title a non-null string even when the extra or share
            // subject was missing.
            title = titleField.getText().toString();
            titleField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(LOG_TAG, "s= " + s);
                    Log.d(LOG_TAG, "start= " + start);
                    Log.d(LOG_TAG, "after= " +  before);
                    Log.d(LOG_TAG, "count= " + count);
                    title = titleField.getText().toString();
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(LOG_TAG, "start= " + s);
                    Log.d(LOG_TAG, "count= " + count);
                    Log.d(LOG_TAG, "after= " + after);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.d(LOG_TAG, "start= " + s);
                    String err =null  ;
                    // An empty title shows no error; one to four characters show the note, and
                    // five or more clear it because err stays null.
                    if (s.length() > 0 && s.length() < 5) {
                        err = "Devi inserire un titolo... (di almeno 5 caratteri)";
                    }
                    titleLayout.setError(err);
                }
            });
            final TextInputEditText descriptionField  = (TextInputEditText) findViewById(R.id.descrizione_evento_val);
            descriptionField.setText(description);
            description = descriptionField.getText().toString();
            descriptionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    description = descriptionField.getText().toString();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            final TextInputEditText linkField =(TextInputEditText) findViewById(R.id.link_evento_val);
            linkField.setText(link);
            link = linkField.getText().toString();
            linkField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0 && s.length() < 5) {
                        String err = "Devi inserire una link... (di almeno 5 caratteri)";
                        EditText edt = (EditText) findViewById(R.id.link_evento_val);
                        edt.setError(err);
                    }
                    link = linkField.getText().toString();
                    // linkHost changes only when the text parses as a URL with a known protocol;
                    // otherwise it keeps the last good host and the field shows the protocol note,
                    // which also happens for an empty field because new URL with empty text
                    // throws.
                    try {
                        URL url = new URL(link);
                        linkHost=url.getHost();
                    } catch (MalformedURLException e) {
                        String err = "Link non corretto, forse devi far precedere http:// o https://. Ti conviene usare la funzione condividi dal browser e scegliere condividi con la Torre di Novi di Modena.";
                        linkField.setError(err);
                        e.printStackTrace();
                    };
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            //Select One from placeNames
            Log.d(LOG_TAG,"sono prima di adapter con= "+placeNames);
            // Threshold 1 makes the dropdown open from the first typed character; the adapter is
            // the one loadPlaces refills.
            placeField = (AutoCompleteTextView) findViewById(R.id.luogo_evento_val);
            placeField.setAdapter(placeAdapter);
            placeField.setThreshold(1);
            placeField.setBackgroundColor(Color.WHITE);
            placeField.setTextColor(Color.BLACK);
            // Choosing a suggestion lets AutoCompleteTextView replace the text, which
            // LocationTextWatcher then copies into place; this handler only hides the soft
            // keyboard.
            placeField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String selected = (String) parent.getItemAtPosition(position);

                    // hide the soft keyboard
                    View view2 = getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            placeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // done stuff
                    Log.d("TAG", "Done pressed");
                    Log.d(LOG_TAG,placeField.getText().toString());
                }
                // Returning false leaves the keyboard's own handling of Done or Enter in place;
                // this listener only logs.
                return false;
            }
            });

            final EditText placeText = (EditText) findViewById(R.id.luogo_evento_val);
            // Filled before LocationTextWatcher is attached below, so an edited event's place does
            // not open the country dialog or run the length check.
            placeText.setText(place);
            // Focus with an empty place asks for a country first; focus with a place starts
            // loadPlaces.
            placeText.setOnFocusChangeListener(new LocationFocusListener(EventAddActivity.this, placeText));
            // Each click reattaches placeAdapter and the display settings to the same view, as
            // LocationTextWatcher also does on every change.
            placeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG_TAG,"sono prima di adapter con= "+placeNames);
                    placeField = (AutoCompleteTextView) findViewById(R.id.luogo_evento_val);
                    placeField.setAdapter(placeAdapter);
                    placeField.setThreshold(1);
                    placeField.setBackgroundColor(Color.WHITE);
                    placeField.setTextColor(Color.BLACK);

                }
            });
            placeText.addTextChangedListener(new LocationTextWatcher(EventAddActivity.this, placeText));
            // END select one from PlaceName

    ///Listener for change date
        startDateField = (TextInputEditText) findViewById(R.id.startDateTime_evento_val);
        // Set before the watcher is added; the read-back turns a null startDateTime, as for a new
        // event, into an empty string.
        startDateField.setText(startDateTime);
        startDateTime = startDateField.getText().toString();
        startDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String err=null;
                // Equal insert strings mean the picked end equals the start, so the note says no
                // end will be shown; otherwise a startCalendar later than endCalendar asks the
                // user to correct it. With neither, the error is cleared.
                if (startDateTimeInsert != null && startDateTimeInsert.equals(endDateTimeInsert)) {
                    err ="La data di fine è uguale alla data di inizio. La data di fine non verrà indicata" ;
                }else
                    if (startCalendar.after(endCalendar)) {
                        err ="La data di fine è prima della data di inizio. Correggi" ;
                    }

                endDateLayout.setError(err);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // One to four characters show the date note; the picker itself writes 16
                // characters in the dd-MM-yyyy HH:mm form.
                if (s.length() > 0 && s.length() < 5) {
                    String err = "Devi inserire una data";
                    startDateField.setError(err);

                }
                startDateTime = startDateField.getText().toString();
            }
        });
        startDateField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickStartDateTime();
            }
        });
        endDateField = (TextInputEditText) findViewById(R.id.endDateTime_evento_val);
        if (endDateTime=="") {
            endDateTime=startDateTime;
            String err = "le date di inizio e fine sono uguali. La data di fine non verrà quindi mostrata";
            endDateLayout.setError(err);
            Log.d(LOG_TAG, "date uguali");
        }else {endDateTime = endDateField.getText().toString();
            endDateLayout.setError( null);}

        // Filled before the watcher below is attached, so this first value does not run the
        // equal-dates check.
        endDateField.setText(endDateTime);

        endDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Equal display strings mean the same minute, so the end is treated as absent and
                // the note is shown; any difference clears it.
                if (startDateTime.equals(endDateTime)) {
                    String err = "le date di inizio e fine sono uguali. La data di fine non verrà quindi mostrata";
                    endDateLayout.setError(err);
                    Log.d(LOG_TAG, "date uguali");
                }else {
                    endDateLayout.setError( null);}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0 && s.length() < 5) {
                    String err = "Devi inserire una data" ;
                    endDateField.setError(err);
                }
                endDateTime = endDateField.getText().toString();
            }
        });
        endDateField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hide keyboard
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(endDateField.getWindowToken(), 0);
                pickEndDateTime();
            }
        });
///END date

        final EditText accountText = (EditText) findViewById(R.id.account_user_evento_val);
        // Load the account if exists
         if (account == null) {account=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_account", null);}
        // The account comes from the edit extras, else from the pref_account preference that the
        // account picker saves; with neither it is null and the field stays empty.
        accountText.setText(account);
        accountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String err=null;

                try {
                    // compare the value…

                    float point = Float.parseFloat(accountText.getText().toString());
                    if (point <= 0) {
                        err = "Devi inserire un account";
                        accountText.setError(err);
                    }

                } catch (Exception e) {
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Typing and the picker result both pass through here, so account matches the
                // field text when a task reads it.
                account=accountText.getText().toString();
            }
        });
        // Opens Google's account chooser limited to the com.google type; the fourth argument true
        // shows the chooser even when only one account exists. The result arrives in
        // onActivityResult under request code 23.
        accountText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String[] TYPES = {"com.google"};
                boolean ALLOW_SKIP = true;
                Intent intent = AccountPicker.newChooseAccountIntent(null,
                        null,
                        TYPES, ALLOW_SKIP,
                    getString(R.string.text_picker_account),
                        "testo",
                        null,
                        null
                    );

                startActivityForResult(intent, 23);

            }
        });

        //SAVE
        ((FloatingActionButton) findViewById(R.id.floatingActionButton_add )).setOnClickListener(new View.OnClickListener() {

            // The confirmation lists the field values as they are now; only Yes starts a save, and
            // No just closes the dialog.
            public void onClick(View v) {

                Log.i(LOG_TAG, "onLongClick url");
                new AlertDialog.Builder(EventAddActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Invio l'evento?")
                        .setMessage("Evento: " + title+"\n"+
                                "Descrizione: "+ description+"\n"+
                                "Link: "+link+"\n"+
                                "Dove: "+place+"\n"+
                                "da: "+startDateTime+"\n"+
                                "a: "+ endDateTime+"\n"+
                                "account: "+account
                                )

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The task closes the screen once the event is saved, and keeps it
                                // open on a failure, so nothing typed is lost.
                                new SaveEventTask(ConnectivityUtils.getCalendarService(getApplicationContext())).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon( R.mipmap.ic_action_done_all_white)
                        .show();

            }
        });

        //DELETE
        FloatingActionButton deleteButton =(FloatingActionButton) findViewById(R.id.floatingActionButton_delete);
        // A new event has nothing to delete, so the delete button is hidden when eventId is empty.
        if(eventId.equals(""))
            deleteButton.hide();
        else
            deleteButton.show();

        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(LOG_TAG, "onLongClick url");
                new AlertDialog.Builder(EventAddActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Cancello l'evento?")
                        .setMessage("Evento: " + title+"\n"+
                                "Descrizione: "+ description+"\n"+
                                "Link: "+link+"\n"+
                                "Dove: "+place+"\n"+
                                "da: "+startDateTime+"\n"+
                                "a: "+ endDateTime+"\n"+
                                "account: "+account
                        )

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // As with saving, the delete runs off the main thread and closes
                                // the screen only on success.
                                new DeleteEventTask(ConnectivityUtils.getCalendarService(getApplicationContext())).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon( R.mipmap.ic_action_done_all_white)
                        .show();
            }
        });

    } //END Actions Listeners

    /**
     * Deletes eventId from the fixed calendar. The result is always null; a failure is kept for
     * onPostExecute.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, List<Event>> {


        /**
         * Shown in onPreExecute and dismissed in onPostExecute, around the background delete.
         */
        private ProgressDialog progressDialog;
        /**
         * Set on the background thread and read in onPostExecute, where AsyncTask makes it
         * visible; null means the delete succeeded.
         */
        private Exception failure;
        private com.google.api.services.calendar.Calendar calendarService;


        DeleteEventTask(com.google.api.services.calendar.Calendar calendarService) {
            this.calendarService = calendarService;
        }

        @Override
        protected List<Event> doInBackground(Void... params) {

            Log.d(LOG_TAG, "Evento="+eventId);
            // UserRecoverableAuthIOException is itself an IOException, so its catch comes first to
            // keep the authorization intent; any other IOException is printed and stored.
            try {
                Log.d(LOG_TAG, "Id_Evento !=null quindi cancello evento");
                calendarService.events().delete("YOUR_CALENDAR_ID@group.calendar.google.com", eventId).execute();
                Log.d(LOG_TAG, "Evento cancellato id= " + eventId);
            }catch (UserRecoverableAuthIOException userRecoverableException) {
                // onPostExecute asks the user for the authorization
                failure = userRecoverableException;
            } catch (IOException e) {
                e.printStackTrace();
                failure = e;
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(EventAddActivity.this, "Google Calendar", "Collegamento in corso...", true);
            progressDialog.show();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }

        @Override
        protected void onPostExecute(List<Event> items) {

            // close the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            tellFailureOrFinish(failure, "Evento non cancellato. Controlla il tuo collegamento internet.");

        }

    }

    /**
     * After a save or a delete: asks for the Calendar authorization that the failure needs, tells
     * any other failure, or closes the screen when the task succeeded.
     */
    private void tellFailureOrFinish(Exception failure, String notDone) {
        // The authorization screen is only started; the task is not rerun, so the user has to
        // press save or delete again after granting access.
        if (failure instanceof UserRecoverableAuthIOException) {
            startActivity(((UserRecoverableAuthIOException) failure).getIntent());
        } else if (failure != null) {
            Toast.makeText(this, notDone, Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }

    /**
     * A JVM's SimpleDateFormat writes ZZZZZ as +0200, Android's as +02:00 (RFC 3339), the form
     * DateTime reads: the colon is put in if missing.
     */
    private static String withOffsetColon(String dateTime) {
        // Only a sign and exactly four digits at the very end are changed: a string ending +0200
        // becomes one ending +02:00, and one already ending +02:00 is left as it is. A null input
        // throws, which SaveEventTask's outer catch turns into a failure.
        return dateTime.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
    }

    /**
     * Saves the form as one event on the fixed calendar: an update when eventId is set, an insert
     * otherwise. A new task is made for each confirmed save, and it closes the screen only when
     * the request succeeds.
     */
    private class SaveEventTask extends AsyncTask<Void, Void, List<Event>> {

        private ProgressDialog progressDialog;
        /**
         * Null after a successful request; otherwise the exception that stopped the save, which
         * onPostExecute passes to tellFailureOrFinish.
         */
        private Exception failure;
        private com.google.api.services.calendar.Calendar calendarService;


        SaveEventTask(com.google.api.services.calendar.Calendar calendarService) {
            this.calendarService = calendarService;
        }

        /**
         * Builds the event from the activity fields at the moment the task runs. The result is
         * always null; a failure is kept for onPostExecute.
         */
        @Override
        protected List<Event> doInBackground(Void... params) {

            try {

                // place may hold the two-line name and address from the place picker or the text
                // typed in the field; it is sent as is.
                Event event = new Event()
                        .setSummary(title)
                        .setLocation(place)
                        .setDescription(description);
                Log.d(LOG_TAG, "startDateTime_evento_insert = "+startDateTimeInsert);
                Log.d(LOG_TAG, "endDateTime_evento_insert = "+endDateTimeInsert);
                // Any exception before the request, including a start or end string that DateTime
                // cannot parse, lands in the outer catch, and nothing is sent; the user is told.
                DateTime startDT = new DateTime(withOffsetColon(startDateTimeInsert));
                                // Each end gets the offset-bearing DateTime and, next to it, the
                                // fixed Europe/Rome zone name.
                                EventDateTime start = new EventDateTime()
                        .setDateTime(startDT)
                        .setTimeZone("Europe/Rome");
                event.setStart(start);

                DateTime endDT = new DateTime(withOffsetColon(endDateTimeInsert));
                EventDateTime end = new EventDateTime()
                        .setDateTime(endDT)
                        .setTimeZone("Europe/Rome");
                event.setEnd(end);

                // account and link travel as private extended properties keyed by those names; a
                // null value is kept in the map as null.
                Event.ExtendedProperties privateProperties = new Event.ExtendedProperties();
                Map<String, String> mss = new HashMap<String, String>();
                mss.put("account", account);
                mss.put("link", link);
                Log.d(LOG_TAG, "Map mss= "+mss.toString());
                privateProperties.setPrivate(mss);
                event.setExtendedProperties(privateProperties);

                // useDefault true asks Calendar to apply the calendar's default reminders to this
                // event.
                Event.Reminders reminders = new Event.Reminders();
                reminders.setUseDefault(true);
                event.setReminders(reminders);

                try {Log.d(LOG_TAG, "Evento="+event);
                    try {
                        // A non-empty eventId means edit mode: update replaces the stored event
                        // with this one; otherwise insert creates it and the server assigns the
                        // id.
                        if (eventId != null && eventId != "") {
                            Log.d(LOG_TAG, "id_evento="+eventId.toString());
                            Log.d(LOG_TAG, "Id_Evento !=null quindi modifico evento");
                            // Update the event
                            event.setId(eventId);
                            // event is replaced by the server's response, so the log below prints
                            // the id as stored.
                            event = calendarService.events()
                                    .update("YOUR_CALENDAR_ID@group.calendar.google.com", eventId, event).execute();
                            Log.d(LOG_TAG, "Evento modificato id= " + event.getId());
                        } else {
                            Log.d(LOG_TAG, "Id_Evento =null quindi creo");
                            // Create a new event
                            event = calendarService.events().insert("YOUR_CALENDAR_ID@group.calendar.google.com", event).execute();
                            Log.d(LOG_TAG, "Evento creato id= " + event.getId());

                        }

                    } catch (UserRecoverableAuthIOException userRecoverableException) {
                        // onPostExecute asks the user for the authorization
                        failure = userRecoverableException;
                    }
                }catch (IOException e) {
                    // Other IOExceptions, such as a network failure, land here; for an insert the
                    // logged id is still null because event was not replaced.
                    Log.d(LOG_TAG, "Errore in doinbackground= "+e);
                    Log.d(LOG_TAG, "Errore Evento id= " + event.getId());
                    failure = e;
                }


            } catch (Exception e) {
                Log.d(LOG_TAG, "Errore in doinbackground= "+e);
                failure = e;
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(EventAddActivity.this, "Google Calendar", "Collegamento in corso...", true);
            progressDialog.show();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }

        @Override
        protected void onPostExecute(List<Event> items) {

            // close the progress dialog
            if (isFinishing()) { return; }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The toast names the dates because an unparsable start or end is one of the failures
            // caught above.
            tellFailureOrFinish(failure, "Evento non inviato. Controlla le date e il tuo collegamento internet.");

        }

    }



}
