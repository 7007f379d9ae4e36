/*
 * Turns a compass image toward magnetic north and an arrow toward a fixed target point, and shows
 * the distance and direction to that point. Accelerometer and magnetometer readings arrive in
 * onSensorChanged, which averages the azimuth and animates both images. Location fixes arrive in
 * onLocationChanged, which stores them and calls updateUi to compute distance and bearing. The
 * bearing is kept in heading, which onSensorChanged reads to turn the arrow. The location client
 * is built and connected in onCreateView, connected again in onResume, and its updates start once
 * it is connected; updates stop in onPause and the client disconnects in onStop.
 */
package app.screens;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import it.galdelin.novisclocktower.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own listener for sensor events, location fixes and Play services connection
 * callbacks, so every registration and removal passes this.
 */
public class CompassFragment extends Fragment implements SensorEventListener, com.google.android.gms.location.LocationListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

	/* data */
	private ImageView compassImage;
	/**
	 * Made visible by updateUi once a non-zero bearing has been computed.
	 */
	private ImageView arrowImage;
	TextView headingText;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	private Boolean sensorsReady = false;

	/**
	 * compassRotation and arrowRotation hold the end angle, in degrees, of the last animation
	 * started on each image, so the next animation starts from that angle.
	 */
	private float compassRotation = 0;
	private float arrowRotation = 0;
	/**
	 * Bearing in whole degrees from the last fix to the target, after a +1 offset. It stays 0
	 * until the first fix, and both updateUi and onSensorChanged treat 0 as no bearing.
	 */
	private float heading = 0;
	private float lastOrientation = 0;
	private float[] gravity = new float[3];
	private float[] geomagnetic = new float[3];
	/**
	 * Set once a reading of each kind has arrived since the last onResume; orientation is
	 * recomputed only while both are set.
	 */
	private boolean hasGravity = false;
	private boolean hasMagnetic = false;

	/**
	 * Outputs of getRotationMatrix and getOrientation; orientation[0] is the azimuth in radians,
	 * from -π to π.
	 */
	private float[] rotationMatrix = new float[9];
	private float[] orientation = new float[3];

	/**
	 * The five latest azimuths in radians on 0 to 2π, oldest first. They start at 0, so the first
	 * averages are pulled toward north.
	 */
	private float[] orientationHistory = { 0, 0, 0, 0, 0 };
	float degrees;

	TextView tvRotationVector;

	/** location stuff **/

	com.google.android.gms.common.api.GoogleApiClient apiClient;
	/**
	 * Written together by onLocationChanged just before updateUi reads them.
	 */
	Location lastLocation;
	String lastUpdateTime;
    	LocationRequest locationRequest;

	// UI Widgets.
	TextView locationText;

	/**
	 * Runs on each location fix. Without a fix it only restores the default heading text.
	 */
	private void updateUi() {
		Log.i("Log-CF", "UI update initiated .............");

		if (lastLocation != null) {

		// calcolo distanza e direzione
		LatLng piazzadante = new LatLng(44.89366, 10.90037);
		// Distance and bearing are computed from the current fix to the target with
		// spherical-earth formulas.
		LatLng ubicazioneAttuale = new LatLng(lastLocation.getLatitude(),
				lastLocation.getLongitude());
		double distanza = com.google.maps.android.SphericalUtil.computeDistanceBetween(
				ubicazioneAttuale, piazzadante);
		// Metres plus 1, rounded to a whole number: 356.7 m gives 358, and 1234.4 m gives 1235.
		double distanzaRound = Math.round(distanza + 1);
		String distanzaString = Double.toString(distanzaRound);

		// computeHeading returns degrees clockwise from north in -180 to 180. Adding 1 and
		// rounding turns 44.3 into 45 and -90.2 into -89.
		heading = (float) Math.round(com.google.maps.android.SphericalUtil.computeHeading(
				ubicazioneAttuale, piazzadante) + 1);
		String headingString = Double.toString(heading);

		String locationString = "At Time: " + lastUpdateTime + "\n"
				+ "Latitude: " + lastLocation.getLatitude() + "\n"
				+ "Longitude: " + lastLocation.getLongitude() + "\n"
				+ "Accuracy: " + lastLocation.getAccuracy() + "\n"
				+ "Provider: " + lastLocation.getProvider() + "\n"
				+ "distanza: " + distanzaString + "\n" + "direzione: "
				+ headingString;

		locationText.setText(locationString);
		System.out.println("head...." + heading);

		if (heading != 0)
			arrowImage.setVisibility(View.VISIBLE);

		String direzione = "";

		// The bearing maps to one of eight direction words. North, east and west get a 10° band
		// each, for example 85 to 95 for east, and the diagonals get the 80° between them. South
		// covers both ends, 175 and up and below -175. Because heading holds whole numbers, every
		// value falls into exactly one band.
		if (heading >= 175 || heading < -175)
			direzione = getString(R.string.bussola_sud);
		else if (heading >= -175 && heading < -95)
			direzione = getString(R.string.busssola_sud_ovest);
		else if (heading >= -95 && heading < -85)
			direzione = getString(R.string.bussola_ovest);
		else if (heading >= -85 && heading < -5)
			direzione = getString(R.string.bussola_nord_ovest);
		else if (heading >= -5 && heading < 5)
			direzione = getString(R.string.bussola_nord);
		else if (heading >= 5 && heading < 85)
			direzione = getString(R.string.bussola_nord_est);
		else if (heading >= 85 && heading < 95)
			direzione = getString(R.string.bussola_est);
		else if (heading >= 95 && heading < 175)
			direzione = getString(R.string.bussola_sud_est);

		// Below 1000 the distance prints in metres. From 1000 it prints in kilometres with %5.0f,
		// which rounds to whole kilometres: 1235 becomes 1.235 and prints as "    1". Since the
		// value is whole, exactly one of the two branches runs.
		if (distanzaRound < 1000)
			headingText.setText(getString(R.string.bussola_devi_andare_verso)
					+ direzione 
					+ getString(R.string.bussola_e_percorrere) 
					+ String.format(Locale.getDefault(), "%5.0f", distanzaRound)
					+ getString(R.string.bussola_allinea_la_freccia));

		if (distanzaRound > 999)
			headingText.setText(getString(R.string.bussola_devi_andare_verso)
					+ direzione 
					+ getString(R.string.bussola_e_percorrere) 
					+ String.format(Locale.getDefault(), "%5.0f",
							(distanzaRound / 1000))
					+ getString(R.string.bussola_km_allinea_la_freccia));

		} else {
			// With no fix, any earlier directions are replaced by the default text.
			headingText.setText(R.string.heading);
			Log.i("Log-CF", "location is null ...............");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Sensor and location updates stop together here. onResume registers both again.
		sensorManager.unregisterListener(this);
		stopLocationUpdates();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches the fine-location request made in startLocationUpdates.
		case 1: {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}

			}
		}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// connect is asynchronous, so isConnected may still be false right after it. In that case
		// updates start from onConnected. After a pause without a stop, the client is still
		// connected and updates restart here.
		apiClient.connect();
		if (apiClient.isConnected()) {
			startLocationUpdates();
			Log.i("Log-CF","Location update resumed .....................");
		}

		// Cleared so no orientation is computed until both sensors have reported again after the
		// resume.
		hasGravity = false;
		hasMagnetic = false;

		// The requested sampling period is 30,000,000 microseconds (30 s). The platform treats it
		// as a hint and may deliver events more often.
		sensorManager.registerListener(this, accelerometer, 30000000);
		sensorManager.registerListener(this, magnetometer, 30000000);
	}

	/**
	 * Must run before startLocationUpdates uses locationRequest; onCreateView calls it before
	 * building the client. Updates are asked for hourly (3,600,000 ms) but accepted as often as
	 * once a minute (60,000 ms).
	 */
	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(3600000);
		locationRequest.setFastestInterval(60000);
		locationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("Log-CF","onStart fired ..............");
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(getContext()).reportActivityStart(getActivity());
	}

	/**
	 * Exponential smoothing. Each element of output moves a fraction alpha toward input, in place,
	 * and output is returned. With alpha 0.001, output 0 and input 10, one call gives 0.01. A null
	 * output returns input unchanged.
	 */
	protected float[] lowPassFilter(float[] input, float[] output) {
        float alpha = 0.001f;

        if ( output == null ) return input;

        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

	@Override
	public void onConnected(Bundle bundle) {
		Log.i("Log-CF","onConnected - isConnected ...............: " + apiClient.isConnected());
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {
		// The connection has been interrupted.
	}

	protected void startLocationUpdates() {
		String message = "Location update started ..............: ";
		// Updates are requested only when fine or coarse location is already granted. Otherwise
		// this call only asks for permission, and updates begin on a later call, from onConnected
		// or the next onResume.
		if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Fine location is requested with code 1. When the platform says a rationale should be
			// shown, it is shown first, and its OK asks again.
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(getActivity(),
							android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
						1);
			} else {
				new androidx.appcompat.app.AlertDialog.Builder(getActivity())
						.setMessage(R.string.bussola_permesso_posizione)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(getActivity(),
										new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
										1);
							}
						}).show();
			}
			message = "Sto testando i permessi per leggere il gps";

		} else {

			// Passing this routes each fix to onLocationChanged, at the rates set in
			// createLocationRequest.
			com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
					this);
		}
		Log.i("Log-CF", message);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Log-CF","onStop fired ..............");
		// Pairs with the connect in onResume; onPause has already removed the location updates.
		apiClient.disconnect();
		Log.i("Log-CF", "isConnected ...............: " + apiClient.isConnected());

	}

	protected void stopLocationUpdates() {
		// Any failure while removing updates is logged and swallowed, so onPause still finishes.
		try {
			com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			Log.i("Log-CF","Location update stopped .......................");
		} catch (Exception e) {
			Log.i("Log-CF","Errore nello stop di locationservice");
		}

	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int prec) {
		System.out.println("Accuratezza: " + prec);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("Log-CF","Firing onLocationChanged..............................................");
		lastLocation = location;
		// The stored time is the device time when the callback runs, formatted as a local time of
		// day.
		lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
		updateUi();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		 Log.i("Log-CF","onSensorChanged: sono passato da qui");
	
		if (event.sensor == accelerometer) {

            // Readings are copied into gravity or geomagnetic, because the event's array can be
            // reused by the platform after the callback returns.
            float[] values = event.values.clone();
            values = lowPassFilter(values, event.values);
            System.arraycopy(values, 0, gravity, 0, event.values.length);

            hasGravity = true;

        }
        else if (event.sensor == magnetometer) {

            float[] values = event.values.clone();
            values = lowPassFilter(values, event.values);
            System.arraycopy(values, 0, geomagnetic, 0, event.values.length);

            hasMagnetic = true;

            
        }
    
        // Use gravity and geomagnetic matrix to get rotation matrix
        if ( hasGravity && hasMagnetic ) {

            // The inclination matrix is not needed, so null is passed. If the call returns false,
            // for example in free fall, rotationMatrix keeps its previous contents.
            SensorManager.getRotationMatrix(rotationMatrix,null,gravity,geomagnetic);

            // Get Orientation from rotation matrix
            SensorManager.getOrientation(rotationMatrix, orientation);
            
            Log.i("OrientationTestActivity", String.format("Orientation: %f, %f, %f", orientation[0], orientation[1], orientation[2]));
        }
		
		// This runs even before both sensors have reported, using the previous orientation, which
		// is all zeros at first. A negative azimuth is moved onto 0 to 2π, so -π/2 becomes 3π/2.
		float currentOrientation = orientation[0];
		
		if ( orientation[0] < 0 ) {
			currentOrientation = (float) (currentOrientation + 2*Math.PI);
		}
		
		// Shift out the oldest sample, then average all five, each taken on the turn that lies
		// within half a turn of the most recent one: 359° and 1° average to 0°, not 180°.
		orientationHistory[0] = orientationHistory[1];
		orientationHistory[1] = orientationHistory[2];
		orientationHistory[2] = orientationHistory[3];
		orientationHistory[3] = orientationHistory[4];
		orientationHistory[4] = currentOrientation; // most recent
		
		float mOrientationFiltered = 0;
		for (float sample : orientationHistory) {
			mOrientationFiltered += sample + Math.round((currentOrientation - sample) / (2 * Math.PI)) * 2 * Math.PI;
		}
		// Adding 2π before the modulo keeps the result on 0 to 2π when the unwrapped samples
		// average below zero. For example, samples 6.20, 6.25, 6.28, 0.01 and 0.03 average to
		// about -0.016, which gives about 6.267.
		mOrientationFiltered = (float) ((mOrientationFiltered / 5 + 2 * Math.PI) % (2 * Math.PI));
		
		float currentOrientationFiltered = mOrientationFiltered;
		Log.i("Log-CF","attuale mOrientationFiltered : " + currentOrientationFiltered);
		 
        int nGiri=0;

        // Convert to degrees
        degrees = (float) Math.round(currentOrientationFiltered * 180 / Math.PI + 360);

        System.out.println("ngiri..........." + nGiri);
        String mrv = "";
        // Debug text for tvRotationVector. It shows the raw orientation angles, the filtered
        // azimuth and the degree value; lastmO, currentO and nGiri print fixed values.
        mrv =  String.format("lastmO: %2.2f\ncurrentO: %2.2f\nnGiri: %d\nX: %2.2f\nY: %2.2f\nZ: %2.2f\nmOrienFilt: %2.2f\ndegree: %2.2f", lastOrientation, 0f, nGiri, orientation[0], orientation[1],orientation[2], mOrientationFiltered, degrees);
        Log.i("Log-CF","mrv =" + mrv );
        lastOrientation = 0;

		// The view is looked up on every event through getView().
		tvRotationVector = (TextView) getView().findViewById(R.id.tvRotationVector);
        tvRotationVector.setText(mrv);

		// Each animation turns the image around its centre over 10 s, from the last stored angle
		// to the new one. setFillAfter keeps the final angle after it ends. A new event starts its
		// animation from the stored end angle, not from where the running one has reached.
		RotateAnimation animCompass = new RotateAnimation(compassRotation,
				-degrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animCompass.setDuration(10000);
		animCompass.setFillAfter(true);

		compassImage.startAnimation(animCompass);

		compassRotation = -degrees;

		Log.i("Log-CF","head=" + heading);

		// The arrow angle is the bearing plus the compass rotation, which is the bearing relative
		// to where the device points. A bearing of 45 with degrees 389 gives -344, the same as 16°
		// clockwise.
		if (heading != 0) {

			RotateAnimation animArrow = new RotateAnimation(arrowRotation,
					(heading + compassRotation), Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			animArrow.setDuration(10000);
			animArrow.setFillAfter(true);
			arrowImage.startAnimation(animArrow);
			arrowRotation = (heading + compassRotation);
		}
	}

	/*
	 * Called by Play services if the connection to Google Play services fails.
	 */
	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
		Log.i("Log-CF", "Connection failed: " + connectionResult.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

		View rootView = inflater.inflate(R.layout.compass_fragment, container,false);
		
		compassImage = (ImageView) rootView.findViewById(R.id.imageViewCompass);
		arrowImage = (ImageView) rootView.findViewById(R.id.imageViewFreccia);
		headingText = (TextView) rootView.findViewById(R.id.tvHeading);

		// A sensor missing from the device leaves its field null; only a log line records it.
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Log.i("Log-CF","Evviva c'è il sensore accelerometro");
		} else {
			Log.i("Log-CF","Peccato non c'è il sensore accelerometro");
		}
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			magnetometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			Log.i("Log-CF","Evviva c'è il sensore campo magnetico");
		} else {
			Log.i("Log-CF","Peccato non c'è il sensore campo magnetico");
		}
		

		Log.i("Log-CF","onCreate ...............................");

		createLocationRequest();

		// Kick off the request to build GoogleApiClient.
		apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getContext())
				.addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(com.google.android.gms.appindexing.AppIndex.API).build();
		// First connect. Updates start from onConnected once it completes.
		apiClient.connect();

		// Views for display location information.
		locationText = (TextView) rootView.findViewById(R.id.tvLocation);

		return rootView;
	}

}
