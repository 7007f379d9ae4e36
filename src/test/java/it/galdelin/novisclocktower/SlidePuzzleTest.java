/*
 * Plays the sliding puzzle of SlidePuzzleMain through real touch events on its PuzzleView, and
 * reads the private board by reflection to check the tiles and the blank. restore writes a saved
 * 3-wide layout into the preferences and calls restoreState, so a test can start from a known
 * board instead of a shuffle. One test checks move counting, sounds, the score dialog and the
 * leaderboard intent when the puzzle is solved. Others cover a failed restore, scrambling,
 * resizing, leaving with back and the Classifica screen. moveCount is static, so it is reset
 * before each test.
 */
package it.galdelin.novisclocktower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.screens.PuzzleBoard;

import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidePuzzleTest extends AppTest {

    private static final String VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    private static final String LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private ActivityController<SlidePuzzleMain> controller;
    private SlidePuzzleMain activity;
    private PuzzleView view;
    private PuzzleBoard board;

    @Before
    public void openPuzzle() throws Exception {
        // Gives every media source a 100 ms duration and no preparation delay, so the player can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SlidePuzzleMain.moveCount = 0;
        controller = Robolectric.buildActivity(SlidePuzzleMain.class).setup();
        activity = controller.get();
        view = (PuzzleView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Reflection because the field is private; the test then holds the same board object the
        // activity changes.
        Field puzzle = SlidePuzzleMain.class.getDeclaredField("puzzle");
        puzzle.setAccessible(true);
        board = (PuzzleBoard) puzzle.get(activity);
    }

    /** Restores a 3-wide board from the preferences, as a saved game would be. */
    private boolean restore(String tiles) {
        activity.loadPreferences().edit().putInt("puzzleSize", 3).putString("slidePuzzle", tiles).commit();
        return activity.restoreState();
    }

    /** A short touch on the centre of the tile at (column, row) of the 3x4 picture board. */
    private void tap(int column, int row) {
        // The picture is 3:4, so the board takes the view's width unless its height, width*4/3,
        // would not fit; a 480x1000 view gives min(480, 750) = 480.
        float width = Math.min(view.getWidth(), view.getHeight() * 3 / 4f);
        // The board is centred and each tile is width/3 wide, so in a 480-wide view with a
        // 480-wide board, column 1 is centred at (1 + 0.5) * 160 = 240.
        float x = (view.getWidth() - width) / 2 + (column + 0.5f) * width / 3;
        float y = (view.getHeight() - width * 4 / 3) / 2 + (row + 0.5f) * width / 3;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a short tap; idling the main looper
        // then runs the work it posted, such as toasts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void solvingTheShuffledPictureSubmitsTheMovesAndOpensTheLeaderboard() {
        assertEquals(240, view.getBitmap().getWidth()); // the tower picture, portrait: a 3x4 board
        assertEquals(320, view.getBitmap().getHeight());
        assertEquals(3, board.getWidth());
        assertEquals(4, board.getHeight());
        // A fresh 3x4 board is shuffled until its displacement is at least 3*4*4 = 48.
        assertTrue(board.displacement() >= 3 * 4 * 4);

        // Tiles are listed row by row, 3 per row, so index 9 is row 3, column 0, and it holds 11,
        // the blank.
        restore("0;1;2;3;4;5;6;7;8;11;9;10"); // blank at the bottom left
        // Index 7 shares neither a row nor a column with the blank at 9, so the tap moves nothing
        // and shows no toast.
        tap(1, 2); // not in line with the blank
        tap(0, 3); // the blank itself
        assertEquals(9, board.getBlankIndex());
        assertEquals(0, SlidePuzzleMain.moveCount);
        assertNull(ShadowToast.getLatestToast());

        // (0,2) is index 6, directly above the blank: the tile slides down, the blank moves to 6
        // and the count 1 is toasted.
        tap(0, 2);
        assertEquals(6, board.getBlankIndex());
        assertEquals("1", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.slide, shadowOf(activity.mediaPlayer).getSourceResId());
        tap(0, 3);
        // Tapping (0,3) slides the tile back up as move 2; (2,3) then shifts tiles 9 and 10 left
        // at once as move 3, leaving 0..11 in order.
        tap(2, 3); // two tiles in one move
        assertTrue(board.isSolved());
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.fireworks, shadowOf(activity.mediaPlayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());

        AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Manda i punti", text(score, R.id.alertTitle));
        assertTrue(text(score, android.R.id.message).endsWith("Mosse: 3"));
        // Confirming submits the 3 moves to leaderboard_facile and starts the leaderboard view for
        // a result.
        score.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Long.valueOf(3), Games.Leaderboards.getSubmittedScore(activity.getString(R.string.leaderboard_facile)));
        IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VIEW_LEADERBOARDS, leaderboard.intent.getAction());
        assertEquals("YOUR_LEADERBOARD_ID", leaderboard.intent.getStringExtra(LEADERBOARD_ID));

        // the fireworks end; back from the leaderboard screen, nothing plays again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop().restart().resume();
        // After the lifecycle round trip, mediaPlayer must be null.
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void restoreScrambleResizeAndLeave() {
        // the restored board keeps the picture's 3x4 shape; an entry that does not parse stays 0
        assertFalse(restore("0;1;2;3;4;5;6;7;8;9;x;11"));
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11}, board.getTiles());
        assertEquals(11, board.getBlankIndex());
        // Three entries cannot fill a 3x4 board, so the previous 12 tiles stay.
        restore("0;1;2"); // a single row is not restored
        assertEquals(12, board.getTiles().length);

        restore("0;1;2;3;4;5;6;7;8;9;10;11");
        // On the solved board the blank is at index 11; (2,2) is index 8, directly above it, so
        // this is one move.
        tap(2, 2);
        assertEquals(1, SlidePuzzleMain.moveCount);
        // A long press opens a menu whose item at position 1 is the scramble entry.
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(activity.getString(R.string.menu_scramble), menu.getAdapter().getItem(1).toString());
        menu.performItemClick(null, 1, 0);
        // Scrambling gives a new board displaced by at least 48.
        assertTrue(board.displacement() >= 48);
        assertEquals(0, SlidePuzzleMain.moveCount); // a new board counts from 0

        // the short side given, the long side from the picture's ratio; same size: board kept
        int[] tiles = board.getTiles();
        activity.setBoardSize(3, false);
        // assertSame checks for the very same array object, not just equal contents.
        assertSame(tiles, board.getTiles());
        // With width 4, 4*4/3 is 5.33 and the board's height is 5.
        activity.setBoardSize(4, false);
        assertEquals(4, board.getWidth());
        assertEquals(5, board.getHeight());
        // The new 4x5 board is shuffled to at least 4*5*5 = 100, the same width*height*height
        // bound as the 48 of the 3x4 board.
        assertTrue(board.displacement() >= 4 * 5 * 5);

        SlidePuzzleMain.moveCount = 2;
        // Back with 2 moves counted shows the confirmation; accepting it resets moveCount,
        // finishes the activity and starts MainActivity.
        activity.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vuoi davvero abbandonare la risoluzione del puzzle?", text(leave, android.R.id.message));
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SlidePuzzleMain.moveCount);
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void classificaOpensTheLeaderboardOnceConnected() {
        // setup() alone starts the leaderboard view, with request code 12345 and its own
        // leaderboard id.
        ActivityController<Classifica> screen = Robolectric.buildActivity(Classifica.class).setup();
        Classifica classifica = screen.get();
        IntentForResult started = shadowOf(classifica).getNextStartedActivityForResult();
        assertEquals(VIEW_LEADERBOARDS, started.intent.getAction());
        assertEquals("CgkIxOLdwJUfEAIQAA", started.intent.getStringExtra(LEADERBOARD_ID));
        assertEquals(12345, started.requestCode);

        screen.pause().stop().restart().resume(); // back from the leaderboard: not opened again
        // getNextStartedActivityForResult removes the entry it returns, so null here means nothing
        // new was started.
        assertNull(shadowOf(classifica).getNextStartedActivityForResult());
    }
}
