/*
 * Builds an auto-managed Play Games client in onCreate, and Play services connects it when the
 * activity starts. onConnected then unregisters itself and launches the leaderboard screen, while
 * onStop disconnects the client. Every callback works on the single apiClient field, so onCreate
 * must run before onStop or onConnected use it.
 */
package it.galdelin.novisclocktower;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Opens a Play Games leaderboard screen as soon as its client connects after creation.
 */
public class Classifica extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private GoogleApiClient apiClient;
    private boolean signInInProgress = false;
    /**
     * Passed to startActivityForResult to tag the leaderboard screen's result.
     */
    private int requestCode = 12345;

    @Override
    protected void onStop(){
        super.onStop();
        apiClient.disconnect();

    }

    synchronized public void buildApiClient(){

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.e("Log-C", "Could not connect to Play games services");
                    }
                })
                .build();


    }


    @Override
    protected void onCreate(Bundle savedinstancestate){

        super.onCreate(savedinstancestate);
        setContentView(R.layout.activity_main);
        buildApiClient();
        // The client has only been built here; auto-manage connects it at onStart, so this logs
        // the state before that.
        Boolean connected = apiClient.isConnected();
        String stringa = connected? "Sei connesso a googleApi":"Mi connetto a Google Api";
        Log.d("Log-C",  stringa);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("Log-C", "onConnected() called. Sign in successful!");
        Log.d("Log-C", "Sign-in succeeded.");
        // The leaderboard calls need a connected client. Opened once: auto-manage connects again
        // at each onStart, when the user comes back from the leaderboard.
        apiClient.unregisterConnectionCallbacks(this);

        Leaderboards gameLeadersAccess = Games.Leaderboards;
        gameLeadersAccess.getAllLeaderboardsIntent(apiClient);

        // The string is the leaderboard id handed to Play Games.
        Intent intent = gameLeadersAccess.getLeaderboardIntent(apiClient,"CgkIxOLdwJUfEAIQAA");
        startActivityForResult(intent, requestCode);

    }
}
