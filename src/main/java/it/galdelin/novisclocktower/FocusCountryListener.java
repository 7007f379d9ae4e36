/*
 * Handles a choice in the country dialog that LocationFocusListener opens: the chosen paesi_array
 * entry becomes the activity's place and the field's text, then loadPlaces looks it up.
 */
package it.galdelin.novisclocktower;

import android.content.DialogInterface;

class FocusCountryListener implements DialogInterface.OnClickListener {
    final LocationFocusListener parent;

    FocusCountryListener(LocationFocusListener locationFocusListener) {
        parent = locationFocusListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        parent.owner.place = parent.owner.getResources().getStringArray(R.array.paesi_array)[which];
        parent.text.setText(parent.owner.place);
        parent.owner.loadPlaces();
    }
}
