/*
 * Exercises the place field of EventAddActivity against a local geocoding server whose base URL is
 * stored in the preferences before each form is built. Focusing the empty field opens a country
 * dialog, and picking a country fills the field; idleUntil then waits for the suggestions.
 * Stopping the server mid-test checks the error path: three toasts, an unchanged list, a field
 * error on partial text and a new country dialog once the field is cleared. The last test checks
 * that an account picker result fills its own field and preference and leaves the place alone.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.geocoding.GeocodingServer;

/** The place field of the event form: country dialog, suggestions from the geocoding stand-in, account pick. */
@RunWith(RobolectricTestRunner.class)
public class PlaceFieldTest extends AppTest {

    private GeocodingServer geocoding;
    private EventAddActivity activity;
    private AutoCompleteTextView place;

    @Before
    public void openTheForm() throws Exception {
        geocoding = GeocodingServer.startLocal();
        // Stored with commit before buildActivity, so the value is in place when the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("geocoding_url", geocoding.getBaseUrl()).commit();
        activity = Robolectric.buildActivity(EventAddActivity.class).setup().get();
        place = activity.findViewById(R.id.luogo_evento_val);
    }

    /**
     * Pairs with openTheForm, which starts a new server for every test.
     */
    @After
    public void stopServer() {
        geocoding.stop();
    }

    @Test
    public void pickingACountryFillsThePlaceAndSuggestsItsPlaces() throws Exception {
        place.requestFocus();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dove?", shadowOf(countries).getTitle());
        assertArrayEquals(new CharSequence[]{"Belgium", "France", "Italy", "Germany", "Spain"},
                shadowOf(countries).getItems());

        // Item 2 of the listed countries is Italy, so the field text becomes Italy.
        shadowOf(countries).clickOnItem(2);
        assertEquals("Italy", place.getText().toString());
        // Suggestions are not there as soon as the item is clicked, so the test waits until the
        // adapter holds at least one entry.
        idleUntil(() -> place.getAdapter().getCount() > 0);
        List<Object> suggested = suggestions();
        assertTrue(suggested.contains("Novi di Modena, Emilia-Romagna, Italy"));
        assertTrue(suggested.contains("Bologna, Emilia-Romagna, Italy"));
        // Every suggestion, not only the two named above, must belong to the chosen country.
        for (Object name : suggested) {
            assertTrue(name.toString().endsWith(", Italy"));
        }
    }

    @Test
    public void aPlaceOfSeveralWordsIsSuggested() throws Exception {
        // The text is set before focus, so the lookup starts from the three-word name.
        place.setText("Novi di Modena");
        place.requestFocus();
        idleUntil(() -> place.getAdapter().getCount() > 0);
        assertEquals("Novi di Modena, Emilia-Romagna, Italy", place.getAdapter().getItem(0));
    }

    @Test
    public void placeFieldErrorsKeepTheSuggestionsAndAskForTheCountryAgain() throws Exception {
        place.requestFocus();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(countries).clickOnItem(2);
        idleUntil(() -> place.getAdapter().getCount() > 0);
        List<Object> before = suggestions();

        // stand-in down: focusing the filled field asks again, fails with the toasts, keeps the list
        geocoding.stop();
        // The count is read before the refocus so that exactly three new toasts can be waited for.
        int toasts = ShadowToast.shownToastCount();
        // Focus goes to the title first, so that focusing the place field again is a real focus
        // change.
        activity.findViewById(R.id.titolo_evento_val).requestFocus();
        place.requestFocus();
        idleUntil(() -> ShadowToast.shownToastCount() == toasts + 3);
        assertEquals("Create: Attenzione dati non aggiornati. Controlla il tuo collegamento internet.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, suggestions());

        // Text that is not one of the suggestions puts an error on the field.
        place.setText("Mod");
        assertEquals("Devi inserire un luogo ... clicca e scegli", place.getError().toString());

        place.setText("");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(countries, again);
        assertEquals("Dove?", shadowOf(again).getTitle());
        shadowOf(again).clickOnItem(1);
        assertEquals("France", place.getText().toString());
        // activity.place follows the chosen country as well as the visible text.
        assertEquals("France", activity.place);

        place.setText(""); // cleared, then focused again: the country is asked once more
        AlertDialog cleared = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.titolo_evento_val).requestFocus();
        place.requestFocus();
        // The latest dialog must differ from the one captured after clearing, so refocusing the
        // empty field opened a new one.
        assertNotSame(cleared, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Dove?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void pickingAnAccountFillsTheAccountAndLeavesThePlace() {
        place.setText("Novi di Modena, Emilia-Romagna, Italy");
        EditText account = activity.findViewById(R.id.account_user_evento_val);
        account.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Clicking the account field starts a picker for a result under request code 23.
        assertEquals(23, picker.requestCode);

        // The result is delivered the way an account picker returns it, with the name under
        // AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "torre@example.org"));
        assertEquals("torre@example.org", account.getText().toString());
        assertEquals("torre@example.org", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_account", null));
        assertEquals("Novi di Modena, Emilia-Romagna, Italy", place.getText().toString());
        assertEquals("Novi di Modena, Emilia-Romagna, Italy", activity.place);
    }

    /**
     * Copies the adapter's items in order, so whole lists can be compared with equals and searched
     * with contains.
     */
    private List<Object> suggestions() {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < place.getAdapter().getCount(); i++) {
            names.add(place.getAdapter().getItem(i));
        }
        return names;
    }
}
