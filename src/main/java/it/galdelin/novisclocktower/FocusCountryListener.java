package it.galdelin.novisclocktower;

import android.content.DialogInterface;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Handles a pick from the country list that LocationFocusListener shows. It sets the place and the
 * field text, then fetches suggestions.
 */
class FocusCountryListener implements DialogInterface.OnClickListener {
    final LocationFocusListener parent;

    FocusCountryListener(LocationFocusListener locationFocusListener) {
        parent = locationFocusListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the picked entry in paesi_array.
        parent.owner.place = parent.owner.getResources().getStringArray(R.array.paesi_array)[which];
        parent.text.setText(parent.owner.place);
        try {
            // never thrown; keeps the catch clauses below valid
            if (false) throw (GooglePlayServicesNotAvailableException) null;
            if (false) throw (GooglePlayServicesRepairableException) null;
            if (false) throw new IOException();
            if (false) throw new JSONException("");
            parent.owner.loadPlaces();
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
    }
}
