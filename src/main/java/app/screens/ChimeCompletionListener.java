/*
 * Replays a MediaPlayer after each completion until it has played the owning task's count times,
 * optionally vibrating before each replay, and then releases it.
 */
package app.screens;

import android.media.MediaPlayer;
import android.util.Log;

class ChimeCompletionListener implements MediaPlayer.OnCompletionListener {
    final ChimePlaybackTask playbackTask;
    /**
     * Shared two-slot counter: index 0 counts finished plays, and index 1 is set to 1 once the
     * player is released.
     */
    final int[] completionCounts;


    ChimeCompletionListener(ChimePlaybackTask playbackTask, int[] completionCounts) {
        this.playbackTask = playbackTask;
        this.completionCounts = completionCounts;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //evento che viene creato tutte le volte che il mediaplayer ha finito di suonare quanto previsto
        completionCounts[0] = completionCounts[0] + 1; //conto le volte in cui completa
        Log.i("Log-MP", "Sono in onCompletion. Count= " + playbackTask.count + " Suonate= " + completionCounts[0]);
        // With count 3 the player completes at 1 and 2 and restarts, then is released at 3; a
        // count of 0 or 1 releases it after the first play.
        if (completionCounts[0] < playbackTask.count) {
            if (playbackTask.vibrateFlag) {
                AlarmSoundPlayer.vibrate(1);
            }
            mediaPlayer.start();
            Log.i("Log-MP", "Media Player suonato rintocco N° " + completionCounts[0] + " di " + playbackTask.count);
        } else {
            mediaPlayer.release();
            Log.i("Log-MP", "Media Player rilasciato");
            completionCounts[1] = 1;
        }
    }


}
