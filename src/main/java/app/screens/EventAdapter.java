/*
 * Binds Google Calendar events to list rows. Each row shows Italian "Quando" date text, a
 * relative-day label, the source host from the "link" private property, and a place and
 * description when present. addAll replaces the list only while ConnectivityUtils reports a
 * connection, so offline refreshes keep the rows already shown. Tapping a row opens a detail
 * screen. An edit button, wired only when the event's "account" property equals the "pref_account"
 * preference, opens the editor. Both screens receive the same extras built from the event.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.services.calendar.model.Event;

import it.galdelin.novisclocktower.EventAddActivity;
import it.galdelin.novisclocktower.EventShowSingleActivity;
import it.galdelin.novisclocktower.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

/**
 * Adapter to bind event data to TextViews within a ListView.
 */
class EventAdapter extends ArrayAdapter<Event> {
    /**
     * Used to inflate rows, read string resources and start the detail and edit activities.
     */
    private Context context;
    private int layoutResId;

    /**
     * Per-row working values kept as fields. getView overwrites them for each row it binds, so
     * afterwards they hold the values of the row bound last.
     */
    private String currentAccount;
    private String eventAccount;
    private String eventLink;

    /**
     * Produces the display strings passed as startDateTime_evento and endDateTime_evento, for
     * example "05-03-2024 09:30" style text with no zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALIAN);

    /**
     * Quoted parts are literal Italian text, d is the day without padding and MMMM the full
     * Italian month name, so day 5 prints as "Quando: il 5 <month> <year> alle ore 09:30".
     */
    private SimpleDateFormat onDayFormat = new SimpleDateFormat("'Quando: il 'd MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);
    /**
     * Inside quotes, a doubled quote yields one apostrophe, so day 8 prints as "Quando: l'8 ...". The
     * ordinal variants are used for the days listed in ordinalDays.
     */
    private SimpleDateFormat onDayOrdinalFormat = new SimpleDateFormat("'Quando: l'''d MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);

    /**
     * The range formats use dal/dall' for the start line and fino al/fino all' for the end line,
     * so day 11 gives "Quando: dall'11 ..." and "fino all'11 ...". In Italian, the article elides
     * before uno, otto and undici, which is why days 1, 8 and 11 are listed in ordinalDays.
     */
    private SimpleDateFormat rangeStartFormat = new SimpleDateFormat("'Quando: dal 'd MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);
    private SimpleDateFormat rangeStartOrdinalFormat = new SimpleDateFormat("'Quando: dall'''d MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);

    private SimpleDateFormat rangeEndFormat = new SimpleDateFormat("'fino al 'd MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);
    private SimpleDateFormat rangeEndOrdinalFormat = new SimpleDateFormat("'fino all'''d MMMM yyyy 'alle ore' HH:mm", Locale.ITALIAN);

    /**
     * Date and time in yyyy-MM-dd'T'HH:mm:ss form followed by the zone offset, in the device's
     * default time zone. These values are passed as the "_insert" extras.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ITALIAN);

    //inserisco i giorni da visualizzare con l'apostrofo
    private String[] ordinalDays = {"1", "8", "11"};

    /**
     * The list starts empty. The given layout is inflated anew for every row in getView.
     */
    EventAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResId = layoutResourceId;
    }

    /**
     * Returns "Oggi" only while now lies strictly between start and end. Otherwise DateUtils
     * describes the start relative to now with a one-day minimum resolution, in abbreviated form.
     * This covers both events that have already ended and events that have not yet started.
     */
    private String relativeDayLabel(Calendar start, Calendar end) {
        final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();

        Calendar eventStart = start;
        Calendar eventEnd = end;

        boolean startsBeforeOrNow = now > eventStart.getTimeInMillis();
        boolean endsAfterOrNow = now < eventEnd.getTimeInMillis();

        if (startsBeforeOrNow && endsAfterOrNow) {
            return "Oggi";
        } else {
            return DateUtils.getRelativeTimeSpanString(eventStart.getTimeInMillis(), now, DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
    }

    @Override
    public void addAll(Collection<? extends Event> collection) {
        // A null collection is ignored. Offline, the new items are dropped and the current rows
        // stay. Online, the list is cleared first, so repeated loads do not duplicate rows.
        if (collection == null) {
            return;
        }
        if (ConnectivityUtils.isConnected(context)) {
            clear();
            super.addAll(collection);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item returns convertView unchanged, and no binding happens.
        final Event event = getItem(position);
        if (event != null) {
            eventAccount = null;
            Log.d("Log-EA","Evento start= " + event.getStart());
            Log.d("Log-EA","Evento end..= " + event.getEnd());

            final LayoutInflater inflater = LayoutInflater.from(context);
            // A fresh row is inflated on every call and convertView is not reused, so visibility
            // changes made for one event never carry over to another.
            View view = inflater.inflate(layoutResId, null);

            String st,en;

            final TextView eventTextView = (TextView) view.findViewById(R.id.event);
            final TextView startTextView = (TextView) view.findViewById(R.id.date_start);

            final TextView endTextView = (TextView) view.findViewById(R.id.date_end);
            final TextView descriptionTextView = (TextView) view.findViewById(R.id.description);
            final TextView linkTextView = (TextView) view.findViewById(R.id.link);
            final TextView locationTextView = (TextView) view.findViewById(R.id.location);
            final TextView accountTextView = (TextView) view.findViewById(R.id.account);
            final TextView todayTextView = (TextView) view.findViewById(R.id.oggi);

            eventTextView.setText(event.getSummary());


            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();

            // Both times are taken in epoch milliseconds from each side's dateTime value and shown
            // in the device's default time zone.
            calendarStart.setTimeInMillis(event.getStart().getDateTime().getValue());
            calendarEnd.setTimeInMillis(event.getEnd().getDateTime().getValue());

            Log.d("Log-EA","giorno apostrofo start= " + calendarStart.get(Calendar.DATE));
            Log.d("Log-EA","giorno apostrofo end= " + calendarEnd.get(Calendar.DATE));


            //Controllo se è presente il giorno nei giorni da formattare con l'apostrofo
            boolean istickDaystart = Arrays.asList(ordinalDays)
                    .contains(String.valueOf(calendarStart.get(Calendar.DATE)));
            // Start and end days are checked against ordinalDays separately. A range from day 8 to
            // day 20 therefore starts with "dall'8" and ends with "fino al 20".
            boolean istickDayend = Arrays.asList(ordinalDays)
                    .contains(String.valueOf(calendarEnd.get(Calendar.DATE)));


            //Controllo se start e end sono uguali allora formattiamo con un solo giorno
            if (event.getEnd().equals(event.getStart())) {
                // Equal start and end values mean a single moment. This branch uses the "il"/"l'"
                // form, and the end line is hidden further down.
                if(istickDaystart){
                 st = onDayOrdinalFormat.format(calendarStart.getTime());
                }else{
                    st = onDayFormat.format(calendarStart.getTime());
                }


                startTextView.setText(st);

            } else {
                if(istickDaystart){
                    st = rangeStartOrdinalFormat.format(calendarStart.getTime());
                }else{
                    st = rangeStartFormat.format(calendarStart.getTime());
                }
                startTextView.setText(st);
            }

            //Controllo se start e end sono uguali allora non formattare nessun giorno
            if (event.getEnd().equals(event.getStart())) {
                // Hidden because the single-moment start line already says everything.
                endTextView.setVisibility(View.GONE);
            } else {

                if(istickDayend){
                    en = rangeEndOrdinalFormat.format(calendarEnd.getTime());
                }else{
                    en = rangeEndFormat.format(calendarEnd.getTime());
                }
                endTextView.setText(en);
            }




            // A null or empty description hides the field instead of leaving a blank line.
            if (event.getDescription() != null && !event.getDescription().equals("")) {
                descriptionTextView.setText(event.getDescription());
                Log.d("Log-EA",event.getDescription());
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }


            com.google.api.services.calendar.model.Event.ExtendedProperties eventProperty = event.getExtendedProperties();
            if (eventProperty != null) {

                // The "account" private property identifies who added the event. eventAccount was
                // reset at the top, so an event without extended properties leaves it null.
                eventAccount = eventProperty.getPrivate().get("account");
                Log.d("Log-EA","account_extproperty= " + eventAccount);

            }

            com.google.api.services.calendar.model.Event.ExtendedProperties linkProperties = event.getExtendedProperties();
            if (linkProperties != null) {

                String linkAccount = linkProperties.getPrivate().get("link");
                Log.d("Log-EA","link_extproperty= " + linkAccount);
                eventLink = linkAccount;

                // new URL throws MalformedURLException for a null or malformed link. netuloc then
                // stays empty and the source line is hidden; otherwise only the host part is shown
                // after "Fonte:".
                URL u = null;
                String netuloc = "";
                try {
                    u = new URL(linkAccount);
                    netuloc = u.getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (!(netuloc.equals(""))) {
                    linkTextView.setText(String.format("Fonte: %s", netuloc));
                } else {
                    linkTextView.setVisibility(View.GONE);
                }


            }

            Log.d("Log-EA",event.getCreated().toString());

            // Without a location, the row keeps whatever text the layout gives that view.
            if (event.getLocation() != null) {
                locationTextView.setText(context.getResources().getString(R.string.txt_dove, event.getLocation()));
                Log.d("Log-EA",event.getLocation());
            }



            Log.d("Log-EA",event.getReminders().toString());

            // The relative label is computed against the current time on each bind, so it changes
            // as rows are rebound.
            todayTextView.setText(relativeDayLabel(calendarStart, calendarEnd));

            FloatingActionButton fa_edit = (FloatingActionButton) view.findViewById(R.id.floatingActionButton_edit);
            fa_edit.setSize(FloatingActionButton.SIZE_MINI);
            // Editing is offered only for events whose account property equals the "pref_account"
            // preference. Other events hide the button, and events without the property get no
            // click handler on it.
            if (eventAccount != null) {
                currentAccount = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_account", null);
                Log.d("Log-EA","pref_account= " + currentAccount);
                if (eventAccount.equals(currentAccount)) {
                    accountTextView.setText(context.getString(R.string.txt_evento_inserito_da, eventAccount));
                    Log.d("Log-EA","_account= " + eventAccount);
                    fa_edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("Log-EA","onClick url");
                            Log.d("Log-EA","link" + eventLink);
                            Intent modifica = new Intent(context, EventAddActivity.class);
                            modifica.putExtra("id_evento", event.getId());
                            modifica.putExtra("titolo_evento", event.getSummary());
                            modifica.putExtra("descrizione_evento", event.getDescription());

                            // The link is read again inside a try, so an event without extended
                            // properties or without a private map still opens, with an empty link.
                            try {
                                String linkAccount = event.getExtendedProperties().getPrivate().get("link");
                                modifica.putExtra("link_evento", linkAccount);
                            } catch (Exception e) {
                                modifica.putExtra("link_evento", "");
                            }

                            modifica.putExtra("luogo_evento", event.getLocation());
                            // Start and end are sent twice: as dd-MM-yyyy HH:mm display text and
                            // in the isoFormat form under the "_insert" keys.
                            modifica.putExtra("startDateTime_evento", dateTimeFormat.format(calendarStart.getTime()));
                            modifica.putExtra("startDateTime_evento_insert", isoFormat.format(calendarStart.getTime()));
                            modifica.putExtra("endDateTime_evento", dateTimeFormat.format(calendarEnd.getTime()));
                            modifica.putExtra("endDateTime_evento_insert", isoFormat.format(calendarEnd.getTime()));
                            Log.d("Log-EA","Creator= " + event.getCreator().toString());
                            modifica.putExtra("account_evento_insert", currentAccount);
                            context.startActivity(modifica);
                        }
                    });
                } else {
                    // Both account texts are set after hiding, so the view stays GONE but holds
                    // the matching message.
                    fa_edit.hide();
                    accountTextView.setVisibility(View.GONE);
                    accountTextView.setText(R.string.txt_evento_inserito_da_altri);
                }
            } else {
                accountTextView.setVisibility(View.GONE);
                accountTextView.setText(R.string.txt_account_evento_na);
            }

            // A row tap opens the detail screen with the same extras as the editor, plus the
            // event's html_link.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Log-EA","cliccato item con link= " + eventLink);

                    Intent modifica = new Intent(context, EventShowSingleActivity.class);

                    modifica.putExtra("id_evento", event.getId());
                    modifica.putExtra("html_link", event.getHtmlLink());
                    modifica.putExtra("titolo_evento", event.getSummary());
                    modifica.putExtra("descrizione_evento", event.getDescription());

                    try {
                        String linkAccount = event.getExtendedProperties().getPrivate().get("link");
                        modifica.putExtra("link_evento", linkAccount);
                    } catch (Exception e) {
                        modifica.putExtra("link_evento", "");
                    }

                    modifica.putExtra("luogo_evento", event.getLocation());
                    modifica.putExtra("startDateTime_evento", dateTimeFormat.format(calendarStart.getTime()));
                    modifica.putExtra("startDateTime_evento_insert", isoFormat.format(calendarStart.getTime()));
                    modifica.putExtra("endDateTime_evento", dateTimeFormat.format(calendarEnd.getTime()));
                    modifica.putExtra("endDateTime_evento_insert", isoFormat.format(calendarEnd.getTime()));
                    Log.d("Log-EA","Creator= " + event.getCreator().toString());
                    modifica.putExtra("account_evento_insert", currentAccount);
                    context.startActivity(modifica);
                }
            });
            // The newly inflated row is returned, whatever convertView held.
            return view;
        }
        return convertView;
    }


}
