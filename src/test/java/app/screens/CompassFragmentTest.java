/*
 * Robolectric tests of the compass screen, driven through the shadow sensor manager, location
 * manager and permission state. start must run first: it sets main and sensors, adds both sensors
 * and builds MainActivity, whose container holds the CompassFragment. dialEndsAt feeds a sensor
 * pair and reads the dial animation's final angle. placedAt feeds a GPS fix near the square and
 * returns the heading text, which is compared with the sentence says assembles from string
 * resources. The tests cover the averaging of azimuths across north, the eight direction words,
 * the switch from metres to kilometres, and the permission request with and without a rationale
 * dialog.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import it.galdelin.novisclocktower.AppTest;
import it.galdelin.novisclocktower.MainActivity;
import it.galdelin.novisclocktower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest extends AppTest {

    /**
     * Set by start and read by every helper, so no helper works before start has run.
     */
    private MainActivity main;
    private SensorManager sensors;

    /** MainActivity on a device with both sensors and, if granted, the location permission. */
    private CompassFragment start(boolean granted) {
        // Granted before the activity is built, because the permission is checked during setup:
        // with start(false) the request is already made by the time start returns.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors exist before the activity is built, so the fragment can register listeners
        // on them; the first test checks the listener on the magnetic field.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and listening when start returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (CompassFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Places the device the given metres from the square, along bearing (degrees) seen from the square. */
    private String placedAt(double metres, double bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61)); // the compass asks for a fix an hour
        // computeOffset places the device away from the square along the bearing, with 0 north and
        // 90 east, so the way back is the opposite: 1500 m at bearing 0 puts the device north and
        // the expected word is "sud".
        LatLng at = SphericalUtil.computeOffset(new LatLng(44.89366, 10.90037), metres, bearing);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // an hour after the last one
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the fix reach its listener on the main looper before the heading text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(R.id.tvHeading);
    }

    /** The angle (degrees, -180 to 180) at which the dial ends its turn, after the device lies flat with this magnetic field. */
    private double dialEndsAt(float[] magnetic) {
        // Gravity lies along the device's z axis alone, so the device is flat and the azimuth
        // depends only on the x and y parts of the magnetic field that follows.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), magnetic).build());
        Animation dial = main.findViewById(R.id.imageViewCompass).getAnimation();
        Transformation end = new Transformation();
        // The first call at time 0 fixes the animation's start, and the call at 20000 ms lies well
        // past its end, so end holds the final rotation.
        dial.getTransformation(0, end);
        dial.getTransformation(20000, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // For a pure rotation by an angle, the matrix values at index 0 and 3 are its cosine and
        // sine, so atan2 returns that angle between -180 and 180 degrees.
        return Math.toDegrees(Math.atan2(m[3], m[0]));
    }

    /**
     * The distance is passed already padded to five characters, as the heading text prints it, for
     * example "  301".
     */
    private String says(String direction, String distance, int unit) {
        return main.getString(R.string.bussola_devi_andare_verso) + direction
                + main.getString(R.string.bussola_e_percorrere) + distance + main.getString(unit);
    }

    @Test
    public void sensorsTurnTheDialAndAFixGivesDirectionAndDistance() {
        CompassFragment compass = start(true);
        // Before any fix arrives the heading shows only the default string.
        assertEquals(main.getString(R.string.heading), text(R.id.tvHeading));

        // lying flat, facing east: north on the device's -x axis, azimuth 90°
        assertTrue(shadowOf(sensors).hasListener(compass, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        // the last five azimuths are averaged, (0 + 0 + 0 + 0 + 90) / 5 = 18°: the dial ends turned by -18°
        assertEquals(-18, dialEndsAt(new float[] {-30, 0, -40}), 0.5);
        assertTrue(text(R.id.tvRotationVector).contains("degree: 378"));

        // 1.5 km north of the square (1501 m, whole km), then 300 m east of it
        assertEquals(says("sud", "    2", R.string.bussola_km_allinea_la_freccia), placedAt(1500, 0));
        // In both cases the shown distance is one more than the offset: 1500 m shows as 2 km and
        // 300 m as 301 m; the location text gives the same 301 with one decimal.
        assertEquals(says("ovest", "  301", R.string.bussola_allinea_la_freccia), placedAt(300, 90));
        assertTrue(text(R.id.tvLocation).contains("distanza: 301.0"));
    }

    @Test
    public void eachBandGivesItsWordAndMetresTurnToKmAt1000() {
        start(true);
        String[] words = {"nord", "nord-est", "est", "sud-est", "sud", "sud-ovest", "ovest", "nord-ovest"};
        // For i = 0 the device lies at bearing 180, south of the square, so the way is "nord";
        // each step of 45 degrees moves to the next word clockwise.
        for (int i = 0; i < 8; i++) { // the way to the square: the bearing from it plus 180°
            assertEquals(says(words[i], "  501", R.string.bussola_allinea_la_freccia), placedAt(500, i * 45 + 180));
        }
        // 998 m shows as 999, still in metres.
        assertEquals(says("sud", "  999", R.string.bussola_allinea_la_freccia), placedAt(998, 0));
        // 999 m shows as 1000 m, so the unit switches to kilometres and the number becomes 1.
        assertEquals(says("sud", "    1", R.string.bussola_km_allinea_la_freccia), placedAt(999, 0));
        // 12000 m gives 12 km.
        assertEquals(says("sud", "   12", R.string.bussola_km_allinea_la_freccia), placedAt(12000, 0));
    }

    @Test
    public void facingJustWestOfNorthTheDialStaysByNorth() {
        start(true);
        // azimuth -10° (350°) after four samples of 0°: on one turn the average is -2°, not (0 + 350) / 5 = 70°
        assertEquals(2, dialEndsAt(new float[] {30 * (float) Math.sin(Math.toRadians(10)), 30 * (float) Math.cos(Math.toRadians(10)), -40}), 0.5);
        assertTrue(text(R.id.tvRotationVector).contains("degree: 718"));
    }

    @Test
    public void withoutPermissionFineLocationIsAsked() {
        // With the permission neither granted nor flagged for a rationale, the fragment asks at
        // once, with request code 1.
        start(false);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void afterADenialTheRationaleComesFirstAndItsOkAsksAgain() {
        // Set before start, so the fragment shows the rationale dialog instead of asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        start(false);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bussola_permesso_posizione),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is open nothing has been requested yet.
        assertNull(shadowOf(main).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the request that follows the click run on the main looper before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
    }
}
