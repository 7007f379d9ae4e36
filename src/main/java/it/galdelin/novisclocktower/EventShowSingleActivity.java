/*
 * Displays one event whose fields arrive as intent extras: onCreate copies them into the public
 * fields, fills the text views, hides the description and source-link rows when they are empty,
 * and derives a month, weekday and day badge from the start time. When write-storage permission is
 * already held, it calls initMap. initMap needs prefs, the inflated layout and place to be set
 * first; it builds an osmdroid map centred from saved preferences, then on the geocoded place,
 * with a marker that opens Google Maps. The options menu opens the source link, shares the event
 * as text or opens htmlLink.
 */
package it.galdelin.novisclocktower;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * All field values are set in onCreate; the map and menu handlers read them afterwards, so they
 * reflect whatever extras the launching intent carried.
 */
public class EventShowSingleActivity extends AppCompatActivity {
    // Identificare un evento univocamente
    public String eventId = null;
    // si descrive attraverso
    public String title = "";
    /**
     * These empty defaults survive only when the intent has no extras at all; with extras, each
     * absent key replaces its field with null, since Bundle.getString returns null for a missing
     * key.
     */
    public String description = "";
    public String htmlLink= "";
    public String link= "";
    public String place = "";
    // ed è caratterizzato dal tempo,
    public String startDateTime = null;
    /**
     * The insert times and account are stored from extras but read nowhere in this class.
     */
    public String startDateTimeInsert = null;
    public String endDateTime = null;
    public String endDateTimeInsert = null;
    public String accountInsert = null;

    /**
     * Filled from the parsed start date; they stay null when parsing fails, which leaves the three
     * badge views empty.
     */
    public String monthName;
    public String dayOfWeekName;
    public String dayOfMonth;

    /**
     * Opened in onCreate; initMap reads zoom, orientation and the fallback centre from it, so it
     * must be assigned before initMap runs.
     */
    SharedPreferences prefs;
    MapView mapView  = null;

    @Override
    public boolean onSupportNavigateUp()
    {
        // Closes this screen and returns to whatever activity launched it, instead of navigating
        // to a declared parent.
        finish();
        return true;
    }

    /**
     * initialize the mapView
     */
    public void initMap(final Context context, final Resources r, DisplayMetrics dm){
        // Needs the layout set by setContentView; called earlier, findViewById would return null
        // and the next line would throw.
        mapView = (MapView) findViewById(R.id.map_osm);
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        mapView.setMultiTouchControls(true);

        // Shows the device position from GPS; enableMyLocation starts the provider's location
        // updates.
        MyLocationNewOverlay mLocationOverlay = new  MyLocationNewOverlay(new GpsMyLocationProvider(context), mapView);


        mLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(mLocationOverlay);

        // add scale div
        CopyrightOverlay scaleBarOverlay = new CopyrightOverlay(context);
        // Draws the map attribution text in black at 20 px, anchored to the bottom-right corner
        // and shifted by 20 and 40 px.
        scaleBarOverlay.setTextColor(Color.BLACK);
        scaleBarOverlay.setTextSize(20);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setAlignRight(true);
        scaleBarOverlay.setOffset(20, 40);
        mapView.getOverlays().add(scaleBarOverlay);

        //rotation gesture overlay
        CompassOverlay mRotationGestureOverlay = new CompassOverlay(context, new InternalCompassOrientationProvider(context), mapView);
        // Shows a compass rose fed by the device orientation sensor; enableCompass starts reading
        // it.
        mRotationGestureOverlay.enableCompass();
        mapView.getOverlays().add(mRotationGestureOverlay);

        ScaleBarOverlay compassOverlay = new ScaleBarOverlay(mapView);
        compassOverlay.setCentred(true);
        // The x offset is half the screen width, so on a 1080 px wide display the centred bar sits
        // around x 540, 10 px from the top.
        compassOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // Alpha 200 of 255 makes the white backdrop behind the scale bar slightly see-through.
        p.setAlpha(200);
        compassOverlay.setBackgroundPaint(p);
        mapView.getOverlays().add(compassOverlay);

        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);

        // ZOOM
        float zoomLevelDouble = prefs.getFloat("zoomLevelDouble", 1.0f);
        // Zoom and orientation fall back to 1.0 and 0 degrees when the keys were never stored; a
        // geocoding hit further down overrides the zoom.
        mapView.getController().setZoom(zoomLevelDouble);

        float orientation = prefs.getFloat("orientation", 0.0f);
        mapView.setMapOrientation(orientation, false);

        /** Recupero le preferenze: latitude e longitude */
        String latitudeString = prefs.getString("latitudeString", "1.0");
        // Stored as strings and defaulting to 1.0, which gives a centre at latitude 1, longitude 1
        // when nothing was saved; a stored value that is not a number makes Double.valueOf throw
        // NumberFormatException, which nothing here catches.
        String longitudeString = prefs.getString("longitudeString", "1.0");
        double latitude =  Double.valueOf(latitudeString);
        double longitude =  Double.valueOf(longitudeString);
        /** Centro la mappa */
        mapView.setExpectedCenter(new GeoPoint(latitude, longitude));

        /**
         * Aggiungo geolocalizzazione all'evento
         */
        final Geocoder geoCoder;
        // Bound to this activity; each lookup below asks the platform geocoding service and throws
        // IOException when it cannot be reached, which the catch at the end handles.
        geoCoder =  new Geocoder(this);
try{
    Log.d("Log-ESSA", geoCoder.getFromLocationName(place,5).toString());

    // Returns up to 5 matches, of which only the first is used. A null place makes this call throw
    // IllegalArgumentException, which the IOException handler does not catch.
    List<Address> addresses = geoCoder.getFromLocationName(place, 5);

    // With no match, the map keeps the preference centre and zoom and gets no marker.
    if(addresses.size() > 0) {
        final double a = addresses.get(0).getLatitude();
        final double b = addresses.get(0).getLongitude();

        Log.d("Log-ESSA", "Latitudine= "+a);
        Log.d("Log-ESSA", "Longitudine= "+b);
        mapView.setExpectedCenter(new GeoPoint(a,b));

        // posizione e titolo suo puntatore
        final Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(a, b));
        mapView.setExpectedCenter(new GeoPoint(a, b));

        /** Centro la mappa e imposto lo zoom */
        IMapController mapController = mapView.getController();
        // Street-level zoom 17 replaces the preference zoom only when the place was found.
        mapController.setZoom(17.0);

        marker.setTitle(title);
        marker.setSnippet(place);
        marker.showInfoWindow();
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                /** If user click on point, we fire a intent at google maps with set query to show position **/
                Uri gmmIntentUri = Uri.parse("geo:"+a+","+b+"?q="+Uri.encode(place));
                // For example, latitude 45.5, longitude 9.2 and place Piazza Duomo give
                // geo:45.5,9.2?q=Piazza%20Duomo, since Uri.encode turns the space into %20.
                Log.d("Log-ESSA", "google maps query "+gmmIntentUri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Because the intent is restricted to the Google Maps package, startActivity
                // throws ActivityNotFoundException when that app is not installed.
                mapIntent.setPackage("com.google.android.apps.maps");
                // Needed because context is the application context passed from onCreate, and
                // starting an activity from a non-activity context requires a new task.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mapIntent);

                return false;
            }
        });


        marker.setIcon(r.getDrawable(R.drawable.ic_baseline_assistant_direction_48));
        // Anchoring at the horizontal centre and bottom puts the icon's lower tip on the event's
        // coordinates.
        marker.setAnchor(0.5f, 1.0f);
        // aggiungo alla mappa
        mapView.getOverlays().add(marker);
        mapController.setCenter(new GeoPoint(a,b) );

        mapView.invalidate();
    }
}catch(IOException e){
    // A geocoding failure is only logged; the map stays as configured from preferences.
    Log.d("Log-ESSA", " errore= "+e.toString());

}

    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext = getApplicationContext();

        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();

        // The preference file that initMap reads for the saved zoom, orientation and centre.
        prefs = appContext.getSharedPreferences("org.andnav.osm.prefs", Context.MODE_PRIVATE);

        // Loads osmdroid's global configuration before setContentView inflates the MapView, so the
        // map starts with these settings.
        Configuration.getInstance().load(appContext, PreferenceManager.getDefaultSharedPreferences(appContext));

        // retrieve the bundle
        Bundle extras = getIntent().getExtras();

        // Must come before every findViewById below and before the initMap call.
        setContentView(R.layout.activity_event_show_single);
        setTitle( "Evento sotto la torre" );

        final Resources r = this.getResources();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        if(extras !=null)
        {
            eventId = extras.getString("id_evento");
            title = extras.getString("titolo_evento");
            description = extras.getString("descrizione_evento");
            htmlLink = extras.getString("html_link");
            link = extras.getString("link_evento");

            place = extras.getString("luogo_evento");
            // ed è caratterizzato dal tempo,
            startDateTime = extras.getString("startDateTime_evento");
            startDateTimeInsert = extras.getString("startDateTime_evento_insert");
            endDateTime = extras.getString("endDateTime_evento");
            endDateTimeInsert = extras.getString("endDateTime_evento_insert");
            accountInsert = extras.getString("account_evento_insert");
            Log.d("Log-ESSA", "titolo evento ricevuto in buble extra= "+title);
        }
        ((TextView) findViewById(R.id.titolo_evento_val)).setText(title);

        TextView tv_desc = (TextView) findViewById(R.id.descrizione_evento_val);
        tv_desc.setText(description);
        /**
         * se c'è una descrizione la mostro, altrimenti nascondo il campo
         */
        if (description == null || description.equals(""))
        {
            tv_desc.setVisibility(View.GONE);
        }
        TextView tv_link_source = (TextView) findViewById(R.id.link_evento_val);
        ImageButton ib =(ImageButton)findViewById(R.id.linkButton) ;
        RelativeLayout link_layout = (RelativeLayout)findViewById(R.id.link_layout);
        URL url_ev=null;
        String url_host = "";


        // A null or malformed link throws MalformedURLException and leaves url_host empty, and a
        // URL without a host part also yields an empty host; in both cases the whole link row is
        // hidden below.
        try {
            url_ev = new URL(link);
            url_host = url_ev.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (!url_host.equals("")) {
            // The row shows only the host part of the link after Fonte:, while the button opens
            // the full link.
            tv_link_source.setText(String.format("Fonte: %s", url_host));
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

                }
            });
        }else{
            tv_link_source.setVisibility(View.GONE);
            ib.setVisibility(View.GONE);
            link_layout.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.luogo_evento_val)).setText(place);
        ((TextView) findViewById(R.id.startDateTime_evento_val)).setText(String.format("Dal:  %s", startDateTime));
        ((TextView) findViewById(R.id.endDateTime_evento_val)).setText(String.format("Al:  %s", endDateTime));

        /**
         * Ottengo la data evento dal momento di inizio evento
         */
        // 01-01-2020 10:00

        SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy' 'HH:mm", Locale.ITALIAN);
        // Now , creates a date
        java.util.Date date=null;
        // The Italian locale gives Italian month and weekday names; the parser above expects the
        // form of the sample 01-01-2020 10:00.
        SimpleDateFormat monthSdf=new SimpleDateFormat("MMMM", Locale.ITALIAN);
        SimpleDateFormat weeksdf =new SimpleDateFormat("EEEE", Locale.ITALIAN);
        SimpleDateFormat daysdf=new SimpleDateFormat("d", Locale.ITALIAN);
        try {
            // A start time that is not in this form throws ParseException, which leaves the badge
            // names null.
            date = sdf.parse(startDateTime);
            java.util.Date currentTime = new Date();
            // A past start is replaced by the current time, so an event that began on 01-01-2020
            // shows today's month, weekday and day; a future start shows its own date.
            if (currentTime.getTime() > date.getTime()) {
                date.setTime(currentTime.getTime());
            }

            monthName = monthSdf.format(date);
            dayOfWeekName = weeksdf.format(date);
            dayOfMonth = daysdf.format(date);
            Log.d("Log-ESSA", "data= "+ date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.mese_evento_val)).setText(monthName);
        ((TextView) findViewById(R.id.giorno_settimana_evento_val)).setText(dayOfWeekName);
        ((TextView) findViewById(R.id.giorno_evento_val)).setText(dayOfMonth);

        // From Android 6, the map is built only if write-storage permission is already granted.
        // Otherwise a toast explains the need and a request goes out with code 1; since
        // onRequestPermissionsResult only logs, the map appears only on a later creation of this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("Log-ESSA","Permission is granted");
                initMap(appContext, r, dm);
            } else {

                Log.d("Log-ESSA","Permission is revoked");
                Toast.makeText(this,"Per vedere la mappa devi abilitare la scrittura in memoria. " +
                        "Vai in autorizzazioni dell'app e abilita archiviazione.", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }else{

            //permission is automatically granted on sdk<23 upon installation
            Log.d("Log-ESSA","Sono inferiorre a M");
            // Below Android 6, the map is built at once, and the toast and a request with code 2
            // still follow.
            initMap(appContext, r, dm);
            Toast.makeText(this,"Per vedere la mappa devi abilitare la scrittura in memoria.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }



    }


    /**
     * menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_event, menu);
        return true;
    }
    /*******************************************************************************************************************
     * Choose what to do, depending on the menu item that was pressed.
     ******************************************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent i;
        switch(item.getItemId()) {


            case R.id.action_link_alla_fonte:
                i = new Intent(Intent.ACTION_VIEW,  Uri.parse(link == null ? "" : link));
                // As for htmlLink below: a missing or empty link, which no app handles, does nothing.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                }
                return true;
            case R.id.action_share_event:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ho trovato un evento che ti potrebbe interessare");
                // Built by plain string concatenation, so any field that arrived as null shows up
                // as the word null in the shared text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, title+"\n"+
                        description+"\n" +
                        "dal: "+startDateTime+"\n"+
                        "al: "+endDateTime+"\n"+
                        place+"\n\n"+
                        getString(R.string.txt_condividi_testo));
                i = Intent.createChooser(sendIntent,getString(R.string.txt_condividi_app));
                startActivity(i);
                return true;
            case R.id.action_share_htmllink:
                Log.d("Log-ESSA", "html_link= "+htmlLink);
                Uri uri =Uri.parse(htmlLink);
                Intent ShowEventIntent = new Intent(Intent.ACTION_VIEW,uri );
                if (ShowEventIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(ShowEventIntent);
                }
                return true;

        }
        // Unmatched items, including the up arrow, get the superclass result; AppCompat then
        // routes the up arrow to onSupportNavigateUp.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 1 and 2 match the two requests made in onCreate; both are only logged, so granting
        // the permission here does not build the map.
        switch (requestCode) {
            case 1:
Log.d("Log-ESSA","caso 1" +Arrays.toString(permissions) +Arrays.toString(grantResults));
                break;

            case 2:
                Log.d("Log-ESSA","caso 2" +Arrays.toString(permissions) +Arrays.toString(grantResults));
        }
    }
}
