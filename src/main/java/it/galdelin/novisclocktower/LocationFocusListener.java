package it.galdelin.novisclocktower;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;

/**
 * On gaining focus, an empty place asks for a country first; otherwise suggestions are fetched.
 * Losing focus does nothing.
 */
class LocationFocusListener implements View.OnFocusChangeListener {
    final EventAddActivity owner;
    final EditText text;

    LocationFocusListener(EventAddActivity eventAddActivity, EditText editText) {
        owner = eventAddActivity;
        text = editText;
    }

    public void onFocusChange(View view, boolean b) {
        if (b) {
            try {
                // never thrown; keeps the catch clauses below valid
                if (false) throw (GooglePlayServicesRepairableException) null;
                if (false) throw (GooglePlayServicesNotAvailableException) null;
                if (false) throw new IOException();
                if (false) throw new JSONException("");
                Log.d(EventAddActivity.LOG_TAG, "Luogo evento prima di intent place= " + owner.place);
                // The country list comes from paesi_array, and picking an entry is handled by
                // FocusCountryListener.
                if ("".equals(owner.place)) {
                    new AlertDialog.Builder(owner).setTitle("Dove?").setItems(R.array.paesi_array, new FocusCountryListener(LocationFocusListener.this)).show();
                } else {
                    owner.loadPlaces();
                }
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e3) {
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
