/*
 * Handles a choice in the country dialog opened when the place field is emptied: the chosen
 * paesi_array entry becomes place and the field text, without a lookup.
 */
package it.galdelin.novisclocktower;

import android.content.DialogInterface;

class TextCountryListener implements DialogInterface.OnClickListener {
    final LocationTextWatcher parent;

    TextCountryListener(LocationTextWatcher locationTextWatcher) {
        parent = locationTextWatcher;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        parent.owner.place = parent.owner.getResources().getStringArray(R.array.paesi_array)[i];
        parent.text.setText(parent.owner.place);
    }
}
