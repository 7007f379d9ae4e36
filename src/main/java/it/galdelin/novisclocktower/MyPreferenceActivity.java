/*
 * Shows the settings screen by putting a SettingsFragment, built with the application context, in
 * place of the activity's content root.
 */
package it.galdelin.novisclocktower;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.screens.SettingsFragment;

public class MyPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Impostazioni");
        // Replacing android.R.id.content means the fragment fills the window with no layout of its
        // own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(getApplicationContext())).commit();
    }
}
