package it.galdelin.novisclocktower;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.screens.PuzzleBoard;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the slide puzzle. It plays a short sound for each move, plays fireworks and
 * offers a score dialog on completion, and implements the MediaPlayer completion listener.
 */
public class SlidePuzzleMain extends FragmentActivity 
																implements MediaPlayer.OnCompletionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Static, so the count outlives this Activity instance. Each new board (scramble, new image)
	 * starts it again from 0, and so does leaving from the back dialog.
	 */
	protected static int moveCount = 0;

	MediaPlayer mediaPlayer;

	private PuzzleBoard puzzle;
	private PuzzleView puzzleView;
	private boolean numbersHidden;
	private int boardWidth = 1, boardHeight = 1;
	private boolean portrait; // Current orientation of puzzle
	private Uri imageUri; // The image the puzzle is generated from, null if not
							// set
	private BitmapFactory.Options decodeOptions;
	private boolean signInStarted = false;
	private final List<String> names = new ArrayList<>();

	private GoogleApiClient apiClient;

	public synchronized void connectGoogleApi() {
		apiClient = new GoogleApiClient.Builder(this)
			    .addApi(Games.API)
			    .addScope(Games.SCOPE_GAMES)
			    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
			      /**
			       * Callback if google play services cannot be connected
			       */
			      @Override
			      public void onConnectionFailed(ConnectionResult connectionResult) {
			        Log.e("Log-SPM", "Could not connect to Play games services");
			      }
			    })
			    .build();
	}
	
  public void showMoveCount() {
    // Pre-increment bumps the counter before it is shown, so the first slide displays "1".
    Toast toastMessage = Toast.makeText(SlidePuzzleMain.this, ++moveCount+"", Toast.LENGTH_SHORT);
    toastMessage.show();        
  }
	
	/**
	 * Get the current ratio of width to height of the image to be used to generate the puzzle.
	 */
	private float getImageAspectRatio() {
		Bitmap bitmap = puzzleView.getBitmap();
		// With no bitmap the ratio is 1.0, which gives a square board. For example, 800x600 gives
		// 1.333.
		return bitmap == null ? 1.0f : (float)bitmap.getWidth() / (float)bitmap.getHeight();
	}
	
	/**
	 * Get the directory where photos taken from within the app are stored, or null if it can't
	 * be created.
	 */
	private File getPhotoDirectory() {
		File externalDir = new File(Environment.getExternalStorageDirectory().getPath());
		File photoDir = new File(externalDir, "it.galdelin.novisclocktower/photo");
		// Returns an existing directory as is. Otherwise it needs the storage root to exist and
		// mkdirs to succeed, or it returns null.
		if (!photoDir.exists() && !(externalDir.exists() && photoDir.mkdirs()))
			return null;
		return photoDir; 
	}
	
	/**
	 * Trigger the user to select an image to be used to generate the puzzle.
	 */
	private void launchImagePicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 0);
	}

	/**
	 * Set the bitmap used to generate the puzzle to use the supplied bitmap.
	 */
	private void setPuzzleBitmap(Bitmap bitmap) {
		// Strict less-than, so a square image counts as landscape.
		portrait = bitmap.getWidth() < bitmap.getHeight();
		
		// Set PuzzleView to display Bitmap crated from the image, and limit the
		// longest dimension of the board to the corresponding board dimension.
		puzzleView.setBitmap(bitmap);
		// The current short side is passed as the new short side, and setBoardSize stretches the
		// long side by the aspect ratio. Force is true because the image changed even if the
		// dimensions did not.
		setBoardSize(Math.min(boardWidth, boardHeight), true);
		
		// Set orientation to portrait or landscape, so that the puzzle will
		// display in the largest possible size
		setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
										 : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Scramble the puzzle and update the puzzle view.
	 */
	private void refreshBoard() {
		moveCount = 0;
		puzzle.reset(boardWidth, boardHeight);
		puzzle.shuffle();
		puzzleView.invalidate();
		numbersHidden = puzzleView.getShowNumbers() == PuzzleView.ShowNumbersMode.NONE;
	}

	/**
	 * Trigger the camera app to take a picture and return the picture taken
	 * as the selected image to generate the puzzle.
	 */
	private void capturePhoto() {
		File photoDir = getPhotoDirectory();
		if (photoDir == null) {
			Toast.makeText(this, getString(R.string.error_could_not_create_directory_to_store_photo),
						   Toast.LENGTH_SHORT).show();
			return;
		}
		// Fixed name: each capture overwrites the last, and onActivityResult request 1 reads this
		// same path.
		File imageFile = new File(photoDir, "photo.jpg");
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		// Request codes 0 (picker) and 1 (camera) must match the cases in onActivityResult.
		startActivityForResult(intent, 1);
	}	

	/**
	 * Get the SharedPreferences that are used by this Activity.
	 */
	protected SharedPreferences loadPreferences() {
		return getSharedPreferences(SlidePuzzleMain.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Load the image pointed to by imageUri, and set the puzzle bitmap to use it.
	 */
	protected void loadImage(Uri imageUri) {
		try {
			// Calculate scaling factors to downsample the image while we're reading
			// it in, so that we don't try to create too large a bitmap to display,
			// or to save one that's larger than intended.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions and allocates no pixels. The stream is
			// consumed, so a second one is opened for the real decode.
			options.inJustDecodeBounds = true;
			try (InputStream bounds = getContentResolver().openInputStream(imageUri)) {
				BitmapFactory.decodeStream(bounds, null, options);
			}
			int targetWidth = puzzleView.getTargetWidth();
			int targetHeight = puzzleView.getTargetHeight();
			// For a landscape image on a portrait-shaped view, the targets are swapped so long
			// side is compared with long side.
			if (options.outWidth > options.outHeight && targetWidth < targetHeight) {
				int t = targetWidth;
				targetWidth = targetHeight;
				targetHeight = t;
			}
			// inSampleSize is a power of two picked from the ratio that needs less shrinking.
			// Example: targets 1920x1080 and image 4000x3000 give ratios 0.48 and 0.36.
			// log(0.48)/log(0.5) = 1.06 rounds to 1, so the sample size is 2 and the decode is
			// 2000x1500.
			if (targetWidth >= options.outWidth && targetHeight >= options.outHeight)
				options.inSampleSize = 1;
			else
				options.inSampleSize = (int)Math.pow(2.0, (int)Math.round(Math.log(Math.max(
					(double)targetWidth / (double)options.outWidth,
					(double)targetHeight / (double)options.outHeight)) / Math.log(0.5)));
			// Disables density scaling so only the sample size changes the decoded size.
			options.inScaled = false;
			options.inJustDecodeBounds = false;
			Bitmap bitmap;
			try (InputStream pixels = getContentResolver().openInputStream(imageUri)) {
				bitmap = BitmapFactory.decodeStream(pixels, null, options);
			}
			if (bitmap == null) {
				Toast.makeText(this, getString(R.string.error_could_not_load_image),
							   Toast.LENGTH_LONG).show();
				return;
			}
			
			// Determine the image's rotation from the content provider's orientation column
			int rotation = 0;
			Cursor cursor = getContentResolver().query(
				imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						rotation = cursor.getInt(0);
						// -1 is treated as no rotation. A null cursor or an empty row also leaves
						// rotation at 0.
						if (rotation == -1)
							rotation = 0;
					}
				} finally {
					cursor.close();
				}				
			}
			
			// Rotate the image as necessary to retain its original orientation
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				// A 90 or 270 degree turn swaps width and height, so portrait is judged on the
				// rotated image.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
											 matrix, true);
			}
			
			setPuzzleBitmap(bitmap);
			// Stored only after a successful load, so a failed load keeps the previous URI.
			this.imageUri = imageUri;
		} catch (IOException e) {
			Toast.makeText(this,
				MessageFormat.format(getString(R.string.error_could_not_load_image_error),
									 e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restore the saved state of the puzzle.
	 * 
	 * @return true if a saved showNumbers setting was found, false otherwise
	 */
	protected boolean restoreState() {
		SharedPreferences preferences = loadPreferences();
		try {
			// Restore image, if available
			String imageUriStr = preferences.getString("imageUri", null);
			if (imageUriStr == null)
				imageUri = null;
			else
				loadImage(Uri.parse(imageUriStr));
			
			// Restore board contents
			int width = preferences.getInt("puzzleSize", 0);
			String tilesStr = preferences.getString("slidePuzzle", null);
			if (width > 0 && tilesStr != null) {
				// Tiles are stored as semicolon-separated indices. Height is found by integer
				// division: width 3 with 12 entries gives height 4. At least 2 rows are required.
				String[] tiles = tilesStr.split(";");
				int height = tiles.length / width;
				if (height > 1) {
					// Both dimensions come from the image aspect ratio, so the image must already
					// be loaded above.
					setBoardSize(width, false);
					// Reset runs explicitly because setBoardSize with force false may skip
					// regenerating.
					puzzle.reset(boardWidth, boardHeight);
					int[] tileIndices = new int[tiles.length];
					for (int i = 0, l = tiles.length; i < l; i++) {
						try {
							// An entry that does not parse stays 0.
							tileIndices[i] = Integer.parseInt(tiles[i]);
						} catch (NumberFormatException e) {
						}
					}
					puzzle.setTiles(tileIndices);
				}
			}
			
			// The caller uses this to decide whether to apply the default size.
			return preferences.contains("showNumbers");
		} catch (ClassCastException e) {
			// Thrown when a stored value has another type. Anything already restored stays
			// applied.
			return false;
		}
	}

	/**
	 * Set the dimensions of the generated puzzle to the desired size
	 * 
	 * @param size the desired size for the dimension of the board that is shorter for the
	 *             current image. So for a portrait image, it is the horizontal dimension,
	 *             and for a landscape image, it is the vertical dimension.
	 * @param force true to force the puzzle board to be regenerated even if the dimensions
	 *              didn't change, false to keep the puzzle intact if the dimensions wouldn't
	 *              be different
	 */
	protected void setBoardSize(int size, boolean force) {
		int newHeight, newWidth;
		float aspectRatio = getImageAspectRatio();
		// Inverted to at least 1 so it always scales the long side. Portrait 0.75 becomes 1.333,
		// and size 3 gives 3x4 after truncation.
		if (aspectRatio < 1)
			aspectRatio = 1.0f / aspectRatio;
		if (portrait) {
			newWidth = size;
			newHeight = (int)(size * aspectRatio);
		} else {
			newWidth = (int)(size * aspectRatio);
			newHeight = size;
		}
		
		// Recreate puzzle board unless the size isn't different and they don't want to recreate
		if (force || newWidth != boardWidth || newHeight != boardHeight) {
			boardWidth = newWidth;
			boardHeight = newHeight;
			refreshBoard();
		}
	}

	protected void showScoreDialog() 
	{
  	  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
  	  dialog.setTitle("Manda i punti");
  	  dialog
  	    .setMessage("Vuoi partecipare? Invia questo punteggio e competi con gli amici della torre. \nMosse: " + moveCount).setPositiveButton("Si", 
  	      new DialogInterface.OnClickListener() {
  	        @Override
  	        public void onClick(DialogInterface dialog,
  	            int which) {
 	        	
  	        	Leaderboards leaderboards = Games.Leaderboards;
	  				
  	        	leaderboards.submitScore(apiClient,
	    	        		 getString(R.string.leaderboard_facile), 
	    	        		 moveCount);
	    	        
  	        	// Uses the request code from the field below. onActivityResult has no case for it,
  	        	// so imageUri stays null and it returns.
  	        	startActivityForResult(leaderboards.getLeaderboardIntent(apiClient, "YOUR_LEADERBOARD_ID"), leaderboardRequestCode);
  	        }
  	      })
  	    .setNegativeButton("Cancel",
  	      new DialogInterface.OnClickListener() {
  	        @Override
  	        public void onClick(DialogInterface dialog,
  	            int which) {
  	          dialog.cancel();
  	        }
  	      }).show();
  		}

	private int leaderboardRequestCode = 12345;
	
	public void celebrate() 
	{
	    if(mediaPlayer != null)
	    {
	        // Only one player is held at a time; a new sound releases the previous one.
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	    mediaPlayer= MediaPlayer.create(this, R.raw.fireworks  );
	    mediaPlayer.setOnCompletionListener(this);
	    mediaPlayer.start();
	    showScoreDialog();
	}

	public void exitBoard () 
	{
		// Calls the superclass directly so it skips the confirmation dialog in onBackPressed
		// below.
		super.onBackPressed();
	}

	public void playSlideSound() 
	{
		// Each slide sound also counts a move, so the move count depends on this being called once
		// per move.
		showMoveCount();
	    if(mediaPlayer != null)
	    {
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	    mediaPlayer= MediaPlayer.create(this, R.raw.slide  );
	    mediaPlayer.setOnCompletionListener(this);
	    mediaPlayer.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Uri imageUri = null;
		switch (requestCode) {
		case 0: // Select image
			if (resultCode != RESULT_OK)
				break;
			imageUri = intent.getData();
			break;
		case 1: // Capture photo
			if (resultCode != RESULT_OK)
				break;
			
			// Check if the photo was written to the expected location
			File imageFile = new File(getPhotoDirectory(), "photo.jpg");
			// Nothing is loaded if the camera did not write the file.
			if (!imageFile.exists())
				break;
			
			imageUri = Uri.fromFile(imageFile);
			break;
		}
		
		if (imageUri == null)
			return;
		
		loadImage(imageUri);
	}

	@Override
	public void onBackPressed() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Vuoi davvero abbandonare la risoluzione del puzzle?");
		builder.setPositiveButton("Sì, abbandono", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Cleared here because the static count would otherwise carry into the next game.
				moveCount = 0;
				exitBoard ();
				Intent intent = new Intent(SlidePuzzleMain.this, MainActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("No, continuo a giocare", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		Dialog d2 = builder.create();
		d2.show();
	}

	// called after playing a sound file
	public void onCompletion(MediaPlayer player) 
	{
	    if(mediaPlayer != null){
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	}

	/**
	 * Called when an item in the context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu reuses the options menu, so item ids 0 to 2 are handled in one place.
		return onOptionsItemSelected(item);
	}

	/**
	 * Called when the Activity is first started.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before anything else because onStop calls into apiClient.
		connectGoogleApi();
		String loginPhrase = apiClient.isConnected()? 
				"Sei connesso a googleApi": "Mi connetto a Google Api";
		Log.d("Log-SPM", loginPhrase );
		// Volume keys then adjust the music stream used for the sounds.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		
		puzzle = new PuzzleBoard();
		puzzleView = new PuzzleView(this, puzzle);
		setContentView(puzzleView);
		
		// Builds an initial board at the field defaults before any restore.
		refreshBoard();
		if (!restoreState())
			setBoardSize(3, true);
   
		// Runs last, so on success setPuzzleBitmap regenerates and shuffles the board, replacing
		// any tiles restored above.
		loadImage(Uri.parse("android.resource://it.galdelin.novisclocktower/" + R.drawable.torre_alfa1));
	}
	
	

	/**
	 * Called when a context menu is created for the PuzzleView.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the options menu for the Activity is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean allowCameraOption = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		menu.add(0, 1, 0, R.string.menu_select_image);
		// The photo item is offered only on devices reporting a camera.
		if (allowCameraOption)
			menu.add(0, 2, 0, R.string.menu_take_photo);
		menu.add(0, 0, 0, R.string.menu_scramble);
		return true;
	}

	/**
	 * Called when the SlidePuzzleMain is shut down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Dolby processing", "onDestroy()");
	    if(mediaPlayer != null){
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	}

	/**
	 * Called when an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			launchImagePicker();
			return true;
		case 2:
			capturePhoto();
			return true;
		case 0:
			refreshBoard();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called when the Activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	    Log.d("Dolby processing", "The application is in background, supsendSession");
	}

	/**
	 * Called when the SlidePuzzleMain is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the Activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    // Resumes a sound paused by onStop.
	    if(mediaPlayer != null)
	        mediaPlayer.start();
	}

	/**
	 * Called when the Activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	    if(mediaPlayer != null)
	        mediaPlayer.pause();

	    apiClient.disconnect();
	}



	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("Log-SPM", "onConnected() called. Sign in successful!");

		 Log.d("Log-SPM", "Sign-in succeeded.");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	
}
