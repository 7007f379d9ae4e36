/*
 * Plays a raw sound resource a given number of times: run creates the MediaPlayer and starts the
 * first play, then hands the remaining repeats and the final release to ChimeCompletionListener.
 */
package app.screens;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

class ChimePlaybackTask implements Runnable {
    final Context context;
    final int resourceId;
    final int count;
    final Boolean vibrateFlag;

    ChimePlaybackTask(Context context, int resourceId, int count, Boolean vibrateFlag) {
        this.context = context;
        this.resourceId = resourceId;
        this.count = count;
        this.vibrateFlag = vibrateFlag;
    }

    @Override
    public void run() {

        MediaPlayer mediaPlayer = MediaPlayer.create(context, resourceId);
        // MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
        // is played or released.
        if (mediaPlayer == null) {
            Log.e("Log-MP", "ERRORE: il mediaplayer è null");
            return; //nothing we can do.
        }

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Log-MP", "Errore in mediaplayer. What=" + what + "  extras=" + extra);
                // Returning false makes MediaPlayer call the completion listener after an error,
                // so the repeat count and the release still advance.
                return false;

            }
        });
        //event created from how many chimes to play
        mediaPlayer.setOnCompletionListener(new ChimeCompletionListener(this, new int[]{0, 0}));

        if (vibrateFlag) {
            AlarmSoundPlayer.vibrate(1);
        }
        mediaPlayer.start();
    }
}
