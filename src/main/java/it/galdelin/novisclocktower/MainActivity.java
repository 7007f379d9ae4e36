/*
 * Hosts the app's main screen: a fragment container, a navigation drawer and a banner ad. onCreate
 * puts the events list in the container when the intent carries the events-notification flag and
 * the compass otherwise, schedules a daily background job once, and registers the notification
 * channel. Drawer items either replace the container with another fragment, most of them an
 * AboutFragment given a text under about_file, or start other activities. The account item's
 * picker result comes back through onActivityResult, which stores the chosen name and opens the
 * preferences screen. Below Android 8, every resume also starts a service.
 */
package it.galdelin.novisclocktower;

import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.screens.AboutFragment;
import app.screens.CompassFragment;
import app.screens.EventsFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.AccountPicker;

import java.util.Collections;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Channel id registered by createChannel; recreating a channel with an existing id does not
     * change its importance.
     */
    private String channelId = "my_channel";


    private void createChannel() {
        // Channels exist only from Android 8, so older versions skip this, and their notifications
        // need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // These defaults serve the text pages: each such case fills b, hands it to this
        // AboutFragment and commits the transaction begun below. Every case returns, so at most
        // one transaction is committed per click.
        Fragment newFragment = new AboutFragment();
        Bundle b=new Bundle();
        String text="";

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closed before dispatch, so the drawer is shut even when a case opens another activity.
        drawer.closeDrawer(GravityCompat.START);



        int id = menuItem.getItemId();

        switch (id){
            case R.id.nav_compass:
                // Starts a fresh MainActivity on top of this one; with no notification flag in its
                // intent, it opens on the compass.
                Intent prefShow = new Intent(this, MainActivity.class);
                startActivity(prefShow);
                return true;
            case R.id.nav_puzzle:
                Intent puzzleShow = new Intent(this, SlidePuzzleMain.class);
                startActivity(puzzleShow);
                return true;
            case R.id.action_account:
                // Only Google accounts are offered; request code 23 is what onActivityResult
                // checks for.
                startActivityForResult(AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(Collections.singletonList("com.google")).build()), 23);
                return true;
            case R.id.nav_eventi:
                Log.i("Log-MA", "Eventi");

                newFragment = new EventsFragment();
                // the fragment and you could here put stuff to the Bundle and attach it to the fragment
                b=new Bundle();
                newFragment.setArguments(b);

                // A fresh transaction replaces the unused one begun above; adding it to the back
                // stack lets Back return to the previous fragment.
                transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
                return true;
            case R.id.action_about:
                Intent aboutShow = new Intent(this, AboutActivity.class);
                // AboutActivity gets the same about_file key that the AboutFragment pages use.
                aboutShow.putExtra("about_file", getString(R.string.about_note));
                startActivity(aboutShow);
                return true;
            case R.id.nav_note:

                text= getString(R.string.about_note);
                Log.i("Log-MA", "about_= " + text);


                // Same text as action_about, but shown inside the container instead of in a
                // separate activity.
                b.putString("about_file",text);
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.nav_bell:
                Intent prefInt = new Intent(this, MyPreferenceActivity.class);
                startActivity(prefInt);
                return true;
            case R.id.nav_info_bell:
                text=getString(R.string.about_history);
                Log.i("Log-MA", "about_= " + text);
                // The fragment receives about_info_bell; text only feeds the log line above.
                b.putString("about_file",getString(R.string.about_info_bell));
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.nav_gallery:
                Intent intentSP = new Intent(this, ScreenSlidePagerActivity.class);
                startActivity(intentSP);
                return true;
            case R.id.nav_credit:
                text=getString(R.string.about_credit);
                Log.i("Log-MA", "about_= " + text);
                b.putString("about_file",text);
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.nav_history:
                text=getString(R.string.about_history);
                Log.i("Log-MA", "about_= " + text);
                b.putString("about_file",text);
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.nav_author:
                text=getString(R.string.about_author);
                Log.i("Log-MA", "about_= " + text);
                b.putString("about_file",text);
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;

            case R.id.action_email_author:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                i.setType("message/rfc822");
                String developerEmail="author@mail.example";
                String emailSubject=getString(R.string.email_from_app);
                String emailText=getString(R.string.email_message);
                String intentTitle=getString(R.string.email_author);
                // EXTRA_EMAIL takes a string array of recipients, hence the one-element array.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{developerEmail});
                i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                i.putExtra(Intent.EXTRA_TEXT, emailText);

                startActivity(Intent.createChooser(i, intentTitle));
                return true;
            case R.id.nav_contrib:
                text=getString(R.string.about_contrib);
                Log.i("Log-MA", "about_= " + text);
                b.putString("about_file",text);
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.nav_widget:
                text=getString(R.string.nav_text_widget);
                Log.i("Log-MA", "about_= " + text);
                // The fragment receives about_widget; text only feeds the log line above.
                b.putString("about_file",getString(R.string.about_widget));
                newFragment.setArguments(b);
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;

            case R.id.action_share:
                Intent sb_i = new Intent(Intent.ACTION_SEND);
                sb_i.setType("text/plain");
                sb_i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_condividi_oggetto));
                sb_i.putExtra(Intent.EXTRA_TEXT,getString(R.string.txt_condividi_testo));
                // Wrapped in a chooser so the user picks the sharing app each time.
                sb_i = Intent.createChooser(sb_i, getString(R.string.txt_condividi_app));
                startActivity(sb_i);
                return true;
        }

        // Reached only for item ids that no case matches; the drawer is already closed, and the
        // item still counts as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After this call, only a completed account pick is acted on: code 23 from action_account,
        // RESULT_OK and extras present. A cancelled picker changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        // verifico che sia una risposta di selezione account
        if (requestCode == 23 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // The two ints are added before concatenation, so code 23 with RESULT_OK, which is -1,
            // logs as 22 followed by the intent.
            Log.d("Log-MA", requestCode + resultCode + data.toString());
            String strAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Log.d("Log-MA", "account= "+strAccountName);
            if (strAccountName != null) {
                SharedPreferences appSharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this.getApplicationContext());
                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                // Saved in the default preferences under pref_account; apply writes to disk
                // asynchronously but updates the in-memory copy at once, so the preferences screen
                // opened next can already see the value.
                prefsEditor.putString("pref_account", strAccountName);
                prefsEditor.apply();

                // una volta scelto l'account, passo dalla parte centrale che è la gestione delle preferenze
                Intent prefShow = new Intent(this, MyPreferenceActivity.class);
                startActivity(prefShow);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With readAgain false, the defaults from R.xml.preference are written only on the first
        // run, so values the user has changed are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.main_activity_title));
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            // Logs every extra, printing NULL for keys whose value is null.
            for (String key : extras.keySet()) {
                Log.d("Log-MA", key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
            }
        }

        // A missing flag reads as false, so a normal launch shows the compass.
        Boolean intent_extra = getIntent().getBooleanExtra("da_notifica_eventi", false);
        Log.d("Log-MA", "intent_extra="+intent_extra);
        // se arrivo da una notifica eventi mostro gli eventi, altrimenti la bussola
        Fragment newFragment;
        Bundle b;
        if (intent_extra) {
            newFragment = new EventsFragment();
            b=new Bundle();
        } else {
            newFragment = new CompassFragment();
            b=new Bundle();

        }
        newFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // No back stack entry here, so Back from this first fragment leaves the activity.
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();



        //Prendo l'adview
        Log.i("Log-MA", "...richiedo la adsView" );

        // Initialization is asynchronous; the banner is requested only once the SDK reports that
        // it is ready.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adsView = findViewById(R.id.adView);
                adsView.loadAd(adRequest);
                Log.i("Log-MA", "...adsView ottenuta="+adsView );
            }

        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer button to the drawer; syncState makes its icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer clicks are routed to onNavigationItemSelected above.
        navigationView.setNavigationItemSelectedListener(this);

        /// schedulo il job del notificatore...

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        boolean isFind = false;
        // Scheduling with an existing id replaces that job, so searching the pending jobs for id
        // 12 keeps each launch from replacing the job already queued.
        for (JobInfo jinf : jobScheduler.getAllPendingJobs()) {
            if (jinf.getId() == 12) {
                Log.d("Log-MA", "Il job è già stato schedulato");
                isFind = true;
                break;
            }
        }
        if (!isFind) {

            ComponentName jobSheduledService = new ComponentName(this, EventJobService.class);

            // The period is 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int. The job
            // needs an unmetered network and, being persisted, survives reboots, which requires
            // the RECEIVE_BOOT_COMPLETED permission.
            JobInfo jobInfo = new JobInfo.Builder(12, jobSheduledService)
                    .setPeriodic(24*60 * 60 * 1000)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setPersisted(true)
                    .build();

            int result = jobScheduler.schedule(jobInfo);
            // Only the outcome is logged; after a failed schedule, the next onCreate finds no job
            // 12 and tries again.
            if (result == JobScheduler.RESULT_SUCCESS) {
                Log.d("Log-MA", "Job scheduled!");
            } else {
                Log.d("Log-MA", "Job not scheduled");
            }
        }

        // Runs on every creation; creating a channel that already exists leaves it in place.
        createChannel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android 8, nothing is started here; below it, StartAtBootService is started on
        // every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Log-MA", "sono in oreo o superiore");
        } else {
            Log.d("Log-MA", "sono inferiore a android 8  oreo");
            Intent boot = new Intent(this, StartAtBootService.class);
            startService(boot);
        }

    }
}
