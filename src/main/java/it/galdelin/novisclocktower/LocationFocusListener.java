/*
 * Acts only when the place field gains focus: with the activity's place empty it opens a country
 * list from paesi_array, handled by FocusCountryListener, and otherwise it starts a loadPlaces
 * lookup of the current place.
 */
package it.galdelin.novisclocktower;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

class LocationFocusListener implements View.OnFocusChangeListener {
    final EventAddActivity owner;
    final EditText text;

    LocationFocusListener(EventAddActivity eventAddActivity, EditText editText) {
        owner = eventAddActivity;
        text = editText;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            Log.d(EventAddActivity.LOG_TAG, "Luogo evento prima di intent place= " + owner.place);
            if ("".equals(owner.place)) {
                new AlertDialog.Builder(owner).setTitle("Dove?").setItems(R.array.paesi_array, new FocusCountryListener(LocationFocusListener.this)).show();
            } else {
                owner.loadPlaces();
            }
        }
    }
}
