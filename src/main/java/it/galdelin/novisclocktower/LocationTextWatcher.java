/*
 * Runs on every change of the place field: it copies the text into the activity's place and
 * reattaches placeAdapter with a one-character threshold to the same view. Emptying the field
 * opens a country list, handled by TextCountryListener; one to four characters get a length error.
 */
package it.galdelin.novisclocktower;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

class LocationTextWatcher implements TextWatcher {
    final EventAddActivity owner;
    final EditText text;

    LocationTextWatcher(EventAddActivity eventAddActivity, EditText editText) {
        owner = eventAddActivity;
        text = editText;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the text after the change, so this fires when the last character is deleted;
        // choosing a country sets the text and runs this method again with it.
        if (s.length() < 1) {
            new AlertDialog.Builder(owner).setTitle("Dove?").setItems(R.array.paesi_array, new TextCountryListener(LocationTextWatcher.this)).show();
        }
        if (s.length() > 0 && s.length() < 5) {
            text.setError("Devi inserire un luogo ... clicca e scegli");
        }
        owner.place = text.getText().toString();

        Log.d(EventAddActivity.LOG_TAG,"sono prima di adapter con= "+owner.placeNames);
        owner.placeField = (AutoCompleteTextView) owner.findViewById(R.id.luogo_evento_val);
        owner.placeField.setAdapter(owner.placeAdapter);
        owner.placeField.setThreshold(1);
        owner.placeField.setBackgroundColor(Color.WHITE);
        owner.placeField.setTextColor(Color.BLACK);
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d(EventAddActivity.LOG_TAG, String.valueOf(owner.placeNames));
    }
}
